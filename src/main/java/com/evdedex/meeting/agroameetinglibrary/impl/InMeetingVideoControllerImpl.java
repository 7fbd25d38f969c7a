/*
 * Controls local and remote video for the meeting user. A camera on/off request passes
 * openCamera's checks in order before the RTC client toggles local video: a meeting is joined, the
 * state differs, the previous switch has finished, host policy allows it, and camera permission is
 * granted. On success the stored camera flag is updated, and the new state and reason are written
 * into the socket client's user info. Remote-stream calls map a meeting user id to its Agora uid
 * and compare the request with the cached RemoteStreamState. They reach the RtcEngine, under the
 * shared engine lock, only when something actually changes.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.Manifest;

import stream.RemoteStreamManager;
import stream.RemoteStreamState;

import util.PermissionChecker;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.concurrent.locks.ReentrantLock;

public class InMeetingVideoControllerImpl implements IInMeetingVideoController {

    private static final String TAG = "IInMeetingVideoController";

    @Override
    public boolean isOpenCamera() {
        return AMLocalData.getInstance().isCamera();
    }

    @Override
    public int openCamera(boolean open) {
        return openCamera(open, false);
    }

    @Override
    public int openCamera(boolean open, boolean isFromHost) {
        // This string becomes the camera reason that openCamera stores in the user info.
        String from = isFromHost ? "host_to_me" : "myself";
        return openCamera(open, isFromHost, from);
    }

    @Override
    public int openCamera(boolean open, boolean isFromHost, String from) {
        String tip = "open=" + open + " fromHost=" + isFromHost + " reason=" + from;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "openCamera", tip);

        // The first failed check decides the result. It returns -12 when there is no meeting id
        // and 0 when the camera is already in the requested state. It returns -11 while the
        // previous switch result is pending, and -3 or -7 from the host and permission checks on
        // opening.
        if(AMLocalData.getInstance().getMeetingId().length() == 0) return -12;

        if(open == isOpenCamera())
            return 0;

        if(!AMLocalData.getInstance().isHadSwitchCameraResult()) return AgoraMeetingError.AGORA_MEETING_ERROR_CAMERA_STARTING;

        // Only opening is gated here; closing is never blocked by the host or permission checks.
        if(open) {
            // check host remote control me
            if (!isFromHost) {
                // A request that came from the host, or one made by a user who is the host,
                // bypasses the allowCamera policy.
                if(!AMWSApiClient.getInstance().isHost(AMLocalData.getInstance().getUserId())) {

                    boolean canCamera = AgoraMeetingEngine.getInstance().getInMeetingService().allowCamera();
                    if(!canCamera) {
                        return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
                    }
                }
            }

            // check permission
            int check = PermissionChecker.checkPermission(AMLocalData.getInstance().getContext(),
                    Manifest.permission.CAMERA);
            // Only -7 from the permission checker aborts; any other result lets the call continue.
            if (check == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied)
                return check;
        }

        // Cleared before the RTC call and never set back in this class, so any further change
        // returns -11 until the flag is set true again.
        AMLocalData.getInstance().setHadSwitchCameraResult(false);

        int ret = AgoraApiClient.getInstance().setLocalVideoEnabled(open);
        // Local state and user info change only when the engine call returns 0; on failure the
        // engine's code is returned and nothing is recorded.
        if (ret == 0) {
            AMLocalData.getInstance().setCamera(open);

            // 通知远端状态改变
            AMWSApiClient client = AMWSApiClient.getInstance();
            String userId = AMLocalData.getInstance().getUserId();
            InMeetingUserInfo info = client.getUserInfo(userId);
            if(info != null) {
                // For example, open=true publishes "on" and open=false publishes "off".
                info.setCamera(open ? "on" : "off");
                InMeetingUserInfoReason reason = info.getReason();
                // The reason object is created on demand, so the first change for a user without
                // one still records its reason.
                if(reason == null) {
                    reason = new InMeetingUserInfoReason();
                    info.setReason(reason);
                }
                reason.setCameraReason(from);
                // Writes the modified info back through the socket client, so the new camera state
                // and reason are stored there.
                client.updateUserInfo(userId, info);
            }
        }

        return ret;
    }

    @Override
    public int switchCamera() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "switchCamera", "");

        // Unlike opening, switching between cameras always needs allowCamera, whether or not the
        // user is host, and returns -3 when it is refused.
        boolean canCamera = AgoraMeetingEngine.getInstance().getInMeetingService().allowCamera();
        if(!canCamera) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }

        int check = PermissionChecker.checkPermission(AMLocalData.getInstance().getContext(),
                Manifest.permission.CAMERA);
        if (check == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied)
            return check;

        return AgoraApiClient.getInstance().switchCamera();
    }

    @Override
    public int switchOpenCamera() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "switchOpenCamera", "");

        // Toggles from the stored flag through the one-argument openCamera, so the toggle counts
        // as the user's own request with reason myself.
        boolean open = !isOpenCamera();
        return openCamera(open);
    }

    @Override
    public void muteRemoteVideoStream(String userId, boolean mute) {
        String tip = "userId=" + userId + " mute=" + mute;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "muteRemoteVideoStream", tip);

        InMeetingUserInfo info = AMWSApiClient.getInstance().getUserInfo(userId);
        // Unknown users are ignored, and the void return gives the caller no sign of it.
        if (info == null) return;

        int agoraUserId = info.getAgoraUserId();
        RemoteStreamManager mgr = RemoteStreamManager.getInstance();
        RemoteStreamState state = mgr.getState(agoraUserId);
        // Acts only when the cached videoMuted differs from the request, with 1 for muted and 0
        // for unmuted. For example, mute=true with videoMuted 0 sets it to 1 and, if the stream is
        // subscribed, mutes it in the engine; a second identical call does nothing.
        if (!(mute && state.videoMuted == 1 ||
            !mute && state.videoMuted == 0)) {
            state.videoMuted = mute ? 1 : 0;
            // For an unsubscribed stream only the cached flag changes and the engine is not
            // called.
            if (state.subscribed) {
                AgoraApiClient client = AgoraApiClient.getInstance();
                // The static engine lock guards rtcEngine, which may be null, so the engine is
                // read and used only while the lock is held.
                ReentrantLock lock = AgoraApiClient.engineLock;
                lock.lock();
                try {
                    RtcEngine engine = client.rtcEngine;
                    if (engine != null) {
                        engine.muteRemoteVideoStream(agoraUserId, mute);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public void setRemoteVideoStreamType(String userId, int streamType) {
        String tip = "userId=" + userId + " streamType=" + streamType;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setRemoteVideoStreamType", tip);

        InMeetingUserInfo info = AMWSApiClient.getInstance().getUserInfo(userId);
        if (info == null) return;

        int agoraUserId = info.getAgoraUserId();
        RemoteStreamManager mgr = RemoteStreamManager.getInstance();
        RemoteStreamState state = mgr.getState(agoraUserId);
        int ret = 0;
        // The engine is asked only when status is 3 and the type differs. Otherwise ret stays 0
        // and the requested type is just cached.
        if (state.status == 3 &&
            state.streamType != streamType) {
            AgoraApiClient client = AgoraApiClient.getInstance();
            ReentrantLock lock = AgoraApiClient.engineLock;
            lock.lock();
            try {
                RtcEngine engine = client.rtcEngine;
                if (engine != null) {
                    ret = engine.setRemoteVideoStreamType(agoraUserId, streamType);
                } else {
                    // A missing engine counts as a failure, so the cached type is left unchanged.
                    ret = -1;
                }
            } finally {
                lock.unlock();
            }
        }
        if (ret == 0)
            state.streamType = streamType;
    }

    @Override
    public void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions videoDimension,
                                             VideoEncoderConfiguration.FRAME_RATE frameRate) {
        String tip = "videoDimension=" + videoDimension.toString() + " frameRate=" + frameRate;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setVideoEncoderConfiguration", tip);

        AgoraApiClient client = AgoraApiClient.getInstance();
        ReentrantLock lock = AgoraApiClient.engineLock;
        lock.lock();
        try {
            // Edits the client's shared configuration in place under the lock, so the settings are
            // kept even with no engine; when an engine exists they are applied at once, with
            // frameRate turned into its int value.
            VideoEncoderConfiguration config = client.encoderConfig;
            config.dimensions = videoDimension;
            config.frameRate = frameRate.getValue();
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                engine.setVideoEncoderConfiguration(client.encoderConfig);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isFrontCamera() {
        return AMLocalData.getInstance().isFrontCamera();
    }
}
