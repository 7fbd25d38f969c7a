/*
 * Implements IRTCService as a thin layer over the RtcEngine held by the AgoraApiClient singleton,
 * with session state read from AMLocalData. Most preview, render and debug calls take
 * AgoraApiClient.engineLock, read client.rtcEngine, and skip the engine call when it is null.
 * startPreview and setAudioApmDump create the engine under that lock when it is missing. Whether a
 * meeting id is set and whether isCamera is true decide how much startPreview and stopPreview
 * actually do. The constructor hooks an engine event handler so that the first local video frame
 * is relayed on the main thread to every registered IRTCServiceListener.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import callback.CallbackListener;
import util.ListenerList;
import util.PermissionChecker;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IRTCService;
import com.evdedex.meeting.agroameetinglibrary.IRTCServiceListener;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VirtualBackgroundSource;

public class RTCServiceImpl implements IRTCService {
    private static final String TAG = "IRTCService";

    /**
     * Main-looper handler, so listener callbacks always run on the main thread whatever thread the
     * engine event arrives on.
     */
    private Handler handlerPost;
    /**
     * Holds registered listeners; addListener only accepts IRTCServiceListener, which is the type
     * sendMessage casts each entry to.
     */
    private ListenerList mListenerList;

    public RTCServiceImpl() {
        handlerPost = new Handler(Looper.getMainLooper());
        mListenerList = new ListenerList();
        // getRtcEngine goes through getOrCreateEngine, so constructing this service obtains the
        // shared engine and attaches a handler to it; every new instance adds one more handler.
        getRtcEngine().addHandler(new IRtcEngineEventHandler() {
            public void onFirstLocalVideoFrame(Constants.VideoSourceType source, int width, int height, int elapsed) {
                super.onFirstLocalVideoFrame(source, width, height, elapsed);
                // Only the event itself is forwarded; the source, width, height and elapsed
                // arguments are dropped.
                sendMessage();
            }
        });
    }

    public void sendMessage(){
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "sendMessage", "");
        // The listener array is taken inside the runnable, so listeners added before the post runs
        // are included.
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                CallbackListener[] mListeners = mListenerList.getListeners();
                for(int i = 0; i < mListeners.length; ++i) {
                    ((IRTCServiceListener) mListeners[i]).onFirstLocalVideoFrame();
                }
            }
        });
    }

    @Override
    public void addListener(IRTCServiceListener mListener) {
        mListenerList.add(mListener);
    }

    @Override
    public void removeListener(IRTCServiceListener mListener) {
        mListenerList.remove(mListener);
    }

    @Override
    public RtcEngine getRtcEngine() {
        return AgoraApiClient.getInstance().getOrCreateEngine();
    }

    @Override
    public int startPreview() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "startPreview", "");
        // A state of -7 ends the call and is passed back unchanged; any other state lets the
        // preview proceed.
        int state = PermissionChecker.checkPermission(AMLocalData.getInstance().getContext(), Manifest.permission.CAMERA);
        if (state == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return state;
        }
        if (AMLocalData.getInstance().getMeetingId() != null && AMLocalData.getInstance().getMeetingId().length() > 0) {
            // In a meeting with isCamera set, the engine is not touched and 0 is returned.
            if (AMLocalData.getInstance().isCamera()) {
                return 0;
            } else {
                AgoraApiClient client = AgoraApiClient.getInstance();
                Context context = AMLocalData.getInstance().getContext();
                // engine access is guarded by the client's shared lock; the engine is created on demand
                AgoraApiClient.engineLock.lock();
                try {
                    if (client.rtcEngine == null) {
                        // A failed creation is printed and returned as -1, with no preview and no
                        // effects; the lock is released by the finally.
                        try {
                            client.initEngine(context);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }
                    RtcEngine engine = client.rtcEngine;
                    if (engine != null) {
                        engine.startPreview();
                        client.previewStarted = true;
                    }
                } finally {
                    AgoraApiClient.engineLock.unlock();
                }
                // Inside a meeting, the stored beauty and virtual background settings are pushed
                // only once, guarded by the video-init flag; this happens after the lock is
                // released.
                if (!AMLocalData.getInstance().isVideoInit()) {
                    AgoraApiClient.getInstance().setBeautyEffect(AgoraApiClient.getInstance().beautyEnabled, AgoraApiClient.getInstance().beautyOptions);
                    // The source is read through AgoraMeetingEngine's RTC service rather than
                    // directly from the client.
                    AgoraApiClient.getInstance().setVirtualBackground(AgoraApiClient.getInstance().virtualBackgroundEnabled, AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
                    AMLocalData.getInstance().setVideoInit(true);
                }
                return 0;
            }
        } else {
            // With no meeting id, the preview starts whenever an engine exists, and the stored
            // effects are reapplied on every call with no video-init check.
            AgoraApiClient client = AgoraApiClient.getInstance();
            Context context = AMLocalData.getInstance().getContext();
            AgoraApiClient.engineLock.lock();
            try {
                if (client.rtcEngine == null) {
                    try {
                        client.initEngine(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -1;
                    }
                }
                RtcEngine engine = client.rtcEngine;
                if (engine != null) {
                    engine.startPreview();
                    client.previewStarted = true;
                }
            } finally {
                AgoraApiClient.engineLock.unlock();
            }
            AgoraApiClient.getInstance().setBeautyEffect(AgoraApiClient.getInstance().beautyEnabled, AgoraApiClient.getInstance().beautyOptions);
            AgoraApiClient.getInstance().setVirtualBackground(AgoraApiClient.getInstance().virtualBackgroundEnabled, AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
            return 0;
        }
    }

    @Override
    public boolean bindPreview(View view) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "bindPreview", "");
        // Defaults are render mode 1 and mirror 0.
        return this.bindPreview(view, Constants.RENDER_MODE_HIDDEN, 0);
    }

    @Override
    public boolean bindPreview(View view, int renderMode, int mirror) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "bindPreview", "renderMode=" + renderMode + " mirrorMode=" + mirror);
        AgoraApiClient client = AgoraApiClient.getInstance();
        AgoraApiClient.engineLock.lock();
        try {
            if (view != null) {
                // Uid 0 with setupMode 1 binds the view as the local canvas; the method returns
                // true only when view is non-null and an engine already exists, since it never
                // creates one.
                VideoCanvas canvas = new VideoCanvas(view, renderMode, 0);
                canvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_ADD;
                canvas.mirrorMode = mirror;
                RtcEngine engine = client.rtcEngine;
                if (engine != null) {
                    engine.setupLocalVideo(canvas);
                    // Returning inside try still runs the finally unlock.
                    return true;
                }
            }
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
        return false;
    }

    @Override
    public int setLocalRenderMode(int renderMode, int mirror) {
        // Stays -1 when no engine exists; otherwise the engine's own result is returned.
        int result = -1;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setLocalRenderMode", "renderMode=" + renderMode + " mirrorMode=" + mirror);
        AgoraApiClient client = AgoraApiClient.getInstance();
        AgoraApiClient.engineLock.lock();
        try {
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                result = engine.setLocalRenderMode(renderMode, mirror);
            }
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
        return result;
    }

    @Override
    public void removePreview(View view) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "removePreview", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        AgoraApiClient.engineLock.lock();
        try {
            // A canvas for the same view with setupMode 2 is passed to setupLocalVideo; nothing
            // happens without an engine.
            VideoCanvas canvas = new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, 0);
            canvas.setupMode = VideoCanvas.VIEW_SETUP_MODE_REMOVE;
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                engine.setupLocalVideo(canvas);
            }
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
    }

    @Override
    public void stopPreview() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "stopPreview", "");
        if (AMLocalData.getInstance().getMeetingId() != null && AMLocalData.getInstance().getMeetingId().length() > 0) {
            // Mirrors startPreview: in a meeting with isCamera set, the preview is not stopped.
            if (AMLocalData.getInstance().isCamera()) {
                return;
            } else {
                AgoraApiClient client = AgoraApiClient.getInstance();
                AgoraApiClient.engineLock.lock();
                try {
                    RtcEngine engine = client.rtcEngine;
                    if (engine != null) {
                        engine.stopPreview();
                        // previewStarted is cleared only when there was an engine to stop.
                        client.previewStarted = false;
                    }
                } finally {
                    AgoraApiClient.engineLock.unlock();
                }
            }
        } else {
            // Outside a meeting, effects are switched off directly on the engine with default
            // options before stopping, bypassing the client's setters; the stored
            // enableBeautyEffect, beautyOptions and virtualBackground stay as they were, so the
            // next startPreview reapplies them.
            AgoraApiClient.getInstance().getOrCreateEngine().setBeautyEffectOptions(false, new BeautyOptions());
            AgoraApiClient.getInstance().getOrCreateEngine().enableVirtualBackground(false, new VirtualBackgroundSource(), new SegmentationProperty());
            AgoraApiClient client = AgoraApiClient.getInstance();
            AgoraApiClient.engineLock.lock();
            try {
                RtcEngine engine = client.rtcEngine;
                if (engine != null) {
                    engine.stopPreview();
                    client.previewStarted = false;
                }
            } finally {
                AgoraApiClient.engineLock.unlock();
            }
        }
    }

    @Override
    public int switchCamera() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "switchCamera", "");
        // Same -7 gate as startPreview before delegating to the client.
        int state = PermissionChecker.checkPermission(AMLocalData.getInstance().getContext(), Manifest.permission.CAMERA);
        if (state == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return state;
        }
        return AgoraApiClient.getInstance().switchCamera();
    }

    @Override
    public int enableVirtualBackground(boolean enable) {
        // Returns -14 without touching stored state on devices the client does not rate
        // high-performance; otherwise the client's stored source is reused.
        if (!AgoraApiClient.getInstance().isHighPerformanceDevice()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_LOW_CONFIGURATION;
        }
        return AgoraApiClient.getInstance().setVirtualBackground(enable, AgoraApiClient.getInstance().virtualBackground);
    }

    @Override
    public boolean enableVirtualBackground() {
        // This overload only reports the client's stored flag.
        return AgoraApiClient.getInstance().virtualBackgroundEnabled;
    }

    @Override
    public int enableVirtualBackground(boolean enable, VirtualBackgroundSource source) {
        if (!AgoraApiClient.getInstance().isHighPerformanceDevice()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_LOW_CONFIGURATION;
        }
        return AgoraApiClient.getInstance().setVirtualBackground(enable, source);
    }

    @Override
    public VirtualBackgroundSource getVirtualBackgroundSource() {
        return AgoraApiClient.getInstance().virtualBackground;
    }

    @Override
    public int enableBeautyEffect(boolean enable) {
        // Same -14 gate; reuses the client's stored beautyOptions.
        if (!AgoraApiClient.getInstance().isHighPerformanceDevice()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_LOW_CONFIGURATION;
        }
        return AgoraApiClient.getInstance().setBeautyEffect(enable, AgoraApiClient.getInstance().beautyOptions);
    }

    @Override
    public boolean enableBeautyEffect() {
        return AgoraApiClient.getInstance().beautyEnabled;
    }

    @Override
    public int setBeautyEffectOptions(boolean enable, BeautyOptions options) {
        if (!AgoraApiClient.getInstance().isHighPerformanceDevice()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_LOW_CONFIGURATION;
        }
        return AgoraApiClient.getInstance().setBeautyEffect(enable, options);
    }

    @Override
    public BeautyOptions getBeautyEffectOptions() {
        return AgoraApiClient.getInstance().beautyOptions;
    }

    @Override
    public int setAudioApmDump(boolean enable) {
        // -1 means no engine could be obtained; 0 means both parameters were sent, whatever the
        // engine returned for them.
        int result = -1;
        AgoraApiClient client = AgoraApiClient.getInstance();
        AgoraApiClient.engineLock.lock();
        try {
            if (client.rtcEngine == null) {
                try {
                    client.initEngine(AMLocalData.getInstance().getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                // Both flags come from the same boolean: enable=true sends
                // {"rtc.debug.enable":true} and then {"che.audio.apm_dump":true}; their return
                // codes are ignored.
                engine.setParameters("{\"rtc.debug.enable\":" + (enable ? "true" : "false") + "}");
                client.rtcEngine.setParameters("{\"che.audio.apm_dump\":" + (enable ? "true" : "false") + "}");
                result = 0;
            }
        } finally {
            AgoraApiClient.engineLock.unlock();
        }
        return result;
    }
}
