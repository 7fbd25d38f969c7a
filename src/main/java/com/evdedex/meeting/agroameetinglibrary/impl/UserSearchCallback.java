/*
 * Passes the user-search response to IPreMeetingServiceUserSearchListener unchanged and leaves all
 * parsing of the JSON to the listener.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.JsonObject;

public final class UserSearchCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceUserSearchListener listener;

    public UserSearchCallback(IPreMeetingService.IPreMeetingServiceUserSearchListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        // The JSON is passed on even for a nonzero code, so the listener must decide from code
        // whether to read it.
        if (listener != null) {
            listener.onReceive(code, msg, json);
        }
    }
}
