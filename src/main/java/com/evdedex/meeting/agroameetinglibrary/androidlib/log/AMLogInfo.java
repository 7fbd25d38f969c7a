/*
 * Carries the fields of one log line. toString joins them into the space-separated text that
 * AMLogManager writes to file and passes to its listener, in this order: time, [pusher], level,
 * deviceId, appId, userId, meetingId, content.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.log;

//日志存储的字段信息
public class AMLogInfo {

    private String dataTime;
    private String pusher;
    private String errorLevel;
    private String deviceId;
    private String appId;
    private String userId;
    private String meetingId;
    private String content;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public String getPusher() {
        return pusher;
    }

    public void setPusher(String pusher) {
        this.pusher = pusher;
    }

    public String getErrorLevel() {
        // Uses "-" for a missing value, as the appId, userId and meetingId getters do, so each log
        // line keeps the same number of space-separated columns.
        return errorLevel == null ? "-" : errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getUserId() {
        return userId == null ? "-" : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMeetingId() {
        return meetingId == null ? "-" : meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getAppId() {
        return appId == null ? "-" : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getContent() {
        // Returns "" when empty because content is the last column and needs no placeholder.
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return getDataTime() + " [" + getPusher() + "] " + getErrorLevel() + " " + getDeviceId() + " " + getAppId() + " " + getUserId() + " " + getMeetingId() + " " + getContent();
    }
}
