/*
 * Owns the single RtcEngine for a meeting, together with its creation settings, default channel
 * and encoder options, and cached beauty and virtual-background state. Almost every engine call is
 * made while holding the static ReentrantLock engineLock, and returns early or reports -1 when
 * rtcEngine is null. getOrCreateEngine builds the engine lazily through initEngine using the
 * context from AMLocalData. Later calls bind and release per-user video views, tracked through
 * AMViewManager and each view's tag, and apply noise suppression, effects and a local access
 * point. Effect setters record the requested state before the engine is started or ready, so
 * setLocalVideoEnabled can replay it when local video first turns on.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import android.content.Context;
import android.view.View;

import common.BackgroundImageLoadTask;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitAgoraParams;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.rtc.AgoraEventHandler;
import com.google.gson.Gson;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.proxy.LocalAccessPointConfiguration;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Agora api client
 */
public class AgoraApiClient {

    // 保护 engine 的访问
    public static final ReentrantLock engineLock = new ReentrantLock();

    /**
     * Public and static; getInstance creates it on first use.
     */
    public static AgoraApiClient instance;

    public RtcEngine rtcEngine;

    /**
     * The last background and beauty options the engine accepted, or requested before the engine
     * was started or ready; setLocalVideoEnabled replays the beauty pair.
     */
    public VirtualBackgroundSource virtualBackground = new VirtualBackgroundSource();
    public boolean virtualBackgroundEnabled;
    public BeautyOptions beautyOptions = new BeautyOptions();
    public boolean beautyEnabled;

    /**
     * Read by initEngine when the engine is created and by applyLocalAccessPoint, which does
     * nothing while this is false.
     */
    public boolean forceLocalAccess = false;
    /**
     * If either flag is true, the effect setters call the engine; while both are false, they only
     * record the requested state and return 0.
     */
    public boolean engineReady = false;
    public boolean previewStarted = false;
    /**
     * Read by applyLocalAccessPoint, so it must be non-null whenever forceLocalAccess is on and an
     * engine exists.
     */
    public AgoraMeetingInitAgoraParams initParams;



    /**
     * Read by initEngine right after the engine is created.
     */
    public int audioProfile = Constants.AUDIO_PROFILE_DEFAULT;
    public int audioScenario = 8;

    //当前会议配置
    public final ChannelMediaOptions channelOptions;
    /**
     * Built once in the constructor and pushed to the engine by applyVideoConfig; the reference is
     * final, but its fields can still be changed in place.
     */
    public final VideoEncoderConfiguration encoderConfig;
    public static synchronized AgoraApiClient getInstance() {
        if (instance == null) {
            instance = new AgoraApiClient();
        }
        return instance;
    }

    /**
     * If none is set, initEngine creates one and uses it both in the creation config and in
     * addHandler.
     */
    public AgoraEventHandler eventHandler;

    //ai降噪 配置
    public final void setNoiseSuppressionMode(int mode) {
        // Mode 0 turns AI noise suppression off, and modes 1, 2 and 3 turn it on with engine mode
        // 0, 1 and 2; any other value is ignored, as is any call made before the engine exists.
        engineLock.lock();
        try {
            if (rtcEngine == null) {
                return;
            }
            switch (mode) {
                case 0:
                    rtcEngine.setAINSMode(false, 0);
                    break;

                case 1:
                    rtcEngine.setAINSMode(true, 0);
                    break;

                case 2:
                    rtcEngine.setAINSMode(true, 1);
                    break;

                case 3:
                    rtcEngine.setAINSMode(true, 2);
                    break;

                default:
                    break;
            }
        } finally {
            engineLock.unlock();
        }
    }


    public AgoraApiClient() {
        // Defaults: broadcaster role publishing camera and microphone, with no screen capture.
        // Video is 640x480 at 15 fps with adaptive orientation, a bitrate argument of 0, and
        // software encoding preferred. Only the config objects are set up here; the engine is not
        // touched.
        channelOptions = new ChannelMediaOptions();
        channelOptions.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        channelOptions.publishCameraTrack = true;
        channelOptions.publishMicrophoneTrack = true;
        channelOptions.publishScreenCaptureVideo = false;
        channelOptions.publishScreenCaptureAudio = false;

        //默认640x480，15FPS
        encoderConfig = new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x480,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        VideoEncoderConfiguration.AdvanceOptions adv=new VideoEncoderConfiguration.AdvanceOptions();
        adv.encodingPreference= VideoEncoderConfiguration.ENCODING_PREFERENCE.PREFER_SOFTWARE;
        encoderConfig.advanceOptions=adv;
    }

    public final void applyVideoConfig() {
        // only if engine created
        engineLock.lock();
        try {
            // Does nothing until the engine exists, so call it after getOrCreateEngine. Besides
            // pushing encoderConfig, it also enables video and audio.
            if (rtcEngine != null) {
                rtcEngine.setVideoEncoderConfiguration(encoderConfig);
                rtcEngine.enableVideo();
                rtcEngine.enableAudio();
            }
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * -1 means the score has not been queried yet.
     */
    public int deviceScore = -1;

    /**
     * Synchronized on this object rather than engineLock. The score is queried once and cached: 75
     * returns true, and 70 returns false. With no engine it returns false and caches nothing.
     */
    public final synchronized boolean isHighPerformanceDevice() {
        if (rtcEngine != null) {
            // cache value
            if (deviceScore == -1) {
                deviceScore = rtcEngine.queryDeviceScore();
            }
            return deviceScore > 70;
        } else {
            return false;
        }
    }

    public final RtcEngine getOrCreateEngine() {
        engineLock.lock();
        try {
            if (rtcEngine == null) {
                try {
                    // If creation throws, the stack is printed and null returned with rtcEngine
                    // still null, so the next call tries again.
                    initEngine(AMLocalData.getInstance().getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return rtcEngine;
        } finally {
            engineLock.unlock();
        }
    }

    //--------------------初始化SDK，设置基础配置，本地配置在local data类
    public final void initEngine(Context mContext) {
        // Does nothing if an engine already exists. It takes no lock itself; getOrCreateEngine
        // calls it while holding engineLock.
        if (rtcEngine == null) {
            //创建配置
            RtcEngineConfig config = new RtcEngineConfig();
            config.mAppId = AMLocalData.getInstance().getAppId();
            config.mContext = mContext;
            if (eventHandler == null) {
                eventHandler = new AgoraEventHandler();
            }
            config.mEventHandler = eventHandler;

            config.mLogConfig = new RtcEngineConfig.LogConfig();
            // Logs go to the AMLogs folder under the log directory. The creation config allows
            // 1024 KB per file, and setLogFileSize then sets 5 * 1024 = 5120 KB.
            String logFilePath = new File(AMLocalData.getInstance().getLogDir(), "AMLogs").getAbsolutePath() + "/";
            config.mLogConfig.filePath = logFilePath;
            config.mLogConfig.fileSizeInKB = 1024;
            //需要额外设置的设置，还是要addExtension
            // Add the ai noise suppression feature.
            config.addExtension("agora_ai_noise_suppression_extension");

            // The noise suppression extension has to be added to the config before create;
            // setNoiseSuppressionMode relies on it.
            rtcEngine = RtcEngine.create(config);
            rtcEngine.setLogFileSize(5 * 1024);
            rtcEngine.setLogLevel(2063);

            rtcEngine.setAudioProfile(audioProfile);
            rtcEngine.setAudioScenario(audioScenario);

            // Enable dual stream mode.
            rtcEngine.setDualStreamMode(Constants.SimulcastStreamMode.AUTO_SIMULCAST_STREAM, AMLocalData.getInstance().getVideoParams().getSimulcastStreamConfig());

            rtcEngine.setRemoteDefaultVideoStreamType(AMLocalData.getInstance().getVideoParams().getDefaultVideoStreamType());

            // Enable the clear vision video filter.
            rtcEngine.enableExtension("agora_video_filters_clear_vision", "clear_vision", true, Constants.MediaSourceType.PRIMARY_CAMERA_SOURCE);
            rtcEngine.enableVideo();

            // Read only at creation, so changing forceLocalAccess afterwards affects
            // applyLocalAccessPoint but not this parameter.
            if (forceLocalAccess) {
                rtcEngine.setParameters("{\"rtc.force_local\":true}");
            }

            rtcEngine.setParameters("{\"che.audio.force_bluetooth_a2dp\":true}");


            rtcEngine.setParameters("{\"rtc.log_filter\": 65535}");
            rtcEngine.setParameters("{\"rtc.enable_xdump\":false}");
            rtcEngine.setParameters("{\"rtc.enable_xdump_file\":false}");
            rtcEngine.setParameters("{\"rtc.enable_xdump_upload\":false}");
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // Registers the same handler that the creation config uses.
            rtcEngine.addHandler(eventHandler);
        }
    }

    /**
     * 清除用户的渲染视图
     */
    public final void clearVideoCanvas(int userId) {
        engineLock.lock();
        try {
            VideoCanvas videoCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, userId);
            // Uid 0 or the local Agora uid counts as local. A canvas with a null view detaches
            // rendering for that uid, and AMViewManager's record is cleared before the engine
            // call.
            boolean isLocal = userId == 0
                    || userId == AMLocalData.getInstance().getAgoraUserId();

            if (rtcEngine != null) {
                AMViewManager.getInstance().clearView(userId);

                if (isLocal) {
                    rtcEngine.setupLocalVideo(videoCanvas);
                } else {
                    rtcEngine.setupRemoteVideo(videoCanvas);
                }
            }
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * Setup video view
     */
    public final boolean setupVideoView(String userId, final View videoView, boolean isSharedScreen, int renderMode, int mode) {
        engineLock.lock();
        try {
            VideoCanvas videoCanvas;
            if (rtcEngine != null) {
                // A tagged view is already bound to a uid, so it is rejected and logged rather
                // than bound twice.
                if (videoView.getTag() != null) {
                    AMLogManager.getInstance().sendAPIMessageWithStr("AgoraApiClient", "prepareRtcVideo error", videoView.getTag() + "");
                    return false;
                }

                // The local user's camera is always bound to uid 0. A screen share is never
                // treated as local, even when it is the local user's own share.
                boolean isLocal = !isSharedScreen && userId.equals(AMLocalData.getInstance().getUserId());
                if (isLocal) {
                    try {
                        AMViewManager.getInstance().addView(0);
                        videoView.setTag(0);
                        videoCanvas = new VideoCanvas(videoView, renderMode, 0);
                        // VIEW_SETUP_MODE_ADD adds this view alongside others for the same uid;
                        // releaseVideoView later removes it with the REMOVE mode.
                        videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD;
                        videoCanvas.mirrorMode = mode;

                        AMLogManager.getInstance().sendAPIMessageWithStr("AgoraApiClient", "setupLocalVideo", "");
                        rtcEngine.setupLocalVideo(videoCanvas);
                    } catch (Exception e) {
                        AMLogManager.getInstance().sendErrorMessageWithStr(e.getMessage(), "AgoraApiClient");
                        return false;
                    }
                    return true;
                }

                try {
                    // Remote views use the member's Agora uid, or the share uid for screen shares;
                    // the uid is stored in the view tag for releaseVideoView to read back. Any
                    // exception here is logged and reported as false.
                    InMeetingUserInfo memberInfo = AMWSApiClient.getInstance().getUserInfo(userId);
                    if (isSharedScreen) {
                        AMViewManager.getInstance().addView(memberInfo.getAgoraShareUserId());
                        videoView.setTag(memberInfo.getAgoraShareUserId());
                        videoCanvas = new VideoCanvas(videoView, renderMode, memberInfo.getAgoraShareUserId());
                    } else {
                        AMViewManager.getInstance().addView(memberInfo.getAgoraUserId());
                        videoView.setTag(memberInfo.getAgoraUserId());
                        videoCanvas = new VideoCanvas(videoView, renderMode, memberInfo.getAgoraUserId());
                    }
                    videoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD;
                    videoCanvas.mirrorMode = mode;

                    rtcEngine.setupRemoteVideo(videoCanvas);
                } catch (Exception e) {
                    AMLogManager.getInstance().sendErrorMessageWithStr(e.getMessage(), "AgoraApiClient");
                    return false;
                }
                return true;
            }
        } finally {
            engineLock.unlock();
        }
        // Reached only when no engine exists.
        return false;
    }

    /**
     * Release video view of a user
     */
    public final void releaseVideoView(View videoView, String userId) {
        engineLock.lock();
        try {
            if (videoView != null && videoView.getTag() != null) {
                // The tag holds the uid that setupVideoView stored. If this is the last view for
                // that uid, the whole canvas is cleared, and the held ReentrantLock lets
                // clearVideoCanvas take it again. Otherwise only this view is detached.
                int targetId = (int) videoView.getTag();

                if (AMViewManager.getInstance().isLastView(targetId)) {
                    clearVideoCanvas(targetId);
                    videoView.setTag(null);
                } else {
                    VideoCanvas mVideoCanvas = new VideoCanvas(videoView, Constants.RENDER_MODE_HIDDEN, targetId);
                    mVideoCanvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE;
                    // The tag is 0 only for the local camera; a screen share, even the local
                    // user's own, was bound as remote.
                    boolean isLocal = targetId == 0;
                    if (rtcEngine != null) {
                        AMViewManager.getInstance().removeView(targetId);
                        if (isLocal) {
                            rtcEngine.setupLocalVideo(mVideoCanvas);
                        } else {
                            rtcEngine.setupRemoteVideo(mVideoCanvas);
                        }
                        videoView.setTag(null);
                    }
                }
            }
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * 设置本地接入点
     */
    public final void applyLocalAccessPoint() {
        engineLock.lock();
        try {
            // Applies only with forceLocalAccess on and an engine present. Empty or null IP and
            // domain lists are left unset on the config rather than passed through, and the final
            // config is logged as JSON.
            if (forceLocalAccess) {
                if (rtcEngine != null) {
                    LocalAccessPointConfiguration config = new LocalAccessPointConfiguration();
                    if (initParams.getIpList() != null &&
                            initParams.getIpList().size() > 0) {
                        config.ipList = initParams.getIpList();
                    }

                    if (initParams.getDomainList() != null &&
                            initParams.getDomainList().size() > 0) {
                        config.domainList = initParams.getDomainList();
                    }

                    config.mode = initParams.getMode();
                    config.verifyDomainName = initParams.getVerifyDomainName();

                    rtcEngine.setLocalAccessPoint(config);
                    Gson gson = new Gson();
                    AMLogManager.getInstance().sendAPIMessageWithStr("AgoraApiClient", "setLocalAccessPoint", gson.toJson(config));
                }
            }
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * set beauty effect
     */
    public final int setBeautyEffect(boolean enabled, BeautyOptions options) {
        engineLock.lock();
        try {
            int ret = -1;
            // Once the engine is started or ready, state is stored only if the engine returns 0;
            // with a null engine the result stays -1 and nothing is stored. Before that point, the
            // request is stored and 0 is returned.
            if (previewStarted || engineReady) {
                if (rtcEngine != null) {
                    ret = rtcEngine.setBeautyEffectOptions(enabled, options);
                }

                // update state
                if (ret == 0) {
                    beautyEnabled = enabled;
                    beautyOptions = options;
                }
            } else {
                beautyEnabled = enabled;
                beautyOptions = options;
                ret = 0;
            }
            return ret;
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * Switch camera
     */
    public final int switchCamera() {
        engineLock.lock();
        try {
            if (rtcEngine == null) {
                return -1;
            }
            int result = rtcEngine.switchCamera();
            // The front-camera flag in AMLocalData is flipped only on success, so a failed switch
            // leaves it matching the actual camera.
            if (result == 0) {
                // only update camera facing state when switch successfully
                AMLocalData.getInstance().setFrontCamera(!AMLocalData.getInstance().isFrontCamera());
            }
            return result;
        } finally {
            engineLock.unlock();
        }
    }

    /**
     * Enable or disable local video
     */
    public final int setLocalVideoEnabled(boolean enabled) {
        engineLock.lock();
        try {
            if (rtcEngine != null) {
                int ret = rtcEngine.enableLocalVideo(enabled);
                // On the first successful enable, video is marked as initialised and the stored
                // beauty and virtual-background settings are replayed. Those calls take engineLock
                // again, which the ReentrantLock allows. The background source comes from the RTC
                // service, not the virtualBackground field.
                if (ret == 0 && enabled) {
                    if (!AMLocalData.getInstance().isVideoInit()) {
                        AMLocalData.getInstance().setVideoInit(true);
                        getInstance().setBeautyEffect(getInstance().beautyEnabled, getInstance().beautyOptions);
                        getInstance().setVirtualBackground(getInstance().virtualBackgroundEnabled, AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
                    }
                }
                return ret;
            }
        } finally {
            engineLock.unlock();
        }
        return -1;
    }

    /**
     * Mute local audio
     */
    public final int setLocalAudioMuted(boolean muted) {
        engineLock.lock();
        try {
            if (rtcEngine != null) {
                // Local audio capture is enabled once, on the first call after the engine exists.
                // The engine's result is returned, or -1 without an engine.
                if (!AMLocalData.getInstance().isAudioInit()) {
                    AMLocalData.getInstance().setAudioInit(true);
                    rtcEngine.enableLocalAudio(true);
                }
                return rtcEngine.muteLocalAudioStream(muted);
            }
            return -1;
        } finally {
            engineLock.unlock();
        }
    }



    /**
     * set virtual background
     */
    public final int setVirtualBackground(boolean enabled, VirtualBackgroundSource bg) {
        engineLock.lock();
        try {
            int ret = -1;
            if (previewStarted || engineReady) {
                if (rtcEngine != null) {
                    // Only load the source for image backgrounds
                    if (enabled && bg != null && bg.backgroundSourceType == VirtualBackgroundSource.BACKGROUND_IMG) {
                        String path = bg.source;
                        new BackgroundImageLoadTask().execute(path);
                    }

                    // Uses default segmentation properties. The result code is logged, and the
                    // state fields are updated only when it is 0.
                    ret = rtcEngine.enableVirtualBackground(enabled, bg, new SegmentationProperty());
                    AMLogManager.getInstance().sendAPIMessageWithStr("AgoraApiClient", "enableVirtualBackground", "code=" + ret);
                }

                // update state
                if (ret == 0) {
                    virtualBackgroundEnabled = enabled;
                    virtualBackground = bg;
                }
            } else {
                virtualBackgroundEnabled = enabled;
                virtualBackground = bg;
                ret = 0;
            }
            return ret;
        } finally {
            engineLock.unlock();
        }
    }

}
