/*
 * Starts meeting joins and creations for callers. joinMeeting blocks overlapping joins with
 * isStartJoin and arms a main-thread timeout. It then either parks the request in
 * AMWSApiClient.pendingJoin until the socket opens, or calls reallyJoinMeeting at once.
 * reallyJoinMeeting sends the params over the socket client and, on reply, fills AMLocalData with
 * tokens, ids and user choices, sends a join message and posts the outcome to the main thread.
 * createMeeting posts the params plus the stored token over HTTP. joinMeetingCallback is the
 * shared exit that cancels the timeout and clears the busy flag.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import network.HttpPoster;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IMeetingService;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWebWebSocketHelper;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.WebSocketManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class MeetingServiceImpl implements IMeetingService {
    /**
     * Runs join results on the main looper's thread.
     */
    private Handler handlerPost = new Handler(Looper.getMainLooper());
    /**
     * Message what 0 is the join timeout; TimeoutCallback handles it and joinMeetingCallback
     * removes it.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper(), new TimeoutCallback());
    public final void reallyJoinMeeting(final AgoraMeetingJoinMeetingParams params, IMeetingService.IMeetingServiceListener listener) {
        Gson gson = new Gson();
        // Round-trips the params through Gson, so the request is a JsonObject with the same field
        // names as AgoraMeetingJoinMeetingParams.
        JsonObject request = gson.fromJson(gson.toJson(params), JsonObject.class);
        AMWSApiClient client = AMWSApiClient.getInstance();
        AMWSApiClient.ResponseCallback callback = new JoinMeetingCallback(this, listener) {
            @Override
            public final void onResponse(JsonObject response, boolean success) {
                // These defaults mean a null response, or one without errcode, counts as code -1
                // and fails the check below even when success is true.
                int code = -1;
                String message = "";
                if (response != null) {
                    if (response.has("errcode")) {
                        code = response.get("errcode").getAsInt();
                    }

                    if (response.has("errmsg")) {
                        message = response.get("errmsg").getAsString();
                    }
                }

                // Both the transport flag and errcode 0 are needed; e.g. success true with errcode
                // 5 takes the failure branch.
                if (success && code == 0) {
                    // The meeting id must be stored before the join message below, which reads it
                    // back from AMLocalData.
                    AMLocalData.getInstance().setInMeetingSocket(true);
                    String meetingId = response.get("meetingId").getAsString();
                    String agoraUserToken = response.get("agoraUserToken").getAsString();
                    String agoraShareToken = response.get("agoraShareToken").getAsString();
                    AMLocalData.getInstance().setAgoraShareToken(agoraShareToken);
                    AMLocalData.getInstance().setAgoraUserToken(agoraUserToken);
                    AMLocalData.getInstance().setMeetingId(meetingId);
                    AMLocalData.getInstance().setPassword(params.password);
                    AMLocalData.getInstance().setChannelId(params.channelId);
                    AMLocalData.getInstance().setDefaultSpeaker(params.speaker);
                    AMLocalData.getInstance().setAvatar(params.avatar);
                    AMLocalData.getInstance().setNickName(params.nickname);
                    // A meeting whose status is finished is not entered: local data is cleared and
                    // the ended result is posted instead.
                    if (!"finished".equalsIgnoreCase(AMWSApiClient.getInstance().getMeetingInfo("status"))) {
                        InMeetingUserInfo userInfo = new Gson().fromJson(response.get("meetUserOpt").toString(), InMeetingUserInfo.class);
                        if (userInfo != null) {
                            // Microphone and camera follow the server's per-user options, compared
                            // with on ignoring case.
                            AMLocalData.getInstance().setMicrophone(userInfo.getMicrophone().equalsIgnoreCase("on"));
                            AMLocalData.getInstance().setCamera(userInfo.getCamera().equalsIgnoreCase("on"));
                            AMWSApiClient.getInstance().putUserInfo(userInfo.getUserid(), userInfo);
                            JsonObject joinMessage = new JsonObject();
                            joinMessage.addProperty("meetingId", AMLocalData.getInstance().getMeetingId());
                            AMWSApiClient.getInstance().sendMessage(joinMessage, "meeting_api_resp", "join");
                        }

                        handlerPost.post(new JoinMeetingCodeRunnable(this, code, message));
                    } else {
                        // the meeting has already finished
                        AMLocalData.getInstance().leave();
                        handlerPost.post(new JoinMeetingEndedRunnable(this));
                    }
                } else {
                    // On any failure AMLocalData.leave() runs before the result is posted.
                    AMLocalData.getInstance().leave();
                    handlerPost.post(new JoinMeetingFailedRunnable(this, code, message));
                }

            }
        };
        client.requestJoinMeeting(callback, request);
    }

    @Override
    public void createMeeting(AgoraMeetingCreateMeetingParams params, IMeetingService.IMeetingServiceCreateMeetingListener listener) {
        // The params become a JSON tree, and the session token stored in AMLocalData is added to
        // it.
        JsonObject request = (JsonObject) new Gson().toJsonTree(params);
        request.addProperty("token", AMLocalData.getInstance().getToken());
        HttpApiClient client = HttpApiClient.getInstance();
        CreateMeetingCallback callback = new CreateMeetingCallback(listener);
        HttpPoster.post(client.apiUrl + "/meeting/create", request, callback);
    }

    /**
     * True from the start of a join until joinMeetingCallback runs.
     */
    private boolean isStartJoin = false;

    /**
     * Cancels the timeout message first so TimeoutCallback does not report the same join again,
     * then notifies the listener, and only then frees isStartJoin for the next join.
     */
    final void joinMeetingCallback(IMeetingService.IMeetingServiceListener listener, int code, String message){
        timeoutHandler.removeMessages(0);
        if (listener != null) {
            listener.onReceive(code, message);
        }

        this.isStartJoin = false;
    }

    @Override
    public void joinMeeting(AgoraMeetingJoinMeetingParams params, final IMeetingService.IMeetingServiceListener listener)
    {
        // A second call while a join is running gets code -13 at once and changes no state.
        if (isStartJoin) {
            if (listener != null) {
                listener.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_MEETING_JOINING, "正在加入会议");
            }

        } else {
            isStartJoin = true;
            AMWebWebSocketHelper.getInstance().onResume();
            // The timeout is kept in seconds and Handler delays are in milliseconds; e.g. a
            // timeout of 15 fires after 15000 ms.
            timeoutHandler.sendEmptyMessageDelayed(0, AMLocalData.getInstance().getJoinMeetingTimeout() * 1000);

            WebSocketManager socketManager = AMWSApiClient.getInstance().webSocketManager;
            boolean socketOpen = socketManager != null && socketManager.isOpen();
            if (!socketOpen) {
                // join once the socket is connected
                AMWSApiClient.getInstance().pendingJoin = new JoinMeetingContext(this, params, listener);
                return;
            }
            reallyJoinMeeting(params, listener);
        }

    }

    /**
     * The type of the join callback that reallyJoinMeeting builds: it keeps the join listener and
     * the service that the join result runnables report to.
     */
    public abstract static class JoinMeetingCallback implements AMWSApiClient.ResponseCallback {
        public final IMeetingService.IMeetingServiceListener listener;
        public final MeetingServiceImpl service;

        public JoinMeetingCallback(MeetingServiceImpl service, IMeetingService.IMeetingServiceListener listener) {
            this.service = service;
            this.listener = listener;
        }
    }
}
