/*
 * Adapts an HTTP API reply for the start-recording service listener, passing on the status code
 * and raw response text and ignoring the parsed JSON.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class StartRecordingCallback implements HttpApiListener {
    public final IInMeetingRecordingController.InMeetingRecordingServiceListener serviceListener;

    public StartRecordingCallback(IInMeetingRecordingController.InMeetingRecordingServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    @Override
    public final void onReceive(int code, String httpResult, JsonObject jsonData) {
        // If a null listener was given at construction, the reply is simply dropped.
        if(serviceListener != null) {
            serviceListener.onReceive(code, httpResult);
        }
    }
}
