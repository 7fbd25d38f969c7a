/*
 * Lazily created singleton that holds the HTTP API base URL for whoever reads apiUrl.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

public class HttpApiClient {

    public String apiUrl;

    public static HttpApiClient instance;
    public static synchronized HttpApiClient getInstance(){
        if (instance == null)
        {
            instance = new HttpApiClient();
        }
        return instance;
    }

}
