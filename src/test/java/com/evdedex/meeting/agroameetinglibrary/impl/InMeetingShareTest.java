/*
 * Exercises the share controller against the test server and the test RtcEngineEx. Alice creates,
 * joins and connects to a meeting, and bob joins as a raw socket member; the share uid in bob's
 * join reply identifies his share stream. Alice's screen share runs on a second RTC connection,
 * the engine's ex fields, joined as her share uid. The server's meeting_share group holds the
 * active share under "current", and a whiteboard share uses only that entry. Share listener calls
 * are recorded as "name[args]" strings and polled by await.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;
import com.evdedex.meeting.agroameetinglibrary.RawMember;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraShareApiClient;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.ScreenCaptureParameters;

/**
 * Alice is the library's member and the meeting's creator; bob is a raw socket member.
 */
public class InMeetingShareTest extends MeetingTestBase {
    /**
     * Every share listener event, as "name[args]".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private IInMeetingShareController share;
    private RtcEngineEx engine;
    private String channel;
    private RawMember bob;
    /**
     * Taken from bob's join reply; the raw frame test renders to this uid minus 1000 as bob's own
     * video.
     */
    private int bobShareUid;

    @Before
    public void meetAliceAndBob() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        initAndLogin("alice");
        IInMeetingService service = engine().getInMeetingService();
        share = service.getInMeetingShareController();
        share.addListener((IInMeetingShareController.InMeetingShareListener) recorder(events, IInMeetingShareController.InMeetingShareListener.class));
        channel = createMeeting(null);
        AgoraMeetingJoinMeetingParams join = new AgoraMeetingJoinMeetingParams();
        join.channelId = channel;
        join.nickname = "Alice";
        assertEquals(0, joinMeeting(join));
        // Alice counts as joined once her user info is present; connect is then called without
        // waiting for its result.
        waitFor(() -> service.getCurrentUserInfo() != null);
        service.connect();
        engine = (RtcEngineEx) AgoraApiClient.getInstance().rtcEngine;
        bob = new RawMember(server.webSocketUrl(), "bob");
        bobShareUid = bob.join(channel).getAsJsonObject("meetUserOpt").get("agoraShareUserId").getAsInt();
        // Waits until alice's client knows bob, so his shares can be resolved to his id.
        waitFor(() -> AMWSApiClient.getInstance().getUserInfo("bob") != null);
    }

    private int startScreen() {
        // Default capture and media options are enough for the test engine.
        return share.startShareScreenContent(application, new ScreenCaptureParameters(), new ChannelMediaOptions());
    }

    /**
     * Bob asks the server for a share of his, or for the end of the current one.
     */
    private void bobShare(String datakey, String type) {
        // Builds the control message in the shape the server takes: datakey join starts a share of
        // the given type and end ends it. The fixed shareid lets the end event be matched as
        // bob-share.
        JsonObject value = new JsonObject();
        value.addProperty("userid", "bob");
        value.addProperty("shareid", "bob-share");
        value.addProperty("type", type);
        JsonObject data = new JsonObject();
        data.addProperty("meetingId", bob.meetingId);
        data.addProperty("by", "bob");
        data.addProperty("group", "meeting_share");
        data.addProperty("datakey", datakey);
        data.add("datavalue", value);
        bob.send("meeting/control", data);
    }

    private void await(String event) {
        waitFor(() -> events.contains(event));
    }

    @Test
    public void screenShareSeenByBothSidesAndStopped() {
        assertEquals(0, startScreen());
        // Alice's share id is her channel and user id joined by a dash.
        String shareId = channel + "-alice";
        // the share connection joined the meeting's channel as alice's share uid, deaf to the others
        assertEquals(channel, engine.exConnection.channelId);
        assertEquals(AMWSApiClient.getInstance().getUserInfo("alice").getAgoraShareUserId(), engine.exUid);
        assertTrue(engine.exRemoteAudioMuted && engine.exRemoteVideoMuted && engine.screenCapturing);
        // The server records the share as current, with that id, and bob sees the put.
        assertTrue(bob.awaitChange("put", "meeting_share", "current").contains("\"shareid\":\"" + shareId + "\""));
        await("onShareScreenStartByMySelf");
        await("onShareScreenChange[on, alice]");
        assertTrue(share.isLocalSharing() && share.isShareMaster() && share.isShareScreen());

        // Stopping clears the sharing flag and the ex connection; the server then deletes current
        // as itself.
        assertEquals(0, share.stopShareScreen());
        assertFalse(AgoraShareApiClient.getInstance().isSharing);
        assertNull(engine.exConnection);
        assertEquals("@server", bob.awaitChange("del", "meeting_share", "current"));
        await("onShareScreenEnd[" + shareId + "]");
        assertFalse(share.isSharing());

        // bob shares: alice sees another's share
        bobShare("join", "screen");
        await("onShareScreenJoinByUser");
        assertTrue(share.isSharing() && share.isShareScreen());
        assertEquals("bob", share.shareScreenUserId());
        assertFalse(share.isLocalSharing() || share.isShareMaster());
        bobShare("end", "screen");
        await("onShareScreenEnd[bob-share]");
        await("onShareScreenChange[off, bob]");
        assertFalse(share.isSharing());
    }

    @Test
    public void refusesASecondShareAndAStopWithoutOne() {
        // With no share running, stopping returns -9.
        assertEquals(-9, share.stopShareScreen());
        // alice's capture runs, but her share connection's join is not reported yet
        RtcEngine.reportJoinSuccess = false;
        // Start still returns 0 while the join is pending, and a second start is refused with -8.
        assertEquals(0, startScreen());
        assertEquals(-8, startScreen());
        // With bob sharing, alice's whiteboard is refused with -8, and both stops return -9
        // because nothing of hers is shared.
        bobShare("join", "screen");
        await("onShareScreenJoinByUser");
        assertEquals(-8, share.startShareWhiteBoardContent(application));
        assertEquals(-9, share.stopShareScreen());
        assertEquals(-9, share.stopShareWhiteBoard());
        // the join comes late: the server refuses alice's share and her capture stops
        int shareUid = AMWSApiClient.getInstance().getUserInfo("alice").getAgoraShareUserId();
        // fire reports the ex connection's join success only now. Alice's share is refused with
        // failure -8, her capture stops, and bob remains the sharer.
        engine.fire(h -> h.onJoinChannelSuccess(channel, shareUid, 0));
        await("onShareScreenFailure[-8]");
        assertFalse(AgoraShareApiClient.getInstance().isSharing || engine.screenCapturing);
        assertEquals("bob", share.shareScreenUserId());
    }

    @Test
    public void failsWhenTheShareConnectionsJoinIsNeverReported() {
        RtcEngine.reportJoinSuccess = false;
        assertEquals(0, startScreen());
        // At 9 seconds no failure is reported yet; only after the tenth does failure 3016 arrive.
        // The sharing flag, capture and ex connection are then all cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(events.contains("onShareScreenFailure[3016]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("onShareScreenFailure[3016]");
        assertFalse(AgoraShareApiClient.getInstance().isSharing || engine.screenCapturing);
        assertNull(engine.exConnection);
        assertFalse(share.isSharing());
    }

    @Test
    public void whiteboardShareStartedAndStopped() {
        // A whiteboard share is a put with type whiteboard. It opens no ex connection and does not
        // count as local sharing.
        assertEquals(0, share.startShareWhiteBoardContent(application));
        assertTrue(bob.awaitChange("put", "meeting_share", "current").contains("\"type\":\"whiteboard\""));
        await("onShareScreenStartByMySelf");
        assertTrue(share.isShareWhiteBoard() && share.isShareMaster());
        assertFalse(share.isLocalSharing() || share.isShareScreen());
        assertNull(engine.exConnection);
        assertEquals(0, share.stopShareWhiteBoard());
        bob.awaitChange("del", "meeting_share", "current");
        // Ending the whiteboard reports the same channel-alice share id as a screen share.
        await("onShareScreenEnd[" + channel + "-alice]");
        assertFalse(share.isSharing() || share.isShareWhiteBoard());
    }

    @Test
    public void rawVideoFramesReachTheirListeners() {
        IInMeetingService service = engine().getInMeetingService();
        List<String> serviceEvents = new CopyOnWriteArrayList<>();
        service.addListener((IInMeetingServiceListener) recorder(serviceEvents, IInMeetingServiceListener.class));
        // Opening the camera registers the frame observer, and alice's own frames arrive as
        // onMySelfVideoFrame.
        assertEquals(0, service.getInMeetingVideoController().openCamera(true));
        waitFor(() -> serviceEvents.stream().anyMatch(event -> event.startsWith("onMySelfVideoFrame[")));

        bobShare("join", "screen");
        await("onShareScreenJoinByUser");
        VideoFrame bobFrame = new VideoFrame();
        VideoFrame shareFrame = new VideoFrame();
        // Three frames: to bob's camera uid, to his share uid, and to uid 4242, which belongs to
        // no member. The share frame goes to the share listener, bob's frame to the service as a
        // user frame, and the unknown one to neither, so exactly one user frame is seen.
        engine.renderFrame(bobShareUid - 1000, bobFrame);
        engine.renderFrame(bobShareUid, shareFrame);
        engine.renderFrame(4242, new VideoFrame());
        await("onVideoFrame[" + shareFrame + "]");
        waitFor(() -> serviceEvents.contains("onUserVideoFrame[" + bobFrame + ", bob]"));
        assertEquals(1, serviceEvents.stream().filter(event -> event.startsWith("onUserVideoFrame")).count());

        // Leaving the meeting unregisters the engine's frame observer.
        service.leaveMeeting();
        assertNull(engine.videoFrameObserver);
    }

    @Test
    public void otherMemberBindsTheShareToAViewAndRemovesIt() {
        View view = new View(application);
        // Before anyone shares, there is nothing to bind, so this returns false.
        assertFalse(share.prepareShareScreenVideo(view));
        bobShare("join", "screen");
        await("onShareScreenJoinByUser");
        // The view is bound to bob's share uid with the given 640 by 360 size.
        assertTrue(share.prepareShareScreenVideo(view, 640, 360));
        assertEquals(List.of(view), engine.remoteViews.get(bobShareUid));
        // RTC events reach the share listeners for bob's share uid only
        engine.fire(h -> h.onFirstRemoteVideoDecoded(bobShareUid, 1280, 720, 0));
        engine.fire(h -> h.onVideoSizeChanged(Constants.VideoSourceType.VIDEO_SOURCE_REMOTE, bobShareUid, 1920, 1080, 0));
        // A decode event for bob's camera uid is not forwarded, so the events list holds only the
        // share's events, in this exact order.
        engine.fire(h -> h.onFirstRemoteVideoDecoded(bobShareUid - 1000, 640, 480, 0));
        await("onShareChangeVideoSize[bob, 1920, 1080]");
        assertEquals(List.of("onShareScreenJoinByUser", "onShareScreenChange[on, bob]",
                "onShareFirstVideoDecoded[bob, 1280, 720]", "onShareChangeVideoSize[bob, 1920, 1080]"), events);
        // Removing the view drops bob's share uid from the engine's view map and leaves the view's
        // tag null.
        share.removeShareScreenVideo(view);
        assertNull(engine.remoteViews.get(bobShareUid));
        assertNull(view.getTag());
    }
}
