/*
 * Shared set-up of the tests: Robolectric hosts the library, the stub meeting server runs on a
 * free local port, and the library's singletons start afresh for every test.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMShareManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMViewManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWebWebSocketHelper;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraShareApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiCallbackRegistry;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.WebSocketManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.agora.rtc2.RtcEngine;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stream.RemoteStreamManager;
import stubserver.MeetingServer;

/**
 * The Robolectric runner supplies a real Application and a paused main Looper. Tests advance that
 * looper by hand through waitFor and idle, so nothing posted to the main thread runs on its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeetingTestBase {
    /**
     * Gives each test its own empty directory, which initParams passes as the log directory. The
     * directory is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected MeetingServer server;
    protected Application application;

    @Before
    public void setUpServerAndLibrary() throws Exception {
        // Each listed class keeps its singleton in a static field named "instance". Nulling it
        // makes the next getInstance build a new object, so no login, meeting, socket or log state
        // carries over between tests. A listed class whose static has another name makes
        // getDeclaredField throw, which fails every test's set-up.
        for (Class<?> type : new Class<?>[]{AgoraMeetingEngine.class, AMLocalData.class, AMWSApiClient.class,
                AgoraApiClient.class, AgoraShareApiClient.class, AMShareManager.class, AMViewManager.class,
                HttpApiClient.class, HttpApiCallbackRegistry.class, AMWebWebSocketHelper.class, AMLogManager.class,
                RemoteStreamManager.class}) {
            setStatic(type, "instance", null);
        }
        // HttpPoster builds its OkHttpClient only once, reading the timeouts from AMLocalData.
        // Clearing it lets the client be rebuilt from the freshly reset AMLocalData.
        setStatic(network.HttpPoster.class, "client", null);
        // These RtcEngine statics outlive a test. They are set to the same values before each
        // test, so a test that changes them does not affect the next.
        RtcEngine.deviceScore = 90;
        RtcEngine.reportJoinSuccess = true;
        application = RuntimeEnvironment.getApplication();
        server = new MeetingServer();
        // Each ticket has the form "ticket-" + userid, which initAndLogin, createMeetingAs and
        // RawMember.join all build. A user added here needs that form to work with those helpers.
        // Only alice has an avatar.
        server.addUser("alice", "ticket-alice", "Alice", "https://example.invalid/alice.png");
        server.addUser("bob", "ticket-bob", "Bob", "");
        server.addUser("carol", "ticket-carol", "Carol", "");
        // Port 0 lets the server pick a free port. Tests that stop and restart the server read
        // getPort() first, so the URLs the library stored still point to it.
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
        // The closing socket reports to the library's singletons; let it settle before the next test.
        WebSocketManager socket = AMWSApiClient.getInstance().webSocketManager;
        // The null check skips the wait in tests where no socket manager was created.
        if (socket != null) {
            waitFor(() -> !socket.isOpen());
        }
    }

    /**
     * setAccessible lets this reach private statics. Passing null as the target is how Field.set
     * addresses a static field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Returns fresh params on every call, so a test can change one field without affecting other
     * calls. The app id "test-app" is the value AgoraMeetingEngineTest checks.
     */
    protected AgoraMeetingInitParams initParams() {
        AgoraMeetingInitParams params = new AgoraMeetingInitParams();
        params.setContext(application);
        params.setServerUrl(server.httpUrl());
        params.setWebSocketUrl(server.webSocketUrl());
        params.setAgoraAppId("test-app");
        params.setLogDir(folder.getRoot().getAbsolutePath());
        return params;
    }

    protected AgoraMeetingEngine engine() {
        return AgoraMeetingEngine.getInstance();
    }

    /**
     * Initializes the library and logs the user in (ticket "ticket-" + userid), then waits for the
     * meeting socket to open.
     */
    protected void initAndLogin(String userid) {
        engine().initialize(initParams());
        AgoraMeetingLoginParams login = new AgoraMeetingLoginParams();
        login.userid = userid;
        login.ticket = "ticket-" + userid;
        // The return code is ignored here. A login that fails shows up as the wait below timing
        // out, not as an assertion at this point.
        engine().login(login);
        waitFor(() -> AMWSApiClient.getInstance().webSocketManager.isOpen());
    }

    /**
     * A listener of the given interfaces that records every event as "name[args]".
     */
    protected Object recorder(List<String> events, Class<?>... types) {
        // A single invocation handler answers every method of all the given interfaces. One
        // recorder can therefore stand in for several listener types at once.
        return Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered, not recorded. equals is identity, so contains and
                // remove in listener lists find the proxy. hashCode is a constant, and toString
                // gives "listener".
                return method.getName().equals("equals") ? (Object) (proxy == args[0]) : method.getName().equals("hashCode") ? (Object) 0 : "listener";
            }
            // A call m(1, "x") is recorded as "m[1, x]", and a call with no arguments as just "m".
            events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            // null is a valid answer only for void or reference return types. An interface method
            // returning a primitive would make the proxy throw when the result is unboxed.
            return null;
        });
    }

    /**
     * Creates a meeting of the logged-in user through IMeetingService and answers its channel id.
     */
    protected String createMeeting(String password) {
        AgoraMeetingCreateMeetingParams params = new AgoraMeetingCreateMeetingParams();
        params.setTitle("Weekly");
        params.setPassword(password);
        params.setStartTime(1000);
        params.setEndTime(2000);
        List<String> channel = new ArrayList<>();
        // The result code is not checked. The helper only waits for the callback to fire and
        // returns the channel id it was given.
        engine().getMeetingService().createMeeting(params, (code, msg, meetingId, channelId) -> channel.add(channelId));
        waitFor(() -> !channel.isEmpty());
        return channel.get(0);
    }

    /**
     * A meeting that userid creates over HTTP, as another member's app does; answers its channel id.
     */
    protected String createMeetingAs(String userid) throws Exception {
        JsonObject create = new JsonObject();
        create.addProperty("token", "ticket-" + userid);
        create.addProperty("title", userid + "'s");
        // Goes straight to the stub server's /meeting/create with a plain OkHttpClient, bypassing
        // the library, so alice's library state is untouched. The token is the user's ticket.
        Request request = new Request.Builder().url(server.httpUrl() + "/meeting/create")
                .post(RequestBody.create(create.toString(), MediaType.parse("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Expects a JSON object with "channelId". An answer without it makes get return null
            // and getAsString throw, which fails the test.
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("channelId").getAsString();
        }
    }

    /**
     * Joins through IMeetingService and answers the join's code.
     */
    protected int joinMeeting(AgoraMeetingJoinMeetingParams params) {
        List<Integer> codes = new ArrayList<>();
        // As in createMeeting, only the first code delivered to the callback is returned.
        engine().getMeetingService().joinMeeting(params, (code, msg) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        return codes.get(0);
    }

    /**
     * Runs the main looper's due tasks until the condition holds, for at most ten seconds.
     */
    protected void waitFor(BooleanSupplier condition) {
        // The ten-second limit is real wall-clock time. idle() runs only tasks already due on the
        // paused looper; delayed tasks need idleFor, as AMWSApiClientTest's tick does. The short
        // sleep gives socket and HTTP threads time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted together with the result, so listener callbacks have
        // finished before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
