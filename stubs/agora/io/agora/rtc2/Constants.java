/*
 * Stand-in for the Agora RTC engine's Constants, written for this library's tests.
 */
package io.agora.rtc2;

public class Constants {

    public static final int AUDIO_PROFILE_DEFAULT = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;
    public static final int VIDEO_STREAM_HIGH = 0;
    public static final int VIDEO_STREAM_LOW = 1;

    /**
     * Holds only five source types; the SDK's enum has more, such as custom and media-player
     * sources.
     */
    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY,
        VIDEO_SOURCE_CAMERA_SECONDARY,
        VIDEO_SOURCE_SCREEN_PRIMARY,
        VIDEO_SOURCE_SCREEN_SECONDARY,
        VIDEO_SOURCE_REMOTE
    }

    public enum MediaSourceType {
        PRIMARY_CAMERA_SOURCE,
        SECONDARY_CAMERA_SOURCE,
        PRIMARY_SCREEN_SOURCE
    }

    public enum SimulcastStreamMode {
        AUTO_SIMULCAST_STREAM,
        DISABLE_SIMULCAST_STREAM,
        ENABLE_SIMULCAST_STREAM
    }
}
