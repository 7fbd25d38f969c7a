/*
 * Stand-in for the Agora RTC engine's RtcEngine, written for this library's tests. It keeps the
 * state each call sets in public fields and reports events to its handlers on the calling thread.
 */
package io.agora.rtc2;

import android.view.View;

import io.agora.base.VideoFrame;
import io.agora.rtc2.proxy.LocalAccessPointConfiguration;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtc2.video.SegmentationProperty;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import io.agora.rtc2.video.VirtualBackgroundSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public abstract class RtcEngine {

    /** Test setting: what queryDeviceScore answers; the library counts above 70 as high-performance. */
    public static int deviceScore = 90;
    /** Test setting: while false, joinChannel and joinChannelEx join but never report onJoinChannelSuccess. */
    public static boolean reportJoinSuccess = true;

    private static int lastUid = 10000;

    public RtcEngineConfig config;
    /** The config's handler and every added one, each once, in the order they came. */
    public final Set<IRtcEngineEventHandler> handlers = new LinkedHashSet<>();

    public boolean inChannel;
    public String channelId;
    public int uid;
    public ChannelMediaOptions channelOptions;
    public boolean screenCapturing;
    public IVideoFrameObserver videoFrameObserver;
    public ScreenCaptureParameters screenCaptureParameters;

    public int logFileSize;
    public int logLevel;
    public int audioProfile;
    public int audioScenario;
    public int channelProfile;
    public Constants.SimulcastStreamMode simulcastMode;
    public SimulcastStreamConfig simulcastConfig;
    public int remoteDefaultVideoStreamType;
    /** Extensions enabled through enableExtension, as "provider/extension". */
    public final Set<String> extensions = new HashSet<>();
    public final List<String> parameters = new ArrayList<>();
    public LocalAccessPointConfiguration localAccessPoint;
    public VideoEncoderConfiguration encoderConfig;
    public boolean ainsEnabled;
    public int ainsMode;
    public int volumeIndicationInterval;

    public boolean videoEnabled;
    public boolean audioEnabled;
    public boolean localVideoEnabled;
    public boolean localAudioEnabled;
    public boolean localVideoMuted;
    public boolean localAudioMuted;
    public boolean previewing;
    public boolean frontCamera = true;
    public boolean speakerphone;
    public boolean beautyEnabled;
    public BeautyOptions beautyOptions;
    public boolean virtualBackgroundEnabled;
    public VirtualBackgroundSource virtualBackground;
    public int localRenderMode;
    public int localMirrorMode;

    /** Views bound by setupLocalVideo, and by setupRemoteVideo for each remote uid. */
    public final List<View> localViews = new ArrayList<>();
    public final Map<Integer, List<View>> remoteViews = new HashMap<>();
    public final Set<Integer> mutedRemoteVideoUids = new HashSet<>();
    public final Map<Integer, Integer> remoteStreamTypes = new HashMap<>();

    public static RtcEngine create(RtcEngineConfig config) {
        // Builds an engine without checking the config and without throwing; the SDK's create
        // declares Exception and fails on a missing context or app id.
        RtcEngine engine = new RtcEngineEx() {
        };
        engine.config = config;
        engine.addHandler(config.mEventHandler);
        return engine;
    }

    static synchronized int newUid() {
        return ++lastUid;
    }

    public void addHandler(IRtcEngineEventHandler handler) {
        synchronized (handlers) {
            if (handler != null) {
                handlers.add(handler);
            }
        }
    }

    /** Reports an event to every registered handler, on this thread; tests may call it too. */
    public void fire(Consumer<IRtcEngineEventHandler> event) {
        List<IRtcEngineEventHandler> copy;
        synchronized (handlers) {
            copy = new ArrayList<>(handlers);
        }
        for (IRtcEngineEventHandler handler : copy) {
            event.accept(handler);
        }
    }

    public int registerVideoFrameObserver(IVideoFrameObserver observer) {
        videoFrameObserver = observer;
        return 0;
    }

    /** Hands the observer a camera frame, as the engine does for each frame it captures. */
    private void captureFrame() {
        IVideoFrameObserver observer = videoFrameObserver;
        if (observer != null) {
            observer.onCaptureVideoFrame(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY.ordinal(), new VideoFrame());
        }
    }

    /** Hands the observer a frame rendered for a remote uid; there are no remote peers, so tests call it. */
    public void renderFrame(int uid, VideoFrame frame) {
        IVideoFrameObserver observer = videoFrameObserver;
        if (observer != null) {
            observer.onRenderVideoFrame(channelId, uid, frame);
        }
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        // Every refusal answers -1, where the SDK returns distinct negative error codes.
        if (inChannel || channelId == null || channelId.isEmpty()) {
            return -1;
        }
        int joined = uid != 0 ? uid : newUid();
        inChannel = true;
        this.channelId = channelId;
        this.uid = joined;
        channelOptions = options;
        if (reportJoinSuccess) {
            fire(h -> h.onJoinChannelSuccess(channelId, joined, 0));
        }
        return 0;
    }

    public int leaveChannel() {
        // Fires no event, unlike the SDK, which reports onLeaveChannel to its handlers.
        inChannel = false;
        channelId = null;
        uid = 0;
        return 0;
    }

    /** Keeps the options object as given; it does not merge with earlier ones. */
    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        channelOptions = options;
        return 0;
    }

    public int startScreenCapture(ScreenCaptureParameters parameters) {
        // Starts at once and reports state 1 straight away; the SDK first asks the user for
        // screen-capture consent.
        screenCapturing = true;
        screenCaptureParameters = parameters;
        fire(h -> h.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, 1, 0));
        return 0;
    }

    public int updateScreenCaptureParameters(ScreenCaptureParameters parameters) {
        screenCaptureParameters = parameters;
        return 0;
    }

    public int stopScreenCapture() {
        screenCapturing = false;
        fire(h -> h.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY, 0, 0));
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        int state = enabled ? 1 : 0;
        fire(h -> h.onLocalVideoStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, state, 0));
        if (enabled && (inChannel || previewing)) {
            captureFrame();
        }
        return 0;
    }

    public int startPreview() {
        previewing = true;
        // Reports a fixed 640 by 480 first frame at once, unlike the SDK, which reports it once a
        // camera frame is actually rendered.
        fire(h -> h.onFirstLocalVideoFrame(Constants.VideoSourceType.VIDEO_SOURCE_CAMERA_PRIMARY, 640, 480, 0));
        captureFrame();
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    /** Reports route 3 (speakerphone) when on and 1 (earpiece) when off. */
    public int setEnableSpeakerphone(boolean on) {
        speakerphone = on;
        fire(h -> h.onAudioRouteChanged(on ? 3 : 1));
        return 0;
    }

    public int queryDeviceScore() {
        return deviceScore;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        bind(localViews, canvas);
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        List<View> views = remoteViews.computeIfAbsent(canvas.uid, k -> new ArrayList<>());
        bind(views, canvas);
        if (views.isEmpty()) {
            remoteViews.remove(canvas.uid);
        }
        return 0;
    }

    private static void bind(List<View> views, VideoCanvas canvas) {
        if (canvas.setupMode == VideoCanvas.VIEW_SETUP_MODE_REMOVE) {
            views.remove(canvas.view);
            return;
        }
        if (canvas.setupMode != VideoCanvas.VIEW_SETUP_MODE_ADD || canvas.view == null) {
            views.clear();
        }
        if (canvas.view != null && !views.contains(canvas.view)) {
            views.add(canvas.view);
        }
    }

    public int setLocalRenderMode(int renderMode, int mirrorMode) {
        localRenderMode = renderMode;
        localMirrorMode = mirrorMode;
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        if (muted) {
            mutedRemoteVideoUids.add(uid);
        } else {
            mutedRemoteVideoUids.remove(uid);
        }
        return 0;
    }

    public int setRemoteVideoStreamType(int uid, int streamType) {
        remoteStreamTypes.put(uid, streamType);
        return 0;
    }

    public int setRemoteDefaultVideoStreamType(int streamType) {
        remoteDefaultVideoStreamType = streamType;
        return 0;
    }

    public int setDualStreamMode(Constants.SimulcastStreamMode mode, SimulcastStreamConfig config) {
        simulcastMode = mode;
        simulcastConfig = config;
        return 0;
    }

    public int enableExtension(String provider, String extension, boolean enable, Constants.MediaSourceType sourceType) {
        if (enable) {
            extensions.add(provider + "/" + extension);
        } else {
            extensions.remove(provider + "/" + extension);
        }
        return 0;
    }

    public int setParameters(String parameters) {
        // Stores each string as given without parsing or applying it, unlike the SDK, which reads
        // it as JSON settings.
        this.parameters.add(parameters);
        return 0;
    }

    public int setLocalAccessPoint(LocalAccessPointConfiguration config) {
        localAccessPoint = config;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfig = config;
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        beautyOptions = options;
        return 0;
    }

    public int enableVirtualBackground(boolean enabled, VirtualBackgroundSource source, SegmentationProperty property) {
        // Ignores the segmentation property.
        virtualBackgroundEnabled = enabled;
        virtualBackground = source;
        return 0;
    }

    public int setAINSMode(boolean enabled, int mode) {
        ainsEnabled = enabled;
        ainsMode = mode;
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        // Ignores smooth and reportVad and never fires onAudioVolumeIndication, unlike the SDK,
        // which reports speaker volumes at this interval.
        volumeIndicationInterval = interval;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int setAudioProfile(int profile) {
        audioProfile = profile;
        return 0;
    }

    public int setAudioScenario(int scenario) {
        audioScenario = scenario;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setLogFileSize(int fileSizeInKBytes) {
        logFileSize = fileSizeInKBytes;
        return 0;
    }

    public int setLogLevel(int level) {
        logLevel = level;
        return 0;
    }
}
