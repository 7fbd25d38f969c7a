/*
 * Exercises the in-meeting service end to end against the test server. Before each test alice logs
 * in, creates a meeting, joins with camera and microphone and connects. Bob then joins the same
 * channel as a raw socket member, through which the tests send host messages and await what
 * alice's library sends. One recording proxy turns every service and audio listener call into a
 * "name[args]" string in events, and await polls that list. Fields of the test RtcEngine, such as
 * localAudioMuted, localVideoEnabled and remoteViews, show what the library asked of the RTC
 * layer. Several tests move alice into carol's meeting, where she is a plain member, to check
 * refusals.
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
import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;
import com.evdedex.meeting.agroameetinglibrary.RawMember;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;

/**
 * Alice is the library's member and the meeting's creator; bob is a raw socket member.
 */
public class InMeetingServiceTest extends MeetingTestBase {
    /**
     * Every listener event, as "name[args]".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private IInMeetingService service;
    private RtcEngine engine;
    private String channel;
    /**
     * Set in setup, after alice has connected; tests use it both to send as a host and to await
     * alice's messages.
     */
    private RawMember bob;

    /**
     * The order matters. Permissions are granted before entering so the join can open camera and
     * microphone. Listeners are added before the meeting is created so the join and connect events
     * are recorded. Bob joins only after alice is connected, and setup waits until she sees him.
     */
    @Before
    public void meetAliceAndBob() {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        initAndLogin("alice");
        service = engine().getInMeetingService();
        engine = AgoraApiClient.getInstance().rtcEngine;
        // A single proxy implements both listener interfaces, so service events and audio route
        // events land in the same list in call order.
        Object listener = recorder(events, IInMeetingServiceListener.class, IInMeetingAudioController.InMeetingAudioListener.class);
        service.addListener((IInMeetingServiceListener) listener);
        service.getInMeetingAudioController().addListener((IInMeetingAudioController.InMeetingAudioListener) listener);
        // Passing null creates the meeting with its defaults; the roster test expects its title to
        // be "Weekly".
        channel = createMeeting(null);
        enter(true, true);
        bob = new RawMember(server.webSocketUrl(), "bob");
        bob.join(channel);
        await("onMeetingUserJoin[bob]");
    }

    /**
     * Clears events first so that an await after this join cannot be satisfied by an event from an
     * earlier one. Returns the code from joinMeeting, which the tests expect to be 0 on success.
     */
    private int join(boolean camera, boolean microphone) {
        events.clear();
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = channel;
        params.nickname = "Alice";
        params.camera = camera;
        params.microphone = microphone;
        params.speaker = true;
        return joinMeeting(params);
    }

    /**
     * Joins, waits for the store, then connects.
     */
    private void enter(boolean camera, boolean microphone) {
        // Connecting is only attempted after the self-join event, so the member data is in place
        // when connect runs.
        assertEquals(0, join(camera, microphone));
        await("onMeetingMySelfJoin[alice]");
        service.connect();
        await("onMeetingConnectSuccess");
    }

    /**
     * Alice leaves and enters carol's meeting as a plain member, where carol, a raw socket and its
     * host, has set the meeting_info permission key to false.
     */
    private RawMember enterCarolsMeetingWithout(String permission) throws Exception {
        // Alice leaves her own meeting first. Carol's meeting is created as hers, and carol joins
        // as host before alice enters with camera and microphone off.
        service.leaveMeeting();
        channel = createMeetingAs("carol");
        RawMember carol = new RawMember(server.webSocketUrl(), "carol");
        carol.join(channel);
        enter(false, false);
        // The permission value is put as a JSON false. The waitFor, which compares against the
        // string "false", makes sure alice's client has applied it before the caller tries
        // anything it governs.
        carol.put(AMWSApiClient.GROUP_MEETING_INFO, permission, new JsonPrimitive(false));
        waitFor(() -> "false".equals(AMWSApiClient.getInstance().getMeetingInfo(permission)));
        return carol;
    }

    private void await(String event) {
        waitFor(() -> events.contains(event));
    }

    /**
     * Waits for a meeting/control message at bob whose datakey matches. With a userid, its userid
     * must also match; with null, the message must carry no userid at all, as for muteAll. Returns
     * that message's data.
     */
    private JsonObject control(String datakey, String userid) {
        Predicate<JsonObject> test = data -> datakey.equals(data.get("datakey").getAsString())
                && (userid == null ? !data.has("userid") : userid.equals(data.get("userid").getAsString()));
        return bob.await("meeting/control", test);
    }

    /**
     * Bob, as a host would, puts a member's entry with one field changed.
     */
    private void putMember(String userid, String field, String value) {
        // Serialises alice's current view of the member with Gson so every other field goes back
        // unchanged and only the named field is overwritten.
        JsonObject entry = new Gson().toJsonTree(service.getUserInfoById(userid)).getAsJsonObject();
        entry.addProperty(field, value);
        bob.put(AMWSApiClient.GROUP_USER, userid, entry);
    }

    @Test
    public void rosterLookupsAndTheOtherMembersJoinAndLeave() {
        // Two members: alice, and bob from setup.
        assertEquals(2, service.getInMeetingUserCount());
        assertTrue(service.getInMeetingUserList().containsAll(List.of("alice", "bob")));
        // Bob's RTC uid, read from his user entry, must resolve back to the same member.
        int bobUid = service.getUserInfoById("bob").getAgoraUserId();
        assertEquals("Bob", service.getUserInfoByAgoraUserId(bobUid).getNickname());
        assertEquals("alice", service.getCurrentUserInfo().getUserid());
        assertEquals("alice", service.getMyUserID());
        assertEquals(bob.meetingId, service.getCurrentMeetingID());
        assertEquals(channel, service.getCurrentChannelID());
        assertEquals("Weekly", service.getMeetingTitle());
        // Alice created the meeting, so she is host, origin host and acting host at once, but not
        // co-host.
        assertTrue(service.isHost() && service.isOriginHost() && service.isActingHost() && !service.isCoHost());
        assertTrue(events.contains("onMeetingUserLoadData[bob]"));

        // Closing bob's socket must raise both the leave event and the data removal event, and
        // leave alice alone in the roster.
        bob.close();
        await("onMeetingOtherUserLeave[bob]");
        assertTrue(events.contains("onMeetingUserRemoveData[bob]"));
        assertEquals(List.of("alice"), service.getInMeetingUserList());
    }

    @Test
    public void permissionsSetByAHostReachEveryoneAndOthersAreRefused() throws Exception {
        // Defaults of a new meeting: everything allowed, not locked, no mute on entry.
        assertTrue(service.allowCamera() && service.allowMicrophone() && service.allowRaiseHand() && service.allowChangeName());
        assertFalse(service.isLockMeeting() || service.isMuteAttendeesUponEntry());
        assertEquals(0, service.setAllowCamera(false));
        assertEquals(0, service.setAllowMicrophone(false));
        assertEquals(0, service.setAllowRaiseHand(false));
        assertEquals(0, service.setAllowChangeName(false));
        assertEquals(0, service.setLockMeeting(true));
        assertEquals(0, service.setMuteAttendeesUponEntry(true));
        assertEquals(0, service.setMeetingExtattrInfoValue("record", true));
        for (String key : List.of("allowCamera", "allowMicrophone", "allowRaiseHand", "allowChangeName")) {
            // awaitChange returns the change as value@by, so each permission alice set arrives at
            // bob as false@alice.
            assertEquals("false@alice", bob.awaitChange("put", AMWSApiClient.GROUP_MEETING_INFO, key));
        }
        assertEquals("true@alice", bob.awaitChange("put", AMWSApiClient.GROUP_MEETING_INFO, "lock"));
        assertEquals("true@alice", bob.awaitChange("put", AMWSApiClient.GROUP_MEETING_INFO, "muteUponEntry"));
        assertEquals("true@alice", bob.awaitChange("put", "meeting_extattr", "record"));
        assertFalse(service.allowCamera() || service.allowMicrophone() || service.allowRaiseHand() || service.allowChangeName());
        // Alice's own reads reflect her writes only once the puts have gone through, which the
        // awaits above ensure.
        assertTrue(service.isLockMeeting() && service.isMuteAttendeesUponEntry() && service.getValueFromMeetingExtattrInfoTag("record"));
        // Waiting for the camera event covers the slowest of the callbacks; the rest are then
        // checked as already recorded.
        await("onMeetingPermissionCameraChange[alice]");
        assertTrue(events.containsAll(List.of("onMeetingPermissionMicrophoneChange[alice]", "onMeetingPermissionRaiseHandChange[alice]",
                "onMeetingPermissionNickNameChange[alice]", "onMeetingLockMeetingChange[alice]",
                "onMeetingPermissionMuteAttendeesUponEntryChange[alice]", "onMeetingExtattrPermissionChange[record, alice, true]")));
        // With the meeting now locked, a new member's join is answered with errcode 3026.
        assertEquals(3026, new RawMember(server.webSocketUrl(), "carol").join(channel).get("errcode").getAsInt());

        // in carol's meeting a change of hers reaches alice, who may set nothing there
        enterCarolsMeetingWithout("allowCamera");
        await("onMeetingPermissionCameraChange[carol]");
        // Every host-only setter, every action on another member and endMeeting are collected
        // here, and each must return -4 for alice as a plain member.
        int[] codes = {service.setAllowCamera(true), service.setAllowMicrophone(false), service.setAllowRaiseHand(false),
                service.setAllowChangeName(false), service.setLockMeeting(true), service.setMuteAttendeesUponEntry(true),
                service.setMeetingExtattrInfoValue("record", false), service.muteAll(), service.unMuteAll(),
                service.forceLeaveUser("carol", true), service.changeNickNameByHost("carol", "C"), service.offRaiseHandByHost("carol"),
                service.setOpenMicrophoneByHost(false, "carol"), service.setOpenCameraByHost(true, "carol"),
                service.setActingHostByHost("alice"), service.unActingHostByHost("carol"), service.setCoHostByHost("alice"),
                service.unCoHostByHost("carol"), service.agreeApplyOpenCamera("carol"), service.refuseApplyOpenMicrophone("carol"),
                service.endMeeting()};
        for (int code : codes) {
            assertEquals(-4, code);
        }
        // The refused setAllowCamera(true) above left carol's false in place.
        assertFalse(service.allowCamera());
    }

    @Test
    public void hostActionsReachTheirTarget() {
        // Each host call returns 0, and control blocks until bob receives the matching message.
        // Opening a member's microphone or camera is sent as an ask, while closing is sent as a
        // close.
        assertEquals(0, service.muteAll());
        control("muteAll", null);
        assertEquals(0, service.unMuteAll());
        control("unMuteAll", null);
        assertEquals(0, service.setOpenMicrophoneByHost(false, "bob"));
        control("closeMicrophone", "bob");
        assertEquals(0, service.setOpenMicrophoneByHost(true, "bob"));
        control("askOpenMicrophone", "bob");
        assertEquals(0, service.setOpenCameraByHost(false, "bob"));
        control("closeCamera", "bob");
        assertEquals(0, service.setOpenCameraByHost(true, "bob"));
        control("askOpenCamera", "bob");

        // A host rename is a put on bob's user entry carrying the new nickname and the reason
        // host_to_me, made by alice. The event lists the new name, the changer and the target.
        assertEquals(0, service.changeNickNameByHost("bob", "Bobby"));
        String change = bob.awaitChange("put", AMWSApiClient.GROUP_USER, "bob");
        assertTrue(change.contains("\"nickname\":\"Bobby\"") && change.contains("host_to_me") && change.endsWith("@alice"));
        await("onMeetingUserNickNameChange[Bobby, alice, bob]");
        // Bob puts his own raised hand the way a host would, and alice's service reports the
        // change.
        putMember("bob", "raisehand", "on");
        await("onMeetingUserRaiseHandChange[bob, on]");
        assertEquals(0, service.offRaiseHandByHost("bob"));
        assertTrue(bob.awaitChange("put", AMWSApiClient.GROUP_USER, "bob").contains("\"raisehand\":\"off\""));
        await("onMeetingUserRaiseHandChange[bob, off]");
        // Both calls return 4 for a member id not in the meeting.
        assertEquals(4, service.changeNickNameByHost("nobody", "x"));
        assertEquals(4, service.offRaiseHandByHost("nobody"));

        assertEquals(0, service.setCoHostByHost("bob"));
        // Becoming co-host is a put of true under bob's id in the co-host group; removal is a
        // delete, so its value part is empty.
        assertEquals("true@alice", bob.awaitChange("put", AMWSApiClient.GROUP_CO_HOST, "bob"));
        assertEquals(List.of("bob"), service.getInMeetingCoHostList());
        assertEquals(0, service.unCoHostByHost("bob"));
        assertEquals("@alice", bob.awaitChange("del", AMWSApiClient.GROUP_CO_HOST, "bob"));
        await("onMeetingRemoveCoHost[bob, alice]");
        assertTrue(events.contains("onMeetingAddCoHost[bob, alice]"));

        assertEquals(0, service.setActingHostByHost("bob"));
        // The acting host id is stored as a JSON string, hence the quotes around bob.
        assertEquals("\"bob\"@alice", bob.awaitChange("put", AMWSApiClient.GROUP_MEETING_INFO, "actingHostId"));
        await("onMeetingActingHostChange[bob, alice, set]");
        // the creator stays a host and takes the role back
        assertTrue(service.isHost() && !service.isActingHost());
        // Only after the role is taken back does the unset event arrive and alice become acting
        // host again.
        assertEquals(0, service.unActingHostByHost("bob"));
        await("onMeetingActingHostChange[bob, alice, unset]");
        assertTrue(service.isActingHost());
    }

    @Test
    public void hostActionsAreCarriedOutByTheLibraryMember() {
        // Bob sends host control messages, and alice's library must act on them locally without
        // any call from the test.
        IInMeetingAudioController audio = service.getInMeetingAudioController();
        IInMeetingVideoController video = service.getInMeetingVideoController();
        bob.control("meeting_control", "muteAll", null, null, null);
        await("onMeetingMuteAll");
        assertFalse(audio.isOpenMicrophone());
        // Mute-all both mutes local audio in the engine and records host_to_all as the reason.
        // Alice then announces her microphone as off over ot/data, which bob must see.
        assertTrue(engine.localAudioMuted);
        assertEquals("host_to_all", service.getCurrentUserInfo().getReason().getMicrophoneReason());
        await("onMeetingUserMicrophoneChange[off, alice, alice]");
        bob.await("ot/data", data -> data.toString().contains("\"microphone\":\"off\""));
        bob.control("meeting_control", "unMuteAll", null, null, null);
        await("onMeetingUnMuteAll");

        // The microphone is reopened first so that the close sent next has something to close, and
        // the reason turns to host_to_me.
        assertEquals(0, audio.openMicrophone(true));
        bob.control("meeting_control", "closeMicrophone", "alice", null, null);
        waitFor(() -> !audio.isOpenMicrophone());
        assertEquals("host_to_me", service.getCurrentUserInfo().getReason().getMicrophoneReason());
        bob.control("meeting_control", "closeCamera", "alice", null, null);
        waitFor(() -> !video.isOpenCamera());
        // Closing the camera by host disables local video in the engine, not just the flag in the
        // controller.
        assertFalse(engine.localVideoEnabled);
        assertEquals("host_to_me", service.getCurrentUserInfo().getReason().getCameraReason());
        // The asks open nothing here; they only need to produce the two onAsk callbacks.
        bob.control("meeting_control", "askOpenMicrophone", "alice", null, null);
        bob.control("meeting_control", "askOpenCamera", "alice", null, null);
        await("onAskOpenMicrophone");
        await("onAskOpenCamera");
    }

    @Test
    public void cameraAndMicrophoneRequestsAgreedAndRefused() {
        // Bob files his own requests by putting true under his id in camera_request and
        // microphone_request.
        bob.put("camera_request", "bob", new JsonPrimitive(true));
        bob.put("microphone_request", "bob", new JsonPrimitive(true));
        await("onMeetingAddCameraRequest[bob]");
        await("onMeetingAddMicrophoneRequest[bob]");
        assertEquals(List.of("bob"), service.getApplyOpenCameraList());
        assertEquals(List.of("bob"), service.getApplyOpenMicrophoneList());
        // Agreeing deletes bob's request entry as alice and sends bob an applyResult control with
        // value agree. Refusing does the same for the microphone, with key microphone and value
        // refuse.
        assertEquals(0, service.agreeApplyOpenCamera("bob"));
        assertEquals("@alice", bob.awaitChange("del", "camera_request", "bob"));
        assertEquals("agree", control("applyResult", "bob").get("value").getAsString());
        assertEquals(0, service.refuseApplyOpenMicrophone("bob"));
        assertEquals("@alice", bob.awaitChange("del", "microphone_request", "bob"));
        JsonObject result = control("applyResult", "bob");
        assertEquals("microphone refuse", result.get("key").getAsString() + " " + result.get("value").getAsString());
        await("onMeetingDeleteCameraRequest[bob]");
        await("onMeetingDeleteMicrophoneRequest[bob]");

        // Alice's own application is a put of true under her id; bob answers as host with an
        // applyResult control.
        service.applyOpenCamera();
        assertTrue(service.isApplyOpenCamera());
        assertEquals("true@alice", bob.awaitChange("put", "camera_request", "alice"));
        bob.control("meeting_control", "applyResult", "alice", "camera", "agree");
        await("onApplyOpenCameraResult[agree]");
        // Applying and recalling at once leaves no request, ending in a delete of alice's entry.
        // The refuse result bob sends afterwards still reaches the listener.
        service.applyOpenMicrophone();
        service.recallOpenMicrophone();
        assertFalse(service.isApplyOpenMicrophone());
        assertEquals("@alice", bob.awaitChange("del", "microphone_request", "alice"));
        bob.control("meeting_control", "applyResult", "alice", "microphone", "refuse");
        await("onApplyOpenMicrophoneResult[refuse]");
    }

    @Test
    public void ownChangesReachEveryoneAndNamesMayBeLocked() throws Exception {
        // Each own change is announced to the listeners with alice as both changer and target.
        assertEquals(0, service.raiseHand(true));
        assertEquals(0, service.changeNickName("Ally"));
        assertEquals(0, service.changeAvatar("a.png"));
        service.changeReserved("r1");
        await("onMeetingUserRaiseHandChange[alice, on]");
        assertTrue(events.containsAll(List.of("onMeetingUserNickNameChange[Ally, alice, alice]",
                "onMeetingUserAvatarChange[a.png, alice, alice]", "onMeetingUserReservedChange[alice, r1]")));
        // Alice's rename reaches bob over ot/data.
        bob.await("ot/data", data -> data.toString().contains("\"nickname\":\"Ally\""));
        // A host-style put from bob renames alice, and the event names bob as the changer.
        putMember("alice", "nickname", "Al");
        await("onMeetingUserNickNameChange[Al, bob, alice]");

        // As host, alice may still rename herself after disallowing renames. Only in carol's
        // meeting, as a plain member, does a rename return -3, and her nickname stays "Alice" from
        // the rename just before.
        assertEquals(0, service.setAllowChangeName(false));
        assertEquals(0, service.changeNickName("Alice"));
        enterCarolsMeetingWithout("allowChangeName");
        assertEquals(-3, service.changeNickName("A"));
        assertEquals("Alice", service.getCurrentUserInfo().getNickname());
    }

    @Test
    public void audioControllerInAMeeting() throws Exception {
        IInMeetingAudioController audio = service.getInMeetingAudioController();
        assertTrue(audio.isOpenMicrophone() && !engine.localAudioMuted);
        // Toggling from open closes the microphone and mutes local audio, with the reason myself.
        assertEquals(0, audio.switchOpenMicrophone());
        assertTrue(!audio.isOpenMicrophone() && engine.localAudioMuted);
        await("onMeetingUserMicrophoneChange[off, alice, alice]");
        assertEquals("myself", service.getCurrentUserInfo().getReason().getMicrophoneReason());

        // Unmutes through the RTC client directly; the engine flag follows at once.
        assertEquals(0, AgoraApiClient.getInstance().setLocalAudioMuted(false));
        assertFalse(engine.localAudioMuted);

        events.clear();
        // a listener that adds another while the route is reported
        audio.addListener(routing -> audio.addListener(next -> { }));
        // The listener added above adds another from inside its own callback; notification must
        // still go through. The route reads 1 after changeToReceiver and 2 after changeToSpeaker,
        // and the speaker turns the engine's speakerphone on.
        audio.changeToReceiver();
        await("onAudioRouteChanged[1]");
        assertEquals(1, audio.getAudioOutputRouting());
        audio.changeToSpeaker();
        await("onAudioRouteChanged[2]");
        assertTrue(engine.speakerphone);
        // Level 2 enables AI noise suppression in the engine with mode 1.
        audio.setAiNsLevel(2);
        assertEquals(2, audio.getAiNsLevel());
        assertTrue(engine.ainsEnabled && engine.ainsMode == 1);
        // Profile and scenario numbers are passed to the engine unchanged.
        assertEquals(0, audio.setAudioProfile(3));
        assertEquals(0, audio.setAudioScenario(5));
        assertEquals(3, engine.audioProfile);
        assertEquals(5, engine.audioScenario);

        // Without the allowMicrophone permission, opening returns -3. With the Android permission
        // also denied and the second argument true, it returns -7, and the microphone stays
        // closed.
        enterCarolsMeetingWithout("allowMicrophone");
        assertEquals(-3, audio.openMicrophone(true));
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(-7, audio.openMicrophone(true, true));
        assertFalse(audio.isOpenMicrophone());
    }

    @Test
    public void videoControllerInAMeeting() throws Exception {
        IInMeetingVideoController video = service.getInMeetingVideoController();
        assertTrue(video.isOpenCamera() && engine.localVideoEnabled);
        // Toggling twice checks that the camera can be closed and reopened again, not only once.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, video.openCamera(false));
            assertFalse(engine.localVideoEnabled);
            assertEquals(0, video.openCamera(true));
            assertTrue(engine.localVideoEnabled);
        }
        // The front camera is the starting one, and switchCamera flips it.
        assertTrue(video.isFrontCamera());
        assertEquals(0, video.switchCamera());
        assertFalse(video.isFrontCamera());
        video.setVideoEncoderConfiguration(new VideoEncoderConfiguration.VideoDimensions(320, 240),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30);
        // The engine keeps the dimensions and frame rate as given.
        assertEquals("320x240 30", engine.encoderConfig.dimensions + " " + engine.encoderConfig.frameRate);

        int bobUid = service.getUserInfoById("bob").getAgoraUserId();
        // fire calls the registered RTC handlers as the engine would. Bob joining the RTC channel
        // and decoding video marks him as in the channel, and the subscribe change is forwarded
        // with his user id in place of his uid.
        engine.fire(h -> h.onUserJoined(bobUid, 0));
        engine.fire(h -> h.onVideoSubscribeStateChanged(channel, bobUid, 1, 3, 0));
        // 2: decoding
        engine.fire(h -> h.onRemoteVideoStateChanged(bobUid, 2, 0, 0));
        assertTrue(service.getUserInfoById("bob").isInRtcChannel());
        await("onVideoSubscribeStateChanged[bob, 1, 3]");
        // These remote stream controls take a user id and reach the engine by bob's RTC uid.
        video.muteRemoteVideoStream("bob", true);
        assertTrue(engine.mutedRemoteVideoUids.contains(bobUid));
        video.setRemoteVideoStreamType("bob", Constants.VIDEO_STREAM_LOW);
        assertEquals(Constants.VIDEO_STREAM_LOW, (int) engine.remoteStreamTypes.get(bobUid));

        enterCarolsMeetingWithout("allowCamera");
        assertEquals(-3, video.openCamera(true));
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(-7, video.openCamera(true, true));
        // Once alice has left, the call returns -12 even though the permission is still denied, so
        // the not-in-meeting check comes before the permission check.
        service.leaveMeeting();
        assertEquals(-12, video.openCamera(true, true));
    }

    @Test
    public void twoViewsOfOneMemberTheSecondRemovalClearsIt() {
        // The engine keeps a list of views per remote uid.
        int bobUid = service.getUserInfoById("bob").getAgoraUserId();
        View first = new View(application);
        View second = new View(application);
        assertTrue(service.prepareRtcVideo(first, "bob"));
        assertTrue(service.prepareRtcVideo(second, "bob", Constants.RENDER_MODE_FIT, 0));
        assertEquals(List.of(first, second), engine.remoteViews.get(bobUid));
        // Removing one view leaves the other bound; removing the last drops bob's uid from the map
        // entirely.
        service.removeRtcVideo(first, "bob");
        assertEquals(List.of(second), engine.remoteViews.get(bobUid));
        service.removeRtcVideo(second, "bob");
        assertNull(engine.remoteViews.get(bobUid));

        // Alice's own id binds to the local view list, and agora id 0 removes local views.
        assertTrue(service.prepareRtcVideo(first, "alice"));
        assertEquals(List.of(first), engine.localViews);
        service.removeRtcVideoByAgoraId(0);
        assertTrue(engine.localViews.isEmpty());
    }

    @Test
    public void forceLeaveLeaveAndEnd() {
        // Alice force-removes bob, then bob, as host, sends forceLeave for her.
        assertEquals(0, service.forceLeaveUser("bob", true));
        control("forceLeave", "bob");
        bob.control("meeting_control", "forceLeave", "alice", null, null);
        await("onMeetingForceLeave");
        // The server deletes alice's entry, and her service resets: empty meeting id, no members,
        // out of the RTC channel and the engine not ready. A host setter then returns 10.
        assertEquals("@server", bob.awaitChange("del", AMWSApiClient.GROUP_USER, "alice"));
        assertEquals("", service.getCurrentMeetingID());
        assertEquals(0, service.getInMeetingUserCount());
        assertFalse(engine.inChannel || AgoraApiClient.getInstance().engineReady);
        assertEquals(10, service.setAllowCamera(false));

        // Alice re-enters and ends the meeting. The server puts status finished, the engine leaves
        // the channel, and a new join returns 20007.
        enter(false, false);
        assertEquals(0, service.endMeeting());
        assertEquals("finished@server", bob.awaitChange("put", AMWSApiClient.GROUP_MEETING_INFO, "status"));
        await("onMeetingEnd");
        assertFalse(engine.inChannel);
        assertEquals(20007, join(false, false));
    }

    @Test
    public void aLostSocketIsReportedAndTheReconnectionReloads() {
        // The server closes alice's socket with close code 1001 and deletes her entry. The library
        // reports the loss, reconnects and reloads, putting her back, so the count returns to 2.
        server.drop("alice", 1001);
        await("onLostConnect");
        assertEquals("@server", bob.awaitChange("del", AMWSApiClient.GROUP_USER, "alice"));
        await("onReConnect");
        await("onReLoadData");
        bob.awaitChange("put", AMWSApiClient.GROUP_USER, "alice");
        assertEquals(2, service.getInMeetingUserCount());
    }

    @Test
    public void connectReportsMissingPermissionsATimeoutAndAFailure() {
        service.leaveMeeting();
        // With both permissions denied, entering with camera and microphone raises the
        // ask-permission callback and leaves both devices off.
        shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        enter(true, true);
        assertTrue(events.contains("onAskPermissionOpenMicrophoneAndCamera"));
        assertEquals("off off", service.getCurrentUserInfo().getMicrophone() + " " + service.getCurrentUserInfo().getCamera());

        service.leaveMeeting();
        // The test engine stops reporting a join. After the main looper idles for 10 seconds the
        // timeout event fires, and a second connect then reports failure with -1.
        RtcEngine.reportJoinSuccess = false;
        assertEquals(0, join(false, false));
        await("onMeetingMySelfJoin[alice]");
        service.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("onJoinChannelTimeout");
        service.connect();
        await("onMeetingConnectFailure[-1]");
    }
}
