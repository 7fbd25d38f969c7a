package com.evdedex.meeting.agroameetinglibrary;

/**
 * 首选项，提供一些会议中快捷设置
 */
public interface IMeetingSettingsHelper {
    /***
     * @return 加入会议的时候 是否开启microphone
     */
    boolean isOpenMicrophoneWhenJoinMeeting();

    /***
     *
     * 设置加入会议的时候 开启microphone
     */
    void setOpenMicrophoneWhenJoinMeeting(boolean value);

    /***
     *
     * @return 加入会议的时候 是否开启camera
     */
    boolean isOpenCameraWhenJoinMeeting();

    /***
     *
     * 设置加入会议的时候 开启camera
     */
    void setOpenCameraWhenJoinMeeting(boolean value);

    /***
     *
     * @return 加入会议的时候 是否开启speaker
     */
    boolean isOpenSpeakerWhenJoinMeeting();

    /***
     * 设置加入会议的时候 开启speaker
     */
    void setOpenSpeakerWhenJoinMeeting(boolean value);
}
