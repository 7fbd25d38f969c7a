/*
 * Does the same forwarding as JoinMeetingCodeRunnable: when run, the code and message captured at
 * construction reach joinMeetingCallback on the parent's val$c along with val$b.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

public final class JoinMeetingCodeAltRunnable implements Runnable {
    public final int code;
    public final String message;
    public final MeetingServiceImpl$JoinMeetingCallback parent;

    public JoinMeetingCodeAltRunnable(MeetingServiceImpl$JoinMeetingCallback parent, int code, String message) {
        this.parent = parent;
        this.code = code;
        this.message = message;
    }

    public final void run() {
        this.parent.val$c.joinMeetingCallback(this.parent.val$b, this.code, this.message);
    }
}
