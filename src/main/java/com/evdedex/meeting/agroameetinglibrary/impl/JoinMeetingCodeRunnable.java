/*
 * Runnable that, when run, forwards its stored code and message, together with the parent's
 * listener, to joinMeetingCallback on the parent's service; the thread is whichever one runs it.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

public final class JoinMeetingCodeRunnable implements Runnable {
    public final int code;
    public final String message;
    public final MeetingServiceImpl.JoinMeetingCallback parent;

    public JoinMeetingCodeRunnable(MeetingServiceImpl.JoinMeetingCallback parent, int code, String message) {
        this.parent = parent;
        this.code = code;
        this.message = message;
    }

    public final void run() {
        this.parent.service.joinMeetingCallback(this.parent.listener, this.code, this.message);
    }
}
