/*
 * Reports the outcome of a cancelMeeting request to an IPreMeetingServiceListener as just the code
 * and message, and never reads the response JSON.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class CancelMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceListener listener;

    public CancelMeetingCallback(IPreMeetingService.IPreMeetingServiceListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        // With no listener nothing happens, because the result is kept nowhere else.
        if (listener != null) {
            listener.onReceive(code, msg);
        }
    }
}
