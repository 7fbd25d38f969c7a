/*
 * Coordinates starting and ending a screen share as a singleton. startShare clears state and arms
 * a 10-second timer. The share goes ahead only once both the RTC channel join and screen capture
 * have been reported, in either order; then a join message goes out over the meeting socket, or
 * the share fails if no socket is connected. A separate 10-second watchdog covers ending a share:
 * sendEndShare arms it and finishEndShare disarms it. Both timers run on main-looper handlers, so
 * their listener callbacks arrive on the main thread.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import common.ScreenUtil;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AMShareManager {

    private static final String TAG = "AMShareManager";
    private boolean isJoinChannel = false;
    private boolean isScreenCapture = false;
    /**
     * Records that a join message was sent for the current share; lostSocket fails the share only
     * when this is true.
     */
    private boolean isSendMessage = false;
    private static AMShareManager instance = null;
    private Handler rtcTimeoutShareHandler;
    private Handler endShareTimerHandler;
    private ShareManagerListener shareManagerListener;
    private AMShareInfo currentShareModel;
    public boolean isErrorEndShareStatus;// 结束共享后10秒内未调用finishEndShare时置为true

    public boolean isJoinChannel() {
        return isJoinChannel;
    }
    public void setJoinChannel(boolean joinChannel) {
        isJoinChannel = joinChannel;
        if (isJoinChannel) {
            rtcTimeoutShareHandler.removeMessages(0);
        }

        if (isJoinChannel && isScreenCapture)
            realShare();
    }

    public boolean isScreenCapture() {
        return isScreenCapture;
    }
    public void setScreenCapture(boolean screenCapture) {
        isScreenCapture = screenCapture;
        if (isJoinChannel && isScreenCapture)
            realShare();
    }

    // 加入频道且屏幕采集就绪后，通过socket发送共享加入消息
    private void realShare() {
        // Resets both readiness flags and the timeout first, so setting one flag again on its own
        // cannot send a second join message; both must be reported anew.
        endShare();
        if (shareManagerListener != null) {
            if (AMLocalData.getInstance().isInMeetingSocket()) {
                isSendMessage = true;
                AMShareInfo info = new AMShareInfo();
                DisplayMetrics metrics = ScreenUtil.getDisplayMetrics();
                info.setHeight(metrics.heightPixels);
                info.setWidth(metrics.widthPixels);
                info.setName("");
                info.setShareid(AgoraShareApiClient.getInstance().shareChannel);
                info.setUserid(AMLocalData.getInstance().getUserId());
                info.setType("screen");
                info.setWindowid("0");
                AMWSApiClient client = AMWSApiClient.getInstance();
                // Round-trips the share info through Gson to get the JsonObject form that the
                // socket client's sendMessage takes.
                Gson gson = new Gson();
                client.sendMessage(gson.fromJson(gson.toJson(info), JsonObject.class), "meeting_share", "join");
            } else {
                if (AgoraShareApiClient.getInstance().isSharing) {
                    AgoraShareApiClient.getInstance().stopScreenShare();
                }
                // With no socket connection, local sharing is stopped and the share is reported as
                // failed with code 10, the same code lostSocket uses.
                shareManagerListener.endErrorShare(AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT);
            }
        }
    }

    public static synchronized AMShareManager getInstance() {
        if (instance == null) {
            instance = new AMShareManager();
        }
        return instance;
    }

    public AMShareManager() {
        // 10秒内未完成加入频道和屏幕采集则回调超时
        rtcTimeoutShareHandler = new Handler(Looper.getMainLooper(), msg -> {
            // Fires only if the join or the capture is still missing when the 10 seconds elapse.
            if (shareManagerListener != null && (!isJoinChannel || !isScreenCapture)) {
                shareManagerListener.errorShareRTCTimeout();
            }
            return false;
        });
        // 结束共享后10秒内未确认则强制结束
        endShareTimerHandler = new Handler(Looper.getMainLooper(), msg -> {
            // If finishEndShare already ran, currentShareModel is null and nothing is reported.
            if (shareManagerListener != null&& currentShareModel != null) {
                isErrorEndShareStatus = true;
                shareManagerListener.errorShareEndScreen(currentShareModel.getUserid(), currentShareModel.getShareid());
            }
            return false;
        });
    }

    public void endErrorShare(int code) {
        endShare();
        if (shareManagerListener != null) {
            if (AgoraShareApiClient.getInstance().isSharing) {
                AgoraShareApiClient.getInstance().stopScreenShare();
            }
            shareManagerListener.endErrorShare(code);
        }
    }

    public void lostSocket() {
        // Fails the share when local capture is still sharing, a join message was already sent,
        // and the socket client reports no current share.
        AMShareInfo currentShare = AMWSApiClient.getInstance().getCurrentShare(true);
        if (AgoraShareApiClient.getInstance().isSharing && isSendMessage && currentShare == null) {
            endErrorShare(AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT);
        }
    }

    public void setShareManagerListener(ShareManagerListener shareManagerListener) {
        this.shareManagerListener = shareManagerListener;
    }

    /**
     * Call this before the join and capture setters: it clears flags left from any previous share
     * and arms the 10-second RTC timeout as message 0.
     */
    public void startShare() {
        isSendMessage = false;
        isJoinChannel = false;
        isScreenCapture = false;
        rtcTimeoutShareHandler.sendEmptyMessageDelayed(0, 10 * 1000);
    }

    public void endShare() {
        isJoinChannel = false;
        isScreenCapture = false;
        rtcTimeoutShareHandler.removeMessages(0);
    }

    // 记录要结束的共享并启动10秒超时
    public void sendEndShare(AMShareInfo model){
        currentShareModel = model;
        endShareTimerHandler.sendEmptyMessageDelayed(0, 10 * 1000);
    }

    // 结束共享已确认，取消超时
    public void finishEndShare(){
        currentShareModel = null;
        endShareTimerHandler.removeMessages(0);
    }

    public interface ShareManagerListener {
        void errorShareRTCTimeout();
        // 通知共享失败
        void endErrorShare(int code);
        void errorShareEndScreen(String userid, String shareid);
    }
}
