/*
 * Converts a list-meeting response into an ArrayList of meeting objects for
 * IPreMeetingServiceListMeetingListener, with one entry per element of the "meetings" array.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public final class ListMeetingCallback implements HttpApiListener {
    public final IPreMeetingService.IPreMeetingServiceListMeetingListener listener;

    public ListMeetingCallback(IPreMeetingService.IPreMeetingServiceListMeetingListener l) {
        listener = l;
    }

    @Override
    public final void onReceive(int code, String msg, JsonObject json) {
        // The list is created before the code check, so the listener always gets a non-null list.
        // It is empty when the code is nonzero or the array is empty.
        ArrayList<JsonObject> meetings = new ArrayList<>();

        if (code == 0) {
            JsonArray meetingArray = json.getAsJsonArray("meetings");
            for (int index = 0; index < meetingArray.size(); ++index) {
                // Each element is parsed again from its string form into a new JsonObject, so the
                // list shares no nodes with the response. An array of 3 meetings gives a list of
                // size 3 in the same order.
                JsonObject meeting = new Gson().fromJson(meetingArray.get(index).toString(), JsonObject.class);
                meetings.add(meeting);
            }
        }

        if (listener != null) {
            listener.onReceive(code, msg, meetings);
        }
    }
}
