/*
 * The meeting's recording entry (meeting_info.recording) as the server writes it.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMRecordingInfo {
    private String recordingId;
    private String userid;
    private long startTime;

    public String getRecordingId() {
        return recordingId;
    }

    public String getUserid() {
        return userid;
    }

    public long getStartTime() {
        return startTime;
    }
}
