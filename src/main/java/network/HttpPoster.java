/*
 * Posts a JSON body through CocoHttpJsonTask, on one OkHttpClient built with AMLocalData's three
 * HTTP timeouts (in seconds) on first use; the listener gets the result on the main thread.
 */
package network;

import callback.HttpCallbackWrapper;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.http.CocoHttpJsonTask;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpPoster {
    private static OkHttpClient client;

    public static synchronized void post(String url, JsonObject body, HttpApiListener listener) {
        if (client == null) {
            AMLocalData data = AMLocalData.getInstance();
            client = new OkHttpClient.Builder()
                    .connectTimeout(data.getHttpConnectTimeout(), TimeUnit.SECONDS)
                    .readTimeout(data.getHttpReadTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(data.getHttpWriteTimeout(), TimeUnit.SECONDS)
                    .build();
        }
        new CocoHttpJsonTask(client, url, body.toString(), new HttpCallbackWrapper(listener)).execute();
    }
}
