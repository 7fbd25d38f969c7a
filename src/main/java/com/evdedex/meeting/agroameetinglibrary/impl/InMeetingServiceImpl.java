/*
 * The in-meeting service: owns the one instance of each in-meeting controller and works on
 * AMWSApiClient's store and control messages.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.view.View;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.google.gson.JsonObject;

import java.util.List;

public class InMeetingServiceImpl implements IInMeetingService {
    public final InMeetingAudioControllerImpl audioController = new InMeetingAudioControllerImpl();
    public final InMeetingVideoControllerImpl videoController = new InMeetingVideoControllerImpl();
    public final InMeetingOTDataControllerImpl otDataController = new InMeetingOTDataControllerImpl();
    public final InMeetingShareControllerImpl shareController = new InMeetingShareControllerImpl();
    public final InMeetingChatControllerImpl chatController = new InMeetingChatControllerImpl();
    public final InMeetingRecordingControllerImpl recordingController = new InMeetingRecordingControllerImpl();

    /**
     * A control message that the server relayed from another member.
     */
    public void onControlMessage(JsonObject data) {
    }

    /**
     * A change of the store, local or remote.
     */
    public void onDataUpdated(JsonObject data, JsonObject old) {
    }

    /**
     * The server's init answer: the whole store of the meeting.
     */
    public void onInitialized(JsonObject data) {
    }

    @Override
    public void addListener(IInMeetingServiceListener listener) {
    }

    @Override
    public void removeListener(IInMeetingServiceListener listener) {
    }

    @Override
    public IInMeetingAudioController getInMeetingAudioController() {
        return audioController;
    }

    @Override
    public IInMeetingVideoController getInMeetingVideoController() {
        return videoController;
    }

    @Override
    public IInMeetingOTDataController getInMeetingOTDataController() {
        return otDataController;
    }

    @Override
    public IInMeetingShareController getInMeetingShareController() {
        return shareController;
    }

    @Override
    public IInMeetingChatController getInMeetingChatController() {
        return chatController;
    }

    @Override
    public IInMeetingRecordingController getInMeetingRecordingController() {
        return recordingController;
    }

    @Override
    public boolean prepareRtcVideo(View videoCanvas, String userId) {
        return false;
    }

    @Override
    public boolean prepareRtcVideo(View videoCanvas, String userId, int renderMode, int uid) {
        return false;
    }

    @Override
    public void removeRtcVideo(View videoCanvas, String userId) {
    }

    @Override
    public void removeRtcVideoByAgoraId(int agoraId) {
    }

    @Override
    public void connect() {
    }

    @Override
    public int muteAll() {
        return 0;
    }

    @Override
    public int unMuteAll() {
        return 0;
    }

    @Override
    public InMeetingUserInfo getUserInfoById(String userId) {
        return null;
    }

    @Override
    public InMeetingUserInfo getUserInfoByAgoraUserId(long agoraUserId) {
        return null;
    }

    @Override
    public long getInMeetingUserCount() {
        return 0;
    }

    @Override
    public List<String> getInMeetingUserList() {
        return null;
    }

    @Override
    public int forceLeaveUser(String userId, boolean kick) {
        return 0;
    }

    @Override
    public String getCurrentMeetingID() {
        return null;
    }

    @Override
    public String getCurrentChannelID() {
        return null;
    }

    @Override
    public String getMyUserID() {
        return null;
    }

    @Override
    public boolean allowChangeName() {
        return false;
    }

    @Override
    public int setAllowChangeName(boolean change) {
        return 0;
    }

    @Override
    public boolean isLockMeeting() {
        return false;
    }

    @Override
    public int setLockMeeting(boolean isLock) {
        return 0;
    }

    @Override
    public boolean allowRaiseHand() {
        return false;
    }

    @Override
    public int setAllowRaiseHand(boolean muteAll) {
        return 0;
    }

    @Override
    public boolean allowCamera() {
        return false;
    }

    @Override
    public boolean isMuteAttendeesUponEntry() {
        return false;
    }

    @Override
    public int setMuteAttendeesUponEntry(boolean isMute) {
        return 0;
    }

    @Override
    public int setAllowCamera(boolean camera) {
        return 0;
    }

    @Override
    public boolean allowMicrophone() {
        return false;
    }

    @Override
    public int setAllowMicrophone(boolean microphone) {
        return 0;
    }

    @Override
    public String getMeetingTitle() {
        return null;
    }

    @Override
    public List<String> getInMeetingCoHostList() {
        return null;
    }

    @Override
    public void applyOpenCamera() {
    }

    @Override
    public void applyOpenMicrophone() {
    }

    @Override
    public void recallOpenCamera() {
    }

    @Override
    public void recallOpenMicrophone() {
    }

    @Override
    public boolean isApplyOpenCamera() {
        return false;
    }

    @Override
    public boolean isApplyOpenMicrophone() {
        return false;
    }

    @Override
    public List<String> getApplyOpenMicrophoneList() {
        return null;
    }

    @Override
    public List<String> getApplyOpenCameraList() {
        return null;
    }

    @Override
    public int agreeApplyOpenCamera(String userId) {
        return 0;
    }

    @Override
    public int agreeApplyOpenMicrophone(String userId) {
        return 0;
    }

    @Override
    public int refuseApplyOpenMicrophone(String userId) {
        return 0;
    }

    @Override
    public int refuseApplyOpenCamera(String userId) {
        return 0;
    }

    @Override
    public InMeetingUserInfo getCurrentUserInfo() {
        return null;
    }

    @Override
    public int raiseHand(boolean raiseHand) {
        return 0;
    }

    @Override
    public void changeReserved(String reserved) {
    }

    @Override
    public int changeNickName(String userName) {
        return 0;
    }

    @Override
    public int changeAvatar(String avatarUrl) {
        return 0;
    }

    @Override
    public int changeNickNameByHost(String host, String nickName) {
        return 0;
    }

    @Override
    public int offRaiseHandByHost(String host) {
        return 0;
    }

    @Override
    public int setOpenMicrophoneByHost(boolean enable, String host) {
        return 0;
    }

    @Override
    public int setOpenCameraByHost(boolean enable, String host) {
        return 0;
    }

    @Override
    public int setActingHostByHost(String host) {
        return 0;
    }

    @Override
    public int unActingHostByHost(String host) {
        return 0;
    }

    @Override
    public int setCoHostByHost(String host) {
        return 0;
    }

    @Override
    public int unCoHostByHost(String host) {
        return 0;
    }

    @Override
    public boolean isHost() {
        return false;
    }

    @Override
    public boolean isActingHost() {
        return false;
    }

    @Override
    public boolean isCoHost() {
        return false;
    }

    @Override
    public boolean isOriginHost() {
        return false;
    }

    @Override
    public void cleanMeeting() {
    }

    @Override
    public void leaveMeeting() {
    }

    @Override
    public boolean getValueFromMeetingExtattrInfoTag(String tag) {
        return false;
    }

    @Override
    public int setMeetingExtattrInfoValue(String tag, boolean isDecrypt) {
        return 0;
    }

    @Override
    public int endMeeting() {
        return 0;
    }
}
