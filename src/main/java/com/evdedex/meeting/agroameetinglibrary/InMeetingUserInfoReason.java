/*
 * Records why each of a participant's nickname, avatar, camera and microphone last changed, using
 * one of the reason strings below.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class InMeetingUserInfoReason {
    /**
     * These values tell apart a change made by the user, by the system, or by a host targeting
     * this user or everyone, plus two microphone permission cases.
     */
    public static final String REASON_MYSELF = "myself";
    public static final String REASON_SYSTEM = "system";
    public static final String REASON_HOST_TO_ME = "host_to_me";
    public static final String REASON_HOST_TO_ALL = "host_to_all";
    public static final String REASON_ALLOW_MUTED = "allow_muted";
    public static final String REASON_MICROPHONE_ALLOW = "microphone_allow";
    private String nicknameReason;
    private String avatarReason;
    private String cameraReason;
    private String microphoneReason;

    /**
     * Unlike the other getters, this one returns null rather than an empty string when unset.
     */
    public String getAvatarReason() {
        return avatarReason;
    }

    public void setAvatarReason(String avatarReason) {
        this.avatarReason = avatarReason;
    }

    public String getNicknameReason() {
        return nicknameReason == null ? "" : nicknameReason;
    }

    public void setNicknameReason(String nicknameReason) {
        this.nicknameReason = nicknameReason;
    }

    public String getCameraReason() {
        return cameraReason == null ? "" : cameraReason;
    }

    public void setCameraReason(String cameraReason) {
        this.cameraReason = cameraReason;
    }

    public String getMicrophoneReason() {
        return microphoneReason == null ? "" : microphoneReason;
    }

    public void setMicrophoneReason(String microphoneReason) {
        this.microphoneReason = microphoneReason;
    }
}
