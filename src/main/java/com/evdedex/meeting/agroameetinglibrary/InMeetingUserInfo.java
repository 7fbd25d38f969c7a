/*
 * Holds one participant's in-meeting state on top of the base user info. Role and request
 * questions are answered by comparing the user id against live state in the meeting socket client
 * and in local data. Stream questions are answered by looking up the RTC user id in the remote
 * stream manager. Getters substitute defaults for null fields, so type, reserved, microphone,
 * raise-hand and camera never come back null.
 */
package com.evdedex.meeting.agroameetinglibrary;

import stream.RemoteStreamManager;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;

public class InMeetingUserInfo extends AMMeetingUserInfo {
    private String type;
    private String reserved;
    private int agoraUserId;
    private int agoraShareUserId;
    /**
     * Device and hand states are strings that default to "off", and the getters also map a null
     * set later back to "off".
     */
    private String microphone = "off";
    private String raisehand = "off";
    private String camera = "off";
    private InMeetingUserInfoReason reason;

    public String getType() {
        return type == null ? "user" : type;
    }

    public String getReserved() {
        return reserved == null ? "" : reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public int getAgoraUserId() {
        return agoraUserId;
    }

    public void setAgoraUserId(int agoraUserId) {
        this.agoraUserId = agoraUserId;
    }

    public int getAgoraShareUserId() {
        return agoraShareUserId;
    }

    public void setAgoraShareUserId(int agoraShareUserId) {
        this.agoraShareUserId = agoraShareUserId;
    }

    public String getMicrophone() {
        return microphone == null ? "off" : microphone;
    }

    public void setMicrophone(String microphone) {
        this.microphone = microphone;
    }

    public String getRaisehand() {
        return raisehand == null ? "off" : raisehand;
    }

    public void setRaisehand(String raisehand) {
        this.raisehand = raisehand;
    }

    public String getCamera() {
        return camera == null ? "off" : camera;
    }

    public void setCamera(String camera) {
        this.camera = camera;
    }


    /**
     * Only acting host and co-hosts count as host, so the original host qualifies only if also one
     * of those.
     */
    public boolean isHost() {
        return isActingHost() || isCoHost();
    }

    /**
     * True while the user's id sits in the socket client's pending camera request list; the
     * microphone variant below checks the microphone request list instead.
     */
    public boolean isApplyOpenCamera() {
        return AMWSApiClient.getInstance().getRequestList("camera_request").contains(getUserid());
    }

    public boolean isApplyOpenMicrophone() {
        return AMWSApiClient.getInstance().getRequestList("microphone_request").contains(getUserid());
    }

    public boolean isActingHost() {
        return getUserid().equalsIgnoreCase(AMWSApiClient.getInstance().getActingHostId());
    }

    public boolean isCoHost() {
        return AMWSApiClient.getInstance().getCoHostIds().contains(getUserid());
    }

    public boolean isOriginHost() {
        return getUserid().equalsIgnoreCase(AMWSApiClient.getInstance().getOriginHostId());
    }

    public boolean isMyself() {
        return getUserid().equalsIgnoreCase(AMLocalData.getInstance().getUserId());
    }

    /**
     * Creates an empty reason object on first access, so callers can set reasons on it without a
     * null check.
     */
    public InMeetingUserInfoReason getReason() {
        if (reason == null) {
            reason = new InMeetingUserInfoReason();
        }
        return reason;
    }

    public void setReason(InMeetingUserInfoReason reason) {
        this.reason = reason;
    }

    /**
     * These three read the stream record keyed by agoraUserId, so they reflect whatever the remote
     * stream manager holds for that id at call time.
     */
    public int getVideoSubscribeState() {
        return RemoteStreamManager.getInstance().getState(agoraUserId).videoSubscribeState;
    }

    public int getStreamType() {
        return RemoteStreamManager.getInstance().getState(agoraUserId).streamType;
    }

    public boolean isInRtcChannel() {
        return RemoteStreamManager.getInstance().getState(agoraUserId).inRtcChannel;
    }
}
