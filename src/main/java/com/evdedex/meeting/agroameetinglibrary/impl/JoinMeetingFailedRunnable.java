/*
 * Posted when a join fails. Does the same forwarding as JoinMeetingCodeRunnable: when run, the code
 * and message captured at construction reach joinMeetingCallback on the parent's service along with
 * the parent's listener.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

public final class JoinMeetingFailedRunnable implements Runnable {
    public final int code;
    public final String message;
    public final MeetingServiceImpl.JoinMeetingCallback parent;

    public JoinMeetingFailedRunnable(MeetingServiceImpl.JoinMeetingCallback parent, int code, String message) {
        this.parent = parent;
        this.code = code;
        this.message = message;
    }

    public final void run() {
        this.parent.service.joinMeetingCallback(this.parent.listener, this.code, this.message);
    }
}
