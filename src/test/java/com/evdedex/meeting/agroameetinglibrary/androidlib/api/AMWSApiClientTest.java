/*
 * Tests the meeting socket client through the engine against the stub server, with RawMember
 * sockets acting as other members. It covers keep-alive pings and reconnecting after the server
 * drops, join refusals and timeouts, shared data changes in both directions, chat delivery states
 * with delete and resend, and recording driven by the recording entry. Timed behaviour runs on
 * Robolectric's paused main looper: tick advances looper time by whole seconds, while waitFor lets
 * real network threads catch up. Several tests stop and restart the server on the same port to
 * break the socket.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingLoginParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;
import com.evdedex.meeting.agroameetinglibrary.RawMember;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class AMWSApiClientTest extends MeetingTestBase {
    /**
     * Only the socket-state listener fills this list. JUnit makes a new instance per test, so it
     * always starts empty.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * idleFor moves the looper clock forward and runs every delayed task that falls due. A
     * ten-second timeout therefore fires on tick(10) without ten seconds of real waiting.
     */
    private void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Always joins as nickname "Alice" with the microphone on, and returns the join's code, 0
     * meaning success.
     */
    private int join(String channelId, String password) {
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = channelId;
        params.password = password;
        params.nickname = "Alice";
        params.microphone = true;
        return joinMeeting(params);
    }

    /**
     * alice (the library) creates a meeting and joins it, then bob (a raw socket) joins it too.
     */
    private RawMember meetingWithBob() {
        initAndLogin("alice");
        String channelId = createMeeting(null);
        assertEquals(0, join(channelId, null));
        // Waits for both alice's user info and her meeting_user entry, so every caller starts from
        // a loaded store before bob arrives.
        waitFor(() -> AMWSApiClient.getInstance().getUserInfo("alice") != null
                && AMWSApiClient.getInstance().getGroupData("meeting_user").has("alice"));
        RawMember bob = new RawMember(server.webSocketUrl(), "bob");
        // RawMember.join already waits for bob's meeting/init. The wait that follows is for
        // alice's client to learn of bob.
        assertEquals(0, bob.join(channelId).get("errcode").getAsInt());
        waitFor(() -> AMWSApiClient.getInstance().getUserInfo("bob") != null);
        return bob;
    }

    private void listenToSocketState() {
        // Each state callback is mapped to a fixed string ("lost", "lost60", "connected"), and the
        // assertions check for those strings.
        AMWebWebSocketHelper.getInstance().setChangeListener(new AMWebWebSocketHelper.WebSocketStateListener() {
            public void onWebSocketLost() {
                events.add("lost");
            }

            public void onWebSocketLostTimeout60() {
                events.add("lost60");
            }

            public void onWebSocketConnectSuccess(boolean isReconnect60s) {
                events.add("connected");
            }
        });
    }

    @Test
    public void pingsKeepTheSocketAndALostServerIsReconnected() throws Exception {
        initAndLogin("alice");
        listenToSocketState();
        AMWebWebSocketHelper helper = AMWebWebSocketHelper.getInstance();
        // isSending is private, so it is read by reflection. The test treats isSending going back
        // to false after the first tick as the ping having been sent and answered.
        Field sending = AMWebWebSocketHelper.class.getDeclaredField("isSending");
        sending.setAccessible(true);
        tick(3);
        waitFor(() -> {
            try {
                return !sending.getBoolean(helper);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // the ping was answered, so 40 s without news is no loss
        helper.currentTimeStamp -= 40000;
        // events stays empty, which shows that the 40-second-old time stamp alone raises neither
        // "lost" nor "lost60".
        tick(3);
        assertTrue(events.isEmpty());

        // The port is saved so the restarted server listens where the library's stored WebSocket
        // URL still points.
        int port = server.getPort();
        server.stop();
        waitFor(() -> events.contains("lost"));
        assertFalse(AMWSApiClient.getInstance().webSocketManager.isOpen());
        server.start(port);
        // Ticking inside the condition drives the reconnect timers forward on every round, while
        // real time passes for the new connection to open.
        waitFor(() -> {
            tick(3);
            return events.contains("connected");
        });
        assertTrue(AMWSApiClient.getInstance().webSocketManager.isOpen());
    }

    @Test
    public void joinStoresTheMeetingAndRefusesASecondJoinWrongPasswordAndFinishedMeeting() throws Exception {
        initAndLogin("alice");
        String locked = createMeeting("secret");
        // The wrong password comes back as 3002, and no meeting id is stored.
        assertEquals(3002, join(locked, "wrong"));
        assertEquals("", AMLocalData.getInstance().getMeetingId());

        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = locked;
        params.password = "secret";
        params.microphone = true;
        List<Integer> codes = new ArrayList<>();
        // Both joins are issued back to back. The second is answered at once with -13 while the
        // first is still pending, so codes.get(0) is the refusal and the first join's 0 arrives
        // later as codes.get(1).
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        assertEquals(-13, (int) codes.get(0));
        waitFor(() -> codes.size() == 2);
        assertEquals(0, (int) codes.get(1));
        // A successful join stores the meeting id, the channel, both Agora tokens and the media
        // flags. The microphone is on from the params, and the camera stays off because it was
        // never set.
        AMLocalData data = AMLocalData.getInstance();
        assertTrue(data.getMeetingId().length() > 0);
        assertEquals(locked, data.getChannelId());
        assertTrue(data.getAgoraUserToken().length() > 0);
        assertTrue(data.getAgoraShareToken().length() > 0);
        assertTrue(data.isMicrophone());
        assertFalse(data.isCamera());

        // bob, a host of the meeting as its creator, ends it; alice's next join is told so
        RawMember bob = new RawMember(server.webSocketUrl(), "bob");
        String channelId = createMeetingAs("bob");
        bob.join(channelId);
        // The end control has no target, so it goes to all others. Awaiting bob's put of
        // meeting_info/status confirms the server has ended the meeting before alice tries to
        // join.
        bob.control("meeting_control", "end", null, null, null);
        bob.awaitChange("put", "meeting_info", "status");
        // The ended meeting answers 20007, and once again no meeting id is stored.
        assertEquals(20007, join(channelId, null));
        assertEquals("", AMLocalData.getInstance().getMeetingId());
    }

    @Test
    public void aJoinBeforeTheSocketOpensWaitsAndTimesOutWithoutIt() throws Exception {
        // Stopping the server before login means the socket cannot open. The join is therefore
        // held as pendingJoin rather than sent.
        int port = server.getPort();
        server.stop();
        engine().initialize(initParams());
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = "alice";
        login.ticket = "ticket-alice";
        engine().login(login);
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = "c1";
        List<Integer> codes = new ArrayList<>();
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        assertNotNull(AMWSApiClient.getInstance().pendingJoin);
        // Ten seconds of looper time end the wait. The code 10 is delivered during tick itself, so
        // no waitFor is needed before reading it.
        tick(10);
        assertEquals(10, (int) codes.get(0));

        server.start(port);
        // With the server back, the same held join is sent once the socket opens. Channel "c1" was
        // never created, and the server's 3001 reaches the callback with pendingJoin cleared.
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        waitFor(() -> {
            tick(1);
            return codes.size() == 2;
        });
        assertNull(AMWSApiClient.getInstance().pendingJoin);
        assertEquals(3001, (int) codes.get(1));
    }

    @Test
    public void aJoinThatGetsNoAnswerTimesOut() throws Exception {
        // The mock accepts the WebSocket upgrade with a listener that never replies. The socket
        // opens, but the join never gets an answer.
        MockWebServer silent = new MockWebServer();
        silent.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        }));
        silent.start();
        engine().initialize(initParams());
        // The URL is switched between initialize and login, so login connects to the silent
        // server. The replace turns the http scheme into ws.
        AMWSApiClient.getInstance().webSocketUrl = silent.url("/ws").toString().replace("http", "ws");
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = "alice";
        login.ticket = "ticket-alice";
        engine().login(login);
        waitFor(() -> AMWSApiClient.getInstance().webSocketManager.isOpen());
        AgoraMeetingJoinMeetingParams params = new AgoraMeetingJoinMeetingParams();
        params.channelId = "c1";
        List<Integer> codes = new ArrayList<>();
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        // A non-null joinCallback shows the join was sent. Only then are ten seconds ticked, so
        // the timeout counts from the send.
        waitFor(() -> AMWSApiClient.getInstance().joinCallback != null);
        tick(10);
        waitFor(() -> !codes.isEmpty());
        // An unanswered join ends with code 404 here, unlike the 10 for a join held before the
        // socket opened.
        assertEquals(404, (int) codes.get(0));
        silent.shutdown();
    }

    @Test
    public void sharedDataChangesReachTheOtherMember() {
        RawMember bob = meetingWithBob();
        List<JsonObject> changes = new ArrayList<>();
        // changes receives every ot/data change the controller delivers, both alice's own and
        // bob's.
        engine().getInMeetingService().getInMeetingOTDataController().addListener(changes::add);
        // a listener that adds another while a message is delivered
        IInMeetingOTDataController ot = engine().getInMeetingService().getInMeetingOTDataController();
        // This listener adds another listener on every delivery. The counts checked later show
        // that delivery still reaches changes even though the list grows during the loop.
        ot.addListener(message -> ot.addListener(next -> { }));

        // put takes key, value, group in that order. Bob receives the value as the JSON text
        // "\"hello\"" and sees alice as its author.
        engine().getInMeetingService().getInMeetingOTDataController().put("note", "hello", "board");
        assertEquals("\"hello\"@alice", bob.awaitChange("put", "board", "note"));
        // Bob's put arrives as JSON text, as RawMember.put sends it. changes then holds alice's
        // own put first and bob's second, hence index 1 for "pin".
        bob.put("board", "pin", new JsonPrimitive("x"));
        waitFor(() -> changes.size() == 2);
        assertEquals("pin", changes.get(1).get("k").getAsString());
        // The group's data maps each key to an entry whose "v" keeps the JSON text, so a string
        // reads back with its quotes.
        JsonObject group = engine().getInMeetingService().getInMeetingOTDataController().getGroup("board").getAsJsonObject("data");
        assertEquals("\"x\"", group.getAsJsonObject("pin").get("v").getAsString());
        assertEquals("\"hello\"", group.getAsJsonObject("note").get("v").getAsString());

        // del takes group then key, the reverse of put. Bob's change has no "v", so awaitChange
        // renders it as "@alice".
        engine().getInMeetingService().getInMeetingOTDataController().del("board", "pin");
        assertEquals("@alice", bob.awaitChange("del", "board", "pin"));
        bob.del("board", "note");
        // Two puts and two deletes make four changes. After both deletes the board group is still
        // there but its data is empty.
        waitFor(() -> changes.size() == 4);
        assertEquals(0, engine().getInMeetingService().getInMeetingOTDataController().getGroup("board").getAsJsonObject("data").size());

        // a peer's put without its sender fails, and leaves the store unlocked
        assertThrows(RuntimeException.class, () -> AMWSApiClient.getInstance().onMessage(
                "{\"Channel\":\"ot/data\",\"Data\":{\"op\":\"put\",\"g\":\"board\",\"k\":\"pin\",\"v\":\"x\"}}"));
        assertFalse(AMWSApiClient.getInstance().dataLock.isLocked());
    }

    @Test
    public void chatIsConfirmedFailsWithoutAnswerIsResentDeletedAndReceived() throws Exception {
        RawMember bob = meetingWithBob();
        IInMeetingChatController chat = engine().getInMeetingService().getInMeetingChatController();
        List<AMChatMessageInfo> added = new ArrayList<>();
        List<AMChatMessageInfo> updated = new ArrayList<>();
        List<AMChatMessageInfo> deleted = new ArrayList<>();
        // a listener that removes itself on the first message, ahead of the one that records
        chat.addListener(new IInMeetingChatController.InMeetingChatListener() {
            public void onAddChatMessage(AMChatMessageInfo info) {
                // A listener removing itself during delivery must not cause the next one to be
                // skipped. The check that added reaches size 1 proves the recorder still saw the
                // first message.
                chat.removeListener(this);
            }

            public void onUpdateChatMessage(AMChatMessageInfo info) {
            }

            public void onDeleteChatMessage(AMChatMessageInfo info) {
            }
        });
        chat.addListener(new IInMeetingChatController.InMeetingChatListener() {
            public void onAddChatMessage(AMChatMessageInfo info) {
                added.add(info);
            }

            public void onUpdateChatMessage(AMChatMessageInfo info) {
                updated.add(info);
            }

            public void onDeleteChatMessage(AMChatMessageInfo info) {
                deleted.add(info);
            }
        });

        // A sent message is added locally with state 3, then updated under the same localId to
        // state 1 once the server confirms. Bob sees it as a meeting_chat_info entry keyed by that
        // localId.
        chat.sendTextMessage("first");
        waitFor(() -> added.size() == 1 && updated.size() == 1);
        assertEquals(3, added.get(0).getState());
        assertEquals(1, updated.get(0).getState());
        assertEquals(added.get(0).getLocalId(), updated.get(0).getLocalId());
        assertTrue(bob.awaitChange("put", "meeting_chat_info", added.get(0).getLocalId()).contains("first"));

        // the server goes away: the next messages get no answer
        int port = server.getPort();
        server.stop();
        waitFor(() -> !AMWSApiClient.getInstance().webSocketManager.isOpen());
        chat.sendTextMessage("second");
        chat.sendTextMessage("third");
        waitFor(() -> added.size() == 3);
        for (AMChatMessageInfo info : added.subList(1, 3)) {
            // Moving each creation time back 6000 ms means a single one-second tick is enough for
            // both unanswered messages to reach state 2.
            info.setCts(info.getCts() - 6000);
        }
        tick(1);
        assertEquals(2, added.get(1).getState());
        assertEquals(2, added.get(2).getState());
        // Deleting the failed third message fires onDeleteChatMessage with the very same object.
        // idle runs that posted callback before the assertion.
        chat.deleteMessage(added.get(2).getLocalId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(added.get(2), deleted.get(0));

        server.start(port);
        waitFor(() -> {
            tick(1);
            return AMWSApiClient.getInstance().webSocketManager.isOpen();
        });
        // The resend is made only once alice's user info is back in the store after reconnecting.
        waitFor(() -> AMWSApiClient.getInstance().getUserInfo("alice") != null);
        chat.resendMessage(added.get(1).getLocalId());
        // The resend confirms "second" with state 1 through an update, not a new add; added still
        // holds three messages at this point.
        waitFor(() -> updated.stream().anyMatch(info -> "second".equals(info.getContent()) && info.getState() == 1));

        RawMember carol = new RawMember(server.webSocketUrl(), "carol");
        carol.join(AMLocalData.getInstance().getChannelId());
        JsonObject message = new JsonObject();
        message.addProperty("localId", "carol-1");
        message.addProperty("content", "hi");
        // A peer's chat message needs only a localId and content. It arrives as the fourth added
        // message, with carol as its user.
        carol.send("meeting/chat", message);
        waitFor(() -> added.size() == 4);
        assertEquals("carol", added.get(3).getUserid());

        // The full list holds three messages. The deleted third message is gone, and the resend
        // did not duplicate "second".
        List<AMChatMessageInfo> all = chat.getAllChatMessage();
        assertEquals(3, all.size());
        assertEquals("first", all.get(0).getContent());
        assertEquals("second", all.get(1).getContent());
        assertEquals("hi", all.get(2).getContent());
    }

    @Test
    public void recordingFollowsTheRecordingEntry() {
        RawMember bob = meetingWithBob();
        IInMeetingRecordingController recording = engine().getInMeetingService().getInMeetingRecordingController();
        List<AMRecordingInfo> starts = new ArrayList<>();
        List<String> stops = new ArrayList<>();
        // a listener that removes itself on the first event, ahead of the one that records
        recording.addListener(new IInMeetingRecordingController.InMeetingRecordingListener() {
            public void onMeetingRecordingStart(AMRecordingInfo info) {
                recording.removeListener(this);
            }

            public void onMeetingRecordingStop() {
            }
        });
        recording.addListener(new IInMeetingRecordingController.InMeetingRecordingListener() {
            public void onMeetingRecordingStart(AMRecordingInfo info) {
                starts.add(info);
            }

            public void onMeetingRecordingStop() {
                stops.add("stop");
            }
        });
        List<Integer> codes = new ArrayList<>();
        // Before any start there is no recording entry, so no recording info is returned.
        assertNull(recording.getRecordingInfo());
        recording.startMeetingRecording((code, msg) -> codes.add(code));
        waitFor(() -> starts.size() == 1 && codes.size() == 1);
        assertEquals("alice", starts.get(0).getUserid());
        assertEquals("alice", recording.getRecordingInfo().getUserid());
        // A second start while recording is refused. The stop that follows clears the info and
        // fires onMeetingRecordingStop exactly once.
        recording.startMeetingRecording((code, msg) -> codes.add(code));
        recording.stopMeetingRecording((code, msg) -> codes.add(code));
        waitFor(() -> stops.size() == 1 && codes.size() == 3);
        assertNull(recording.getRecordingInfo());
        // The codes arrive in call order: the start, the refused second start (3030), then the
        // stop.
        assertEquals(List.of(0, 3030, 0), codes);

        // an entry whose value is no object is no recording info
        bob.put(AMWSApiClient.GROUP_MEETING_INFO, "recording", new JsonPrimitive("off"));
        // Waiting until getMeetingInfo sees the entry ensures the null below comes from the
        // value's type, not from a change that has not arrived yet.
        waitFor(() -> AMWSApiClient.getInstance().getMeetingInfo("recording") != null);
        assertNull(recording.getRecordingInfo());
    }
}
