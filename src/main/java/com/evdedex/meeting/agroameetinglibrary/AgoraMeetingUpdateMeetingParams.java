/*
 * The meeting to change and its new settings; Gson turns its fields into the body of
 * /meeting/update.
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * 修改会议所需要的参数
 */
public class AgoraMeetingUpdateMeetingParams extends AgoraMeetingCreateMeetingParams {
    /**
     * 会议id
     */
    private String meetingId;

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }
}
