/*
 * Screen and whiteboard sharing in a meeting. The meeting's one share lives in the store, group
 * meeting_share, key "current": the server writes it when a share's join is accepted and deletes it
 * when the share ends, and every state query reads it from there. A screen share first joins the
 * channel on the share connection and starts the capture; AMShareManager sends the share's join
 * over the socket once both RTC events were reported. A whiteboard share is only the socket's join
 * and end. Events reach listeners on the main thread.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import callback.CallbackListener;

import util.ListenerList;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMShareManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraShareApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.ScreenCaptureParameters;

public class InMeetingShareControllerImpl implements IInMeetingShareController {

    private static final String TAG = "IInMeetingShareController";

    private final ListenerList mListenerList = new ListenerList();

    private final Handler handlerPost = new Handler(Looper.getMainLooper());

    private final Gson gson = new Gson();

    /**
     * AMShareManager's failures of the local screen share. A missing join or capture is ended as a
     * failure with the timeout code; an end the server did not confirm is ended here alone.
     */
    private final AMShareManager.ShareManagerListener shareManagerListener = new AMShareManager.ShareManagerListener() {
        @Override
        public void errorShareRTCTimeout() {
            AMShareManager.getInstance().endErrorShare(AgoraMeetingError.AGORA_MEETING_SCREEN_SHARING_TIMEOUT);
        }

        @Override
        public void endErrorShare(int code) {
            sendMessage(listener -> listener.onShareScreenFailure(code));
        }

        @Override
        public void errorShareEndScreen(String userid, String shareid) {
            AMShareManager.getInstance().finishEndShare();
            AgoraShareApiClient.getInstance().stopScreenShare();
            sendMessage(listener -> listener.onShareScreenEnd(shareid));
        }
    };

    private interface ShareEvent {
        void send(InMeetingShareListener listener);
    }

    private void sendMessage(final ShareEvent event) {
        handlerPost.post(() -> {
            for (CallbackListener listener : mListenerList.getListeners()) {
                event.send((InMeetingShareListener) listener);
            }
        });
    }

    /**
     * A change of the meeting_share group of the store. A put of "current" is a share that
     * started, a delete one that ended; the end of one's own share is the server's confirmation
     * of stopShareScreen, or a host's end, and stops the local capture if it still runs.
     */
    public void onDataUpdated(JsonObject data, JsonObject old) {
        if (!"current".equals(data.get("k").getAsString())) {
            return;
        }
        String myId = AMLocalData.getInstance().getUserId();
        if ("put".equalsIgnoreCase(data.get("op").getAsString())) {
            AMShareInfo share = gson.fromJson(data.get("v"), AMShareInfo.class);
            if (myId.equals(share.getUserid())) {
                sendMessage(InMeetingShareListener::onShareScreenStartByMySelf);
            } else {
                sendMessage(InMeetingShareListener::onShareScreenJoinByUser);
            }
            sendMessage(listener -> listener.onShareScreenChange("on", share.getUserid()));
        } else if (old != null && old.has("v")) {
            AMShareInfo share = gson.fromJson(old.get("v"), AMShareInfo.class);
            if (myId.equals(share.getUserid())) {
                AMShareManager.getInstance().finishEndShare();
                AgoraShareApiClient.getInstance().stopScreenShare();
            }
            sendMessage(listener -> listener.onShareScreenEnd(share.getShareid()));
            sendMessage(listener -> listener.onShareScreenChange("off", share.getUserid()));
        }
    }

    /**
     * A meeting_share control message from the server: the refusal of a share's join.
     */
    public void onControlMessage(JsonObject data) {
        if (data.has("datakey") && "join_result".equals(data.get("datakey").getAsString())
                && data.get("errcode").getAsInt() != 0) {
            AMShareManager.getInstance().endErrorShare(data.get("errcode").getAsInt());
        }
    }

    /**
     * RTC events that the in-meeting service hands on: a channel joined by the share uid, the
     * screen capture's state, and a remote uid's first frame and size, which may be a share's.
     */
    public void onShareJoinChannelSuccess() {
        AMShareManager.getInstance().setJoinChannel(true);
    }

    public void onScreenCaptureStateChanged(int state) {
        AMShareManager.getInstance().setScreenCapture(state == 1);
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height) {
        String sharerId = shareUserIdOf(uid);
        if (sharerId != null) {
            sendMessage(listener -> listener.onShareFirstVideoDecoded(sharerId, width, height));
        }
    }

    public void onVideoSizeChanged(int uid, int width, int height) {
        String sharerId = shareUserIdOf(uid);
        if (sharerId != null) {
            sendMessage(listener -> listener.onShareChangeVideoSize(sharerId, width, height));
        }
    }

    /**
     * A raw frame rendered for uid goes to the listeners when uid is the current screen share's;
     * answers whether it was.
     */
    public boolean onRenderVideoFrame(int uid, VideoFrame frame) {
        if (shareUserIdOf(uid) == null) {
            return false;
        }
        sendMessage(listener -> listener.onVideoFrame(frame));
        return true;
    }

    /**
     * The user id of the current screen share when uid is its agoraShareUserId, else null.
     */
    private String shareUserIdOf(int uid) {
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(true);
        if (share == null) {
            return null;
        }
        InMeetingUserInfo sharer = AMWSApiClient.getInstance().getUserInfo(share.getUserid());
        return sharer != null && sharer.getAgoraShareUserId() == uid ? share.getUserid() : null;
    }

    /**
     * Leaving the meeting: a local screen share stops, its timers too, and the listeners go.
     */
    public void clear() {
        AgoraShareApiClient.getInstance().stopScreenShare();
        AMShareManager.getInstance().endShare();
        AMShareManager.getInstance().finishEndShare();
        synchronized (mListenerList.listeners) {
            mListenerList.listeners.clear();
        }
    }

    @Override
    public void addListener(IInMeetingShareController.InMeetingShareListener listener) {
        mListenerList.add(listener);
    }

    @Override
    public void removeListener(IInMeetingShareController.InMeetingShareListener listener) {
        mListenerList.remove(listener);
    }

    @Override
    public void removeShareScreenVideo(View videoCanvas) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "removeShareScreenVideo", "");
        AgoraApiClient.getInstance().releaseVideoView(videoCanvas, shareScreenUserId());
    }

    @Override
    public boolean prepareShareScreenVideo(View videoCanvas) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "prepareShareScreenVideo", "");
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(true);
        if (share == null) {
            return false;
        }
        return AgoraApiClient.getInstance().setupVideoView(share.getUserid(), videoCanvas, true, Constants.RENDER_MODE_FIT, 0);
    }

    /**
     * The size is not used: the share is rendered to fit the view.
     */
    @Override
    public boolean prepareShareScreenVideo(View videoCanvas, int halfWidth, int halfHeight) {
        return prepareShareScreenVideo(videoCanvas);
    }

    /**
     * The share's id: the meeting's channel and the sharer.
     */
    private String shareId() {
        return AMLocalData.getInstance().getChannelId() + "-" + AMLocalData.getInstance().getUserId();
    }

    /**
     * -8 also while one's own screen share is on its way (its capture runs, the server has not
     * recorded it yet).
     */
    @Override
    public int startShareScreenContent(Context context, ScreenCaptureParameters screenCaptureParameters, ChannelMediaOptions mediaOptions) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "startShareScreenContent", "");
        if (!AMLocalData.getInstance().isInMeetingSocket()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT;
        }
        AgoraShareApiClient shareClient = AgoraShareApiClient.getInstance();
        if (AMWSApiClient.getInstance().getCurrentShare(false) != null || shareClient.isSharing) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_EXIST;
        }
        AMShareManager.getInstance().setShareManagerListener(shareManagerListener);
        AMShareManager.getInstance().startShare();
        shareClient.isSharing = true;
        shareClient.shareChannel = shareId();
        shareClient.connection.channelId = AMLocalData.getInstance().getChannelId();
        shareClient.connection.localUid = AMLocalData.getInstance().getAgoraShareUserId();
        // The engine reports the join and the capture as they happen (on this thread, or later on
        // its own); the in-meeting service hands them to onShareJoinChannelSuccess and
        // onScreenCaptureStateChanged.
        AgoraApiClient.engineLock.lock();
        try {
            RtcEngine engine = AgoraApiClient.getInstance().getOrCreateEngine();
            ((RtcEngineEx) engine).joinChannelEx(AMLocalData.getInstance().getAgoraShareToken(), shareClient.connection, mediaOptions, AgoraApiClient.getInstance().eventHandler);
            shareClient.muteAllRemoteAudio();
            shareClient.muteAllRemoteVideo();
            engine.startScreenCapture(screenCaptureParameters);
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    @Override
    public boolean updateShareScreenContent(ScreenCaptureParameters screenCaptureParameters) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "updateShareScreenContent", "");
        AgoraApiClient.engineLock.lock();
        try {
            return AgoraShareApiClient.getInstance().isSharing
                    && AgoraApiClient.getInstance().getOrCreateEngine().updateScreenCaptureParameters(screenCaptureParameters) == 0;
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
    }

    @Override
    public boolean updateChannelMediaOptions(ChannelMediaOptions mediaOptions) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "updateChannelMediaOptions", "");
        AgoraShareApiClient shareClient = AgoraShareApiClient.getInstance();
        AgoraApiClient.engineLock.lock();
        try {
            return shareClient.isSharing
                    && ((RtcEngineEx) AgoraApiClient.getInstance().getOrCreateEngine()).updateChannelMediaOptionsEx(mediaOptions, shareClient.connection) == 0;
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
    }

    @Override
    public int startShareWhiteBoardContent(Context context) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "startShareWhiteBoardContent", "");
        if (!AMLocalData.getInstance().isInMeetingSocket()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT;
        }
        if (AMWSApiClient.getInstance().getCurrentShare(false) != null || AgoraShareApiClient.getInstance().isSharing) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_EXIST;
        }
        // The server's refusal of the join reaches the listeners through AMShareManager.
        AMShareManager.getInstance().setShareManagerListener(shareManagerListener);
        AMShareInfo info = new AMShareInfo();
        info.setUserid(AMLocalData.getInstance().getUserId());
        info.setShareid(shareId());
        info.setType("whiteboard");
        info.setName("");
        info.setWindowid("0");
        AMWSApiClient.getInstance().sendMessage(gson.toJsonTree(info).getAsJsonObject(), AMWSApiClient.GROUP_SHARE, "join");
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    @Override
    public boolean isSharing() {
        return AMWSApiClient.getInstance().getCurrentShare(false) != null;
    }

    @Override
    public boolean isShareMaster() {
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(false);
        return share != null && AMLocalData.getInstance().getUserId().equals(share.getUserid());
    }

    @Override
    public boolean isShareScreen() {
        return AMWSApiClient.getInstance().getCurrentShare(true) != null;
    }

    @Override
    public boolean isLocalSharing() {
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(true);
        return share != null && AMLocalData.getInstance().getUserId().equals(share.getUserid());
    }

    @Override
    public boolean isShareWhiteBoard() {
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(false);
        return share != null && "whiteboard".equals(share.getType());
    }

    /**
     * "" while nobody shares.
     */
    @Override
    public String shareScreenUserId() {
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(false);
        return share == null ? "" : share.getUserid();
    }

    /**
     * Asks the server to end one's own screen share and stops the capture; the server's delete of
     * the share confirms the end (onDataUpdated), else AMShareManager ends it after 10 seconds.
     */
    @Override
    public int stopShareScreen() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "stopShareScreen", "");
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(true);
        if (share == null || !AMLocalData.getInstance().getUserId().equals(share.getUserid())) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_NOT_EXIST;
        }
        AMShareManager.getInstance().sendEndShare(share);
        AMWSApiClient.getInstance().sendMessage(gson.toJsonTree(share).getAsJsonObject(), AMWSApiClient.GROUP_SHARE, "end");
        AgoraShareApiClient.getInstance().stopScreenShare();
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    @Override
    public int stopShareWhiteBoard() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "stopShareWhiteBoard", "");
        AMShareInfo share = AMWSApiClient.getInstance().getCurrentShare(false);
        if (share == null || !"whiteboard".equals(share.getType()) || !AMLocalData.getInstance().getUserId().equals(share.getUserid())) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SHARE_NOT_EXIST;
        }
        AMWSApiClient.getInstance().sendMessage(gson.toJsonTree(share).getAsJsonObject(), AMWSApiClient.GROUP_SHARE, "end");
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }
}
