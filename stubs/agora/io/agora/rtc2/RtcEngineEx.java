/*
 * Stand-in for the Agora RTC engine's RtcEngineEx, written for this library's tests. It adds one
 * extra connection (the share stream) whose state is kept in the ex* fields.
 */
package io.agora.rtc2;

/**
 * Records one extra connection in the ex* fields; a second joinChannelEx returns -1 here, while
 * the Agora SDK lets several connections join at once.
 */
public abstract class RtcEngineEx extends RtcEngine {

    /** The connection joined through joinChannelEx, or null. */
    public RtcConnection exConnection;
    public int exUid;
    public ChannelMediaOptions exOptions;
    public IRtcEngineEventHandler exHandler;
    public boolean exRemoteAudioMuted;
    public boolean exRemoteVideoMuted;

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        if (exConnection != null || connection == null) {
            return -1;
        }
        int joined = connection.localUid != 0 ? connection.localUid : newUid();
        String channel = connection.channelId;
        exConnection = connection;
        exUid = joined;
        exOptions = options;
        exHandler = eventHandler;
        if (reportJoinSuccess) {
            boolean registered;
            synchronized (handlers) {
                registered = handlers.contains(eventHandler);
            }
            if (eventHandler != null && !registered) {
                eventHandler.onJoinChannelSuccess(channel, joined, 0);
            }
            fire(h -> h.onJoinChannelSuccess(channel, joined, 0));
        }
        return 0;
    }

    /**
     * Ignores the connection it is given, as the update and mute methods below do, and clears the
     * single stored connection.
     */
    public int leaveChannelEx(RtcConnection connection, LeaveChannelOptions options) {
        exConnection = null;
        exUid = 0;
        exOptions = null;
        exHandler = null;
        exRemoteAudioMuted = false;
        exRemoteVideoMuted = false;
        return 0;
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        exOptions = options;
        return 0;
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        exRemoteAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) {
        exRemoteVideoMuted = muted;
        return 0;
    }
}
