/*
 * Forwards the update-meeting response code and message to an IPreMeetingServiceListener and
 * discards the response JSON.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class UpdateMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceListener listener;

    public UpdateMeetingCallback(IPreMeetingService.IPreMeetingServiceListener l) {listener = l;}

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        // With a null listener the response is silently ignored, since nothing else stores it.
        if (listener != null) {
            listener.onReceive(code, msg);
        }
    }
}
