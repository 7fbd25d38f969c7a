/*
 * Adapts the create-meeting response for IPreMeetingServiceCreateMeetingListener by pulling out
 * the new meeting's meetingId and channelId.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class CreateMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceCreateMeetingListener listener;

    public CreateMeetingCallback(IPreMeetingService.IPreMeetingServiceCreateMeetingListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        String meetingId = null;
        String channelId = null;

        // Only a zero code counts as success. Any other code reports null for both ids, along with
        // the server's code and message.
        if (code == 0) {
            meetingId = json.get("meetingId").getAsString();
            channelId = json.get("channelId").getAsString();
        }

        // A null listener is allowed; the ids are then parsed and dropped.
        if (listener != null) {
            listener.onReceive(code, msg, meetingId, channelId);
        }
    }
}
