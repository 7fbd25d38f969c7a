/*
 * Runnable that calls joinMeetingCallback on the parent's service with the parent's listener, the
 * fixed code 20007 and a fixed message.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public final class JoinMeetingEndedRunnable implements Runnable {
    public final MeetingServiceImpl.JoinMeetingCallback parent;

    public JoinMeetingEndedRunnable(MeetingServiceImpl.JoinMeetingCallback parent) {
        this.parent = parent;
    }

    public final void run() {
        this.parent.service.joinMeetingCallback(this.parent.listener, AgoraMeetingError.AGORA_MEETING_ERROR_MEETING_FINISHED, "会议已结束");
    }
}
