/*
 * Holds what a deferred join needs: the service, its params and the listener. MeetingServiceImpl
 * stores one in AMWSApiClient.pendingJoin while the socket is closed, and TimeoutCallback reads
 * service and listener from it to report a timeout.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IMeetingService;

public final class JoinMeetingContext {
    public final IMeetingService.IMeetingServiceListener listener;
    public final AgoraMeetingJoinMeetingParams params;
    public final MeetingServiceImpl service;

    public JoinMeetingContext(MeetingServiceImpl service, AgoraMeetingJoinMeetingParams params, IMeetingService.IMeetingServiceListener listener) {
        this.service = service;
        this.params = params;
        this.listener = listener;
    }
}
