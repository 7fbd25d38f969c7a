/*
 * Forwards the delete-meeting response code and message to an IPreMeetingServiceListener without
 * reading the response JSON.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class DeleteMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceListener listener;

    public DeleteMeetingCallback(IPreMeetingService.IPreMeetingServiceListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        // A null listener is accepted at construction, and in that case the result is dropped
        // here.
        if (listener != null) {
            listener.onReceive(code, msg);
        }
    }
}
