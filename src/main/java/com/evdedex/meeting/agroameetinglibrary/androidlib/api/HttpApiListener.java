/*
 * Callback for an HTTP API result: error code, message and JSON payload.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.google.gson.JsonObject;

public interface HttpApiListener {
    public void onReceive(int errcode, String errmsg, JsonObject data);
}
