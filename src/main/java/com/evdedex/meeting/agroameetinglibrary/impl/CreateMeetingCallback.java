/*
 * Passes the HTTP create-meeting reply to the caller's listener, either the meeting service's or
 * the pre-meeting service's. On code 0 it reads meetingId and channelId from the data object. On
 * any other code both stay null, and the code and message pass through unchanged.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class CreateMeetingCallback implements HttpApiListener {

    @Override
    public final void onReceive(int code, String msg, JsonObject data) {
        String meetingId = null;
        String channelId = null;
        if (code == 0) {
            meetingId = data.get("meetingId").getAsString();
            channelId = data.get("channelId").getAsString();
        }

        // A null listener is allowed; the reply is then dropped.
        if (listener != null) {
            listener.onReceive(code, msg, meetingId, channelId);
        }

        if (preMeetingListener != null) {
            preMeetingListener.onReceive(code, msg, meetingId, channelId);
        }
    }

    public final IMeetingService.IMeetingServiceCreateMeetingListener listener;
    public final IPreMeetingService.IPreMeetingServiceCreateMeetingListener preMeetingListener;

    public CreateMeetingCallback(IMeetingService.IMeetingServiceCreateMeetingListener listener) {
        this.listener = listener;
        this.preMeetingListener = null;
    }

    public CreateMeetingCallback(IPreMeetingService.IPreMeetingServiceCreateMeetingListener l) {
        this.listener = null;
        this.preMeetingListener = l;
    }
}
