/*
 * Handles the join timeout that MeetingServiceImpl posts on the main looper, failing whichever
 * stage the join reached. A join still waiting for the socket is ended through joinMeetingCallback
 * with code 10. A join whose request was already sent has its stored response callback called with
 * errcode 404 and success false. Each stored callback is cleared after use, so it fires only once.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.google.gson.JsonObject;

public final class TimeoutCallback implements Handler.Callback {

    public final boolean handleMessage(@NonNull Message msg) {
        AMWSApiClient client = AMWSApiClient.getInstance();
        JoinMeetingContext joinMeetingContext = client.pendingJoin;
        if (joinMeetingContext != null) {
            joinMeetingContext.service.joinMeetingCallback(joinMeetingContext.listener, AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT, "SOCKET未连接");
            client.pendingJoin = null;
        }

        if (client.joinCallback != null) {
            JsonObject error = new JsonObject();
            error.addProperty("errcode", AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK);
            error.addProperty("errmsg", "加入会议超时");
            client.joinCallback.onResponse(error, false);
            client.joinCallback = null;
        }

        return false;
    }
}
