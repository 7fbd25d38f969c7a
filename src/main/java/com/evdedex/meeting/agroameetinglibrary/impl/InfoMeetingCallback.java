/*
 * Extracts the "data" object from a meeting-info response and passes it, with the code and
 * message, to IPreMeetingServiceInfoMeetingListener.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class InfoMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceInfoMeetingListener listener;

    public InfoMeetingCallback(IPreMeetingService.IPreMeetingServiceInfoMeetingListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        JsonObject meeting = null;

        // On a nonzero code the listener receives null in place of meeting data.
        if (code == 0) {
            JsonObject result = json.getAsJsonObject("data");
            // Parsing the string form again gives the listener a new JsonObject that is separate
            // from the response tree, so changes to it do not touch json.
            meeting = new Gson().fromJson(result.toString(), JsonObject.class);
        }

        if (listener != null) {
            listener.onReceive(code, msg, meeting);
        }
    }
}
