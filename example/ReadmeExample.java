/*
 * The README's example: the library's way through a meeting, in the order an app goes. Robolectric
 * stands in for the phone that hosts the library (its main thread runs on its own, as on a phone),
 * and the stub meeting server runs on a free local port. Each returned code and each listener's
 * answer is printed. Run it with:
 *   mvn -q test-compile surefire:test -Dtest=ReadmeExample
 */

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingLoginParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.MeetingServer;

/**
 * INSTRUMENTATION_TEST mode is what lets await below block the test thread while the library's
 * listener events, posted to the main looper, still run and reach answer.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ReadmeExample {
    /**
     * The listeners' answers, printed as they come; the example waits on them.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * Every answer is both printed and queued, so a reply that no await asks for still shows in
     * the output.
     */
    private void answer(String text) {
        System.out.println("  -> " + text);
        answers.add(text);
    }

    /**
     * Answers that do not start with prefix are dropped, so awaits must come in the order the
     * events arrive. For example, with "onMeetingUserJoin[alice]" then
     * "onMeetingMySelfJoin[alice]" queued, await("onMeetingMySelfJoin") discards the first and
     * returns the second, and a later await("onMeetingUserJoin") would then wait for a new one.
     */
    private String await(String prefix) throws InterruptedException {
        // poll returns null after 10 seconds with nothing new, which ends the loop. The 10 seconds
        // restart with each answer taken, so the total wait can be longer while unrelated answers
        // keep coming.
        for (String text = answers.poll(10, TimeUnit.SECONDS); text != null; text = answers.poll(10, TimeUnit.SECONDS)) {
            if (text.startsWith(prefix)) {
                return text;
            }
        }
        // Reached only when no matching answer came before a 10-second gap.
        throw new IllegalStateException("no answer " + prefix);
    }

    @Test
    public void run() throws Exception {
        // The user's id and ticket match the login parameters set below. Port 0 lets start pick a
        // free port, which httpUrl and webSocketUrl report back.
        MeetingServer server = new MeetingServer();
        server.addUser("alice", "ticket-alice", "Alice", "");
        server.start(0);
        AgoraMeetingEngine engine = AgoraMeetingEngine.getInstance();

        AgoraMeetingInitParams init = new AgoraMeetingInitParams();
        init.setContext(RuntimeEnvironment.getApplication());
        init.setServerUrl(server.httpUrl());
        init.setWebSocketUrl(server.webSocketUrl());
        init.setAgoraAppId("example-app");
        // Context, server url, socket url and app id must all be non-empty, or the code is
        // PARAM_EMPTY. A second initialize returns ALREADY_INIT.
        System.out.println("initialize: " + engine.initialize(init));

        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = "alice";
        login.ticket = "ticket-alice";
        // Login must follow initialize, or it returns NONE_INIT. It stores the user and starts
        // opening the meeting socket; a join asked for before the socket is open waits as
        // AMWSApiClient.pendingJoin.
        System.out.println("login: " + engine.login(login));

        AgoraMeetingCreateMeetingParams meeting = new AgoraMeetingCreateMeetingParams();
        meeting.setTitle("Weekly");
        meeting.setStartTime(System.currentTimeMillis());
        meeting.setEndTime(System.currentTimeMillis() + 3600 * 1000);
        System.out.println("createMeeting:");
        engine.getPreMeetingService().createMeeting(meeting,
                (code, msg, meetingId, channelId) -> answer("created " + code + " " + meetingId + " " + channelId));
        // The answer reads "created <code> <meetingId> <channelId>", so index 3 is the channel id.
        // For example, "created 0 m1 c1" gives "c1". This holds only while the meeting id contains
        // no space.
        String channelId = await("created").split(" ")[3];

        // Every event of the meeting is printed.
        IInMeetingService inMeeting = engine.getInMeetingService();
        // Added before joining, so the store update that carries the user's own entry already
        // reaches a listener. The proxy answers every interface method by printing its name and
        // arguments.
        inMeeting.addListener((IInMeetingServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInMeetingServiceListener.class}, (proxy, method, args) -> {
                    // Methods inherited from Object are not events. equals compares identity, and
                    // the other inherited methods return the identity hash, so a listener list can
                    // compare and hash the proxy.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0]) : (Object) System.identityHashCode(proxy);
                    }
                    // args is null for methods without parameters, so onMeetingConnectSuccess
                    // prints as its bare name.
                    answer(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));

        AgoraMeetingJoinMeetingParams join = new AgoraMeetingJoinMeetingParams();
        join.channelId = channelId;
        join.nickname = "Alice";
        System.out.println("joinMeeting:");
        // The join callback answers first; the member's own entry then arrives as a store change,
        // which InMeetingServiceImpl reports as onMeetingMySelfJoin.
        engine.getMeetingService().joinMeeting(join, (code, msg) -> answer("joined " + code + " " + msg));
        await("joined");
        await("onMeetingMySelfJoin");

        System.out.println("connect:");
        // connect needs the user's own member entry in the store, which is why it comes after
        // onMeetingMySelfJoin. Success is reported only when the RTC engine confirms the join.
        inMeeting.connect();
        await("onMeetingConnectSuccess");

        IInMeetingChatController chat = inMeeting.getInMeetingChatController();
        chat.addListener(new IInMeetingChatController.InMeetingChatListener() {
            public void onAddChatMessage(AMChatMessageInfo info) {
                answer("chat added: " + info.getContent() + " state " + info.getState());
            }

            public void onUpdateChatMessage(AMChatMessageInfo info) {
                answer("chat updated: " + info.getContent() + " state " + info.getState());
            }

            public void onDeleteChatMessage(AMChatMessageInfo info) {
                answer("chat deleted: " + info.getContent());
            }
        });
        System.out.println("sendTextMessage:");
        chat.sendTextMessage("Hello");
        // The local add answers "chat added" first, and await skips it; the example waits for the
        // update of the message's state.
        await("chat updated");

        inMeeting.getInMeetingOTDataController().addListener(data -> answer("data: " + data));
        System.out.println("put:");
        inMeeting.getInMeetingOTDataController().put("first", "Budget", "agenda");
        // The OT data listener answers each change of the shared store with "data: ...", including
        // this put.
        await("data");

        System.out.println("leaveMeeting:");
        inMeeting.leaveMeeting();
        // leaveMeeting clears the local meeting data through cleanMeeting; the printed length
        // shows what remains of the meeting id afterwards.
        System.out.println("in meeting: " + inMeeting.getCurrentMeetingID().length());
        server.stop();
    }
}
