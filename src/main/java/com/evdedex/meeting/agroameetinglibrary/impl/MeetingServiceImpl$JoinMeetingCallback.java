/*
 * The type of the join callback that MeetingServiceImpl.reallyJoinMeeting builds: it keeps the
 * join listener (val$b) and the service (val$c) that the join result runnables report to.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;

public abstract class MeetingServiceImpl$JoinMeetingCallback implements AMWSApiClient.ResponseCallback {
    public final IMeetingService.IMeetingServiceListener val$b;
    public final MeetingServiceImpl val$c;

    public MeetingServiceImpl$JoinMeetingCallback(MeetingServiceImpl service, IMeetingService.IMeetingServiceListener listener) {
        this.val$c = service;
        this.val$b = listener;
    }
}
