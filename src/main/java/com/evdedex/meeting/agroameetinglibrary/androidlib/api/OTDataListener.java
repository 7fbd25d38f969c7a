/*
 * Receives OTDataManager's outgoing messages, data changes with their previous entry, and init
 * results.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.google.gson.JsonObject;

public interface OTDataListener {
    public void onSend(JsonObject data);
    public void onDataUpdated(JsonObject data, JsonObject old);
    public void onInitialized(JsonObject data);
}
