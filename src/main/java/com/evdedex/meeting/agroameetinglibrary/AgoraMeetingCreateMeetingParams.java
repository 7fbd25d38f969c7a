/*
 * The meeting to create; Gson turns its fields into the body of /meeting/create.
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * 创建会议所需要的参数
 */
public class AgoraMeetingCreateMeetingParams {
    /**
     * 会议主题
     */
    private String title;
    /**
     * 会议口令
     */
    private String password;
    /**
     * 会议类型
     */
    private String type;
    /**
     * 开始时间（毫秒）
     */
    private long startTime;
    /**
     * 结束时间（毫秒），不能早于开始时间
     */
    private long endTime;
    /**
     * 是否预约会议
     */
    private boolean isScheduled;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives in the example.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * No check against startTime is made here.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * The field is named isScheduled, and Gson writes fields by name, so the body's key is
     * "isScheduled" while the accessor pair is isScheduled/setScheduled.
     */
    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }
}
