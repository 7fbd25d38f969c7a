/*
 * Reads and writes per-user choices for turning the microphone, camera and speaker on when
 * joining. Each value lives in a SharedPreferences file named from the helper tag and the current
 * user id in AMLocalData, so every user has separate settings. Values are stored as the strings on
 * or off and read back ignoring case; a missing key counts as on. Writes use apply, so they are
 * queued rather than committed before the setter returns.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdedex.meeting.agroameetinglibrary.IMeetingSettingsHelper;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;

public class MeetingSettingsHelperImpl implements IMeetingSettingsHelper {

    // 当前类标识
    private static String MeetingSettingsHelperTag = "MeetingSettingsHelper";
    // 进入会议打开麦克风标识
    private static String OpenMicrophoneTag = "isOpenMicrophoneWhenJoinMeeting";
    // 进入会议打开摄像头标识
    private static String OpenCameraTag = "isOpenCameraWhenJoinMeeting";
    // 进入会议打开扬声器标识
    private static String OpenSpeakerTag = "isOpenSpeakerWhenJoinMeeting";

    @Override
    public boolean isOpenMicrophoneWhenJoinMeeting() {
        SharedPreferences preferences = AMLocalData.getInstance().getContext()
                .getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE);
        // Default on means a user who never chose gets the microphone enabled; any stored value
        // other than on, in any case, reads as off.
        String flag = preferences.getString(OpenMicrophoneTag, "on");
        return flag.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenMicrophoneWhenJoinMeeting(boolean value) {
        SharedPreferences.Editor editor = AMLocalData.getInstance().getContext()
                .getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
        // Stores text rather than a boolean, matching the string the getter reads.
        editor.putString(OpenMicrophoneTag, value ? "on" : "off").apply();
    }

    @Override
    public boolean isOpenCameraWhenJoinMeeting() {
        SharedPreferences preferences = AMLocalData.getInstance().getContext()
                .getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE);
        String flag = preferences.getString(OpenCameraTag, "on");
        return flag.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenCameraWhenJoinMeeting(boolean value) {
        SharedPreferences.Editor editor = AMLocalData.getInstance().getContext()
                .getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
        editor.putString(OpenCameraTag, value ? "on" : "off").apply();
    }

    @Override
    public boolean isOpenSpeakerWhenJoinMeeting() {
        // Same file and default as the microphone and camera getters.
        SharedPreferences preferences = AMLocalData.getInstance().getContext().getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE);
        String flag = preferences.getString(OpenSpeakerTag, "on");
        return flag.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenSpeakerWhenJoinMeeting(boolean value) {
        SharedPreferences.Editor editor = AMLocalData.getInstance().getContext()
                .getSharedPreferences(MeetingSettingsHelperTag + "-" + AMLocalData.getInstance().getUserId(), Context.MODE_PRIVATE).edit();
        editor.putString(OpenSpeakerTag, value ? "on" : "off").apply();
    }
}
