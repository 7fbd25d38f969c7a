/*
 * MeetingServer: the stand-in for the library's meeting server, written for this project because the
 * real one can't be had. One okhttp MockWebServer on 127.0.0.1 serves the HTTP API and the WebSocket
 * on ONE port. All state is in memory and real: what one call stores, the next reads.
 *   java stubserver.MeetingServer PORT [userid:ticket:nickname[:avatar] ...]
 * or, from tests: new MeetingServer(); addUser(..); start(0); httpUrl(); webSocketUrl(); stop();
 * drop(userid, code): the user's sockets get a close frame, as when a server drops a member.
 *
 * ---- The protocol (this comment is its only description) ----
 * Users: {userid, ticket, nickname, avatar}. A token must equal some user's ticket (the sign-in).
 *
 * HTTP: POST a JSON body to httpUrl() + path (httpUrl() = http://127.0.0.1:PORT/api). Every body has
 * "token"; every answer has errcode (0 = ok) and errmsg.
 *   /meeting/create  {title, password, type, startTime, endTime (ms), isScheduled} -> {meetingId, channelId}.
 *                    The token's user is the meeting's creator (hostId).
 *   /meeting/update  {meetingId, the same fields}; creator only.
 *   /meeting/delete  {meetingId}: removes it; /meeting/cancel {meetingId}: status "cancelled". Creator only.
 *   /meeting/info    {channelId} -> {data: meeting}
 *   /meeting/list    {userid, type?, status?, isScheduled, startDate?, endDate?, pageNum, pageSize}
 *                    -> {total, meetings}: the meetings userid created or joined; type and status filter
 *                    when non-null, isScheduled must be equal, startDate <= startTime <= endDate;
 *                    sorted by startTime, then meetingId.
 *   /user/search     {searchText, pageNum, pageSize} -> {total, users: [{userid, nickname, avatar}]}:
 *                    userid or nickname contains searchText, ignoring case; sorted by userid.
 *   /meeting/recording/start, /meeting/recording/stop  {meetingId}: put / delete
 *                    meeting_info/recording = {recordingId, userid, startTime}, to all members.
 *   Paging: pageNum counts from 1 (<= 0 means 1); pageSize <= 0 means everything.
 *   Meeting: {meetingId, channelId, title, password?, type, startTime, endTime, isScheduled, status,
 *   hostId, createTime}. status: "waiting" -> "started" (first member) -> "finished" (meeting_control
 *   end), or "cancelled".
 * Error codes: 401 invalid token; 3001 meeting not found (or cancelled); 3002 password error;
 * 3026 meeting locked; 3030 already recording; 3031 not recording; -4 not allowed (not the creator);
 * -8 another share exists; -12 endTime before startTime; -2 bad request.
 *
 * WebSocket: webSocketUrl() = ws://127.0.0.1:PORT/ws. Envelope {Channel, From, To, At, PAt, Ver, Data}:
 * from a client Data is a JSON string, from the server an object (From "server", To "", PAt 0,
 * Ver "1.11.0.6"). "To all" means to every member of the meeting; "to the others", all but the sender.
 *   sys/ping -> sys/pong {}.
 *   meeting/join {requestId, token, channelId, password, nickname, avatar, camera, microphone, reserved, ..}
 *     -> meeting/join {requestId, errcode, errmsg; on success meetingId, channelId, agoraUserToken,
 *     agoraShareToken, meetUserOpt, meetingInfo}. meetUserOpt = {userid, nickname, avatar, microphone and
 *     camera ("on"/"off"), raisehand "off", type "user", reserved, agoraUserId 1000+n, agoraShareUserId
 *     2000+n}, n being the user's number in that meeting (stable across joins). microphone is "off" when
 *     muteUponEntry is set and the joiner isn't the creator. meetingInfo = meeting_info's values (v) with
 *     status, title and hostId. A locked meeting admits only its creator; a finished one answers
 *     errcode 0 with meetingInfo.status "finished". The socket is then bound to the token's user.
 *   meeting/control {meetingId, appid, by, group, datakey, datavalue?, userid?, isApply?, key?, value?}:
 *     meeting_api_resp/join: the joiner becomes a member: put meeting_user/<userid> = meetUserOpt to
 *       the others, then meeting/init {datavalue: {errcode 0, meetingId, initData: the whole store}}
 *       to the joiner.
 *     meeting_share/join: datavalue {userid, shareid, type, name, windowid, width, height} is put as
 *       meeting_share/current, to all; if another user's share is current, the sender alone gets
 *       meeting/control {group "meeting_share", datakey "join_result", errcode -8}.
 *     meeting_share/end: by the sharer or a host: delete meeting_share/current, to all.
 *     meeting_control/end: by a host: put meeting_info/status "finished", to all.
 *     meeting_control/leave: as if the socket closed.
 *     anything else: relayed as meeting/control (Data plus "from": the sender's userid) to the member
 *       Data.userid, or to the others when userid is empty.
 *   meeting/reload {token, meetingId}, after a reconnect: binds this socket to the user's membership
 *     (re-added with its last meetUserOpt if it was removed) and answers meeting/init as above;
 *     errors come back as meeting/init {datavalue: {errcode, errmsg}}.
 *   ot/data {op "put"|"del", g, k, v?, by, meetingId}: applied to the store, relayed to the others.
 *   meeting/chat {meetingId, userid, localId, content, nickname, avatar}: put meeting_chat_info/<localId>
 *     = {localId, userid, nickname, avatar, content, type "text", state 1, cts}, to all (sender too).
 *   Socket closed: delete meeting_user/<userid>, to the rest.
 *   Server changes travel as ot/data {op, g, k, v?, meetingId, by "server"}.
 *
 * Store, one per meeting: group -> {"data": key -> {"v", "by"}, "opt": []}. v is kept exactly as
 * received (clients send a primitive as its JSON text, so "on" arrives as "\"on\"").
 *   meeting_info: status, title, hostId (the creator) - plain strings the server writes; actingHostId
 *     (a userid; absent = hostId), lock, muteUponEntry, recording, permissions... A flag is set when
 *     v is true or a string that, without its quotes, is "true" or "on".
 *   co_host/<userid>: the co-hosts.
 *   meeting_user/<userid>: each member's meetUserOpt.   meeting_share/current: the current share.
 *   meeting_chat_info/<localId>: the chats.   camera_request/<userid>, microphone_request/<userid>:
 *     pending requests (clients write them; they outlive the member).
 *   A host is the creator, the acting host or a co-host.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MeetingServer {
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final String INFO = "meeting_info", USER = "meeting_user", SHARE = "meeting_share",
            CHAT = "meeting_chat_info";
    private static final Map<Integer, String> MESSAGES = Map.ofEntries(Map.entry(0, "ok"),
            Map.entry(401, "invalid token"), Map.entry(3001, "meeting not found"),
            Map.entry(3002, "password error"), Map.entry(3026, "meeting locked"),
            Map.entry(3030, "already recording"), Map.entry(3031, "not recording"),
            Map.entry(-4, "not allowed"), Map.entry(-8, "another share exists"),
            Map.entry(-12, "endTime is before startTime"), Map.entry(-2, "bad request"));

    private record User(String userid, String ticket, String nickname, String avatar) {}

    private static final class Meeting {
        String meetingId, channelId, title, password, hostId, status = "waiting";
        JsonElement type;
        long startTime, endTime, createTime;
        boolean isScheduled;
        final JsonObject store = new JsonObject();
        final Map<String, Session> members = new LinkedHashMap<>();
        final Map<String, Integer> userNumbers = new HashMap<>();
        final Map<String, JsonObject> lastOpt = new HashMap<>();
        final Set<String> everJoined = new HashSet<>();

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("meetingId", meetingId);
            o.addProperty("channelId", channelId);
            o.addProperty("title", title);
            if (password != null) o.addProperty("password", password);
            o.add("type", type);
            o.addProperty("startTime", startTime);
            o.addProperty("endTime", endTime);
            o.addProperty("isScheduled", isScheduled);
            o.addProperty("status", status);
            o.addProperty("hostId", hostId);
            o.addProperty("createTime", createTime);
            return o;
        }
    }

    /** One WebSocket connection; user and meeting are set by meeting/join or meeting/reload. */
    private final class Session extends WebSocketListener {
        WebSocket ws;
        User user;
        Meeting meeting;
        JsonObject opt;
        boolean member, closed;

        @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (MeetingServer.this) {
                ws = webSocket;
                sessions.add(this);
            }
        }
        @Override public void onMessage(WebSocket webSocket, String text) { onSocketMessage(this, text); }
        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            gone(this);
        }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) { gone(this); }
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { gone(this); }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    private final Set<Session> sessions = new LinkedHashSet<>();
    private MockWebServer server;
    private int port, meetingCount, recordingCount;

    public MeetingServer() {
        MOCK_LOG.setLevel(Level.WARNING);
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        MockWebServer s = new MockWebServer();
        s.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return serve(request); }
        });
        InetAddress host = InetAddress.getByName("127.0.0.1");
        if (port == 0) {
            // MockWebServer turns SO_REUSEADDR off for port 0, which would keep a restart on this
            // port from binding while old connections sit in TIME_WAIT; so pick the port here.
            try (ServerSocket probe = new ServerSocket(0, 1, host)) {
                port = probe.getLocalPort();
            }
        }
        s.start(host, port);
        server = s;
        this.port = s.getPort();
    }

    public synchronized int getPort() { return port; }

    public void stop() {
        MockWebServer s;
        List<Session> open;
        synchronized (this) {
            s = server;
            server = null;
            open = new ArrayList<>(sessions);
            sessions.clear();
            for (Session session : open) {
                session.closed = true;
                leave(session);
            }
        }
        // Outside the lock, which the connection threads still take on their way out; shutdown()
        // drops every connection, as a server that goes away does.
        if (s != null) {
            try {
                s.shutdown();
            } catch (IOException e) {
                System.err.println("MeetingServer: " + e);
            }
        }
    }

    public synchronized void drop(String userid, int code) {
        for (Session s : sessions) {
            if (s.user != null && s.user.userid().equals(userid)) s.ws.close(code, "dropped");
        }
    }

    public synchronized void addUser(String userid, String ticket, String nickname, String avatar) {
        users.put(userid, new User(userid, ticket, nickname, avatar == null ? "" : avatar));
    }

    public String httpUrl() { return "http://127.0.0.1:" + getPort() + "/api"; }

    public String webSocketUrl() { return "ws://127.0.0.1:" + getPort() + "/ws"; }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: MeetingServer PORT [userid:ticket:nickname[:avatar] ...]");
            System.exit(2);
        }
        MeetingServer ms = new MeetingServer();
        for (int i = 1; i < args.length; i++) {
            String[] p = args[i].split(":", 4);
            if (p.length < 3) throw new IllegalArgumentException("bad user " + args[i]);
            ms.addUser(p[0], p[1], p[2], p.length > 3 ? p[3] : "");
        }
        ms.start(Integer.parseInt(args[0]));
        System.out.println(ms.httpUrl());
        System.out.println(ms.webSocketUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private MockResponse serve(RecordedRequest request) {
        String path = String.valueOf(request.getPath()).replaceFirst("\\?.*", "");
        if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Session());
        JsonObject answer = null;
        if (path.startsWith("/api/")) {
            try {
                answer = http(path.substring(4), JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
            } catch (RuntimeException e) {
                answer = err(-2);
            }
        }
        if (answer == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    private synchronized JsonObject http(String path, JsonObject b) {
        User u = byTicket(str(b, "token"));
        if (u == null) return err(401);
        switch (path) {
            case "/meeting/create": return save(u, b, null);
            case "/meeting/list": return list(u, b);
            case "/user/search": return searchUsers(b);
            case "/meeting/info": {
                Meeting m = byChannel(str(b, "channelId"));
                if (m == null) return err(3001);
                JsonObject r = err(0);
                r.add("data", m.toJson());
                return r;
            }
            case "/meeting/update", "/meeting/delete", "/meeting/cancel",
                    "/meeting/recording/start", "/meeting/recording/stop": break;
            default: return null;
        }
        Meeting m = meetings.get(str(b, "meetingId"));
        if (m == null) return err(3001);
        if (path.equals("/meeting/recording/start")) {
            if (get(m, INFO, "recording") != null) return err(3030);
            JsonObject rec = new JsonObject();
            rec.addProperty("recordingId", "r" + ++recordingCount);
            rec.addProperty("userid", u.userid());
            rec.addProperty("startTime", System.currentTimeMillis());
            serverOp(m, "put", INFO, "recording", rec, null);
            return err(0);
        }
        if (path.equals("/meeting/recording/stop")) {
            if (get(m, INFO, "recording") == null) return err(3031);
            serverOp(m, "del", INFO, "recording", null, null);
            return err(0);
        }
        if (!u.userid().equals(m.hostId)) return err(-4);
        if (path.equals("/meeting/update")) return save(u, b, m);
        if (path.equals("/meeting/delete")) meetings.remove(m.meetingId);
        else setStatus(m, "cancelled", null);
        return err(0);
    }

    /** Creates a meeting (m == null) or updates m from the body's fields. */
    private JsonObject save(User u, JsonObject b, Meeting m) {
        long start = has(b, "startTime") || m == null ? num(b, "startTime") : m.startTime;
        long end = has(b, "endTime") || m == null ? num(b, "endTime") : m.endTime;
        if (end < start) return err(-12);
        boolean created = m == null;
        if (created) {
            m = new Meeting();
            m.meetingId = "m" + ++meetingCount;
            m.channelId = "c" + meetingCount;
            m.hostId = u.userid();
            m.createTime = System.currentTimeMillis();
            meetings.put(m.meetingId, m);
        }
        String oldTitle = m.title;
        m.startTime = start;
        m.endTime = end;
        if (has(b, "title") || created) m.title = str(b, "title");
        if (has(b, "password")) m.password = str(b, "password");
        if (has(b, "type")) m.type = b.get("type");
        String sched = has(b, "isScheduled") ? "isScheduled" : "scheduled";
        if (has(b, sched) || created) m.isScheduled = truthy(b.get(sched));
        JsonObject r = err(0);
        if (created) {
            apply(m, serverChange(m, "put", INFO, "status", new JsonPrimitive(m.status)));
            apply(m, serverChange(m, "put", INFO, "title", m.title == null ? null : new JsonPrimitive(m.title)));
            apply(m, serverChange(m, "put", INFO, "hostId", new JsonPrimitive(m.hostId)));
            r.addProperty("meetingId", m.meetingId);
            r.addProperty("channelId", m.channelId);
        } else if (m.title != null && !m.title.equals(oldTitle)) {
            serverOp(m, "put", INFO, "title", new JsonPrimitive(m.title), null);
        }
        return r;
    }

    private JsonObject list(User u, JsonObject b) {
        String userid = has(b, "userid") ? str(b, "userid") : u.userid();
        String type = str(b, "type"), status = str(b, "status");
        List<Meeting> found = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if ((userid.equals(m.hostId) || m.everJoined.contains(userid))
                    && (type == null || type.equals(text(m.type)))
                    && (status == null || status.equals(m.status))
                    && (!has(b, "isScheduled") || truthy(b.get("isScheduled")) == m.isScheduled)
                    && (!has(b, "startDate") || m.startTime >= num(b, "startDate"))
                    && (!has(b, "endDate") || m.startTime <= num(b, "endDate"))) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparingLong((Meeting m) -> m.startTime).thenComparing(m -> m.meetingId));
        JsonArray out = new JsonArray();
        for (Meeting m : page(found, b)) out.add(m.toJson());
        JsonObject r = err(0);
        r.addProperty("total", found.size());
        r.add("meetings", out);
        return r;
    }

    private JsonObject searchUsers(JsonObject b) {
        String q = or(str(b, "searchText"), "").toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.userid().toLowerCase(Locale.ROOT).contains(q)
                    || (u.nickname() != null && u.nickname().toLowerCase(Locale.ROOT).contains(q))) {
                found.add(u);
            }
        }
        found.sort(Comparator.comparing(User::userid));
        JsonArray out = new JsonArray();
        for (User u : page(found, b)) {
            JsonObject o = new JsonObject();
            o.addProperty("userid", u.userid());
            o.addProperty("nickname", u.nickname());
            o.addProperty("avatar", u.avatar());
            out.add(o);
        }
        JsonObject r = err(0);
        r.addProperty("total", found.size());
        r.add("users", out);
        return r;
    }

    private static <T> List<T> page(List<T> all, JsonObject b) {
        long size = num(b, "pageSize"), pageNum = Math.max(1, num(b, "pageNum"));
        if (size <= 0) return all;
        int from = (int) Math.min((pageNum - 1) * size, all.size());
        return all.subList(from, (int) Math.min(from + size, all.size()));
    }

    // ---- WebSocket ----

    private synchronized void onSocketMessage(Session s, String text) {
        if (s.closed) return;
        try {
            JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
            JsonObject d = obj(envelope.get("Data"));
            if (d == null) d = new JsonObject();
            switch (String.valueOf(str(envelope, "Channel"))) {
                case "sys/ping": send(s, "sys/pong", new JsonObject()); break;
                case "meeting/join": join(s, d); break;
                case "meeting/control": control(s, d); break;
                case "meeting/reload": reload(s, d); break;
                case "ot/data":
                    if (s.member && has(d, "g") && has(d, "k")) {
                        apply(s.meeting, d);
                        sendAll(s.meeting, s, "ot/data", d);
                    }
                    break;
                case "meeting/chat": chat(s, d); break;
                default: break;
            }
        } catch (RuntimeException e) {
            System.err.println("MeetingServer: bad message " + text + ": " + e);
        }
    }

    private void join(Session s, JsonObject d) {
        User u = byTicket(str(d, "token"));
        Meeting m = byChannel(str(d, "channelId"));
        int code = u == null ? 401
                : m == null || m.status.equals("cancelled") ? 3001
                : m.password != null && !m.password.isEmpty() && !m.password.equals(str(d, "password")) ? 3002
                : !m.status.equals("finished") && truthy(get(m, INFO, "lock")) && !u.userid().equals(m.hostId) ? 3026
                : 0;
        JsonObject r = err(code);
        r.addProperty("requestId", str(d, "requestId"));
        if (code == 0) {
            if (s.member) leave(s);
            String uid = u.userid();
            int n = m.userNumbers.computeIfAbsent(uid, k -> m.userNumbers.size() + 1);
            boolean creator = uid.equals(m.hostId);
            JsonObject opt = new JsonObject();
            opt.addProperty("userid", uid);
            opt.addProperty("nickname", or(str(d, "nickname"), u.nickname()));
            opt.addProperty("avatar", or(str(d, "avatar"), u.avatar()));
            boolean mic = truthy(d.get("microphone")) && (creator || !truthy(get(m, INFO, "muteUponEntry")));
            opt.addProperty("microphone", mic ? "on" : "off");
            opt.addProperty("camera", truthy(d.get("camera")) ? "on" : "off");
            opt.addProperty("raisehand", "off");
            opt.addProperty("type", "user");
            opt.addProperty("reserved", or(str(d, "reserved"), ""));
            opt.addProperty("agoraUserId", 1000 + n);
            opt.addProperty("agoraShareUserId", 2000 + n);
            s.user = u;
            s.meeting = m;
            s.opt = opt;
            JsonObject info = new JsonObject();
            for (Map.Entry<String, JsonElement> e : bucket(m, INFO).entrySet()) {
                info.add(e.getKey(), e.getValue().getAsJsonObject().get("v"));
            }
            info.addProperty("status", m.status);
            info.addProperty("title", m.title);
            info.addProperty("hostId", m.hostId);
            r.addProperty("meetingId", m.meetingId);
            r.addProperty("channelId", m.channelId);
            r.addProperty("agoraUserToken", "rtc-token-" + m.channelId + "-" + (1000 + n));
            r.addProperty("agoraShareToken", "rtc-token-" + m.channelId + "-" + (2000 + n));
            r.add("meetUserOpt", opt);
            r.add("meetingInfo", info);
        }
        send(s, "meeting/join", r);
    }

    private void control(Session s, JsonObject d) {
        Meeting m = s.meeting;
        String what = str(d, "group") + "/" + str(d, "datakey");
        if (what.equals("meeting_api_resp/join")) {
            if (m != null && s.opt != null && meetings.containsValue(m)) {
                addMember(s);
                init(s);
            }
            return;
        }
        if (!s.member) return;
        String uid = s.user.userid();
        JsonObject current = obj(get(m, SHARE, "current"));
        switch (what) {
            case "meeting_share/join": {
                JsonObject share = obj(d.get("datavalue"));
                if (share == null) return;
                if (current != null && !uid.equals(str(current, "userid"))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("group", "meeting_share");
                    r.addProperty("datakey", "join_result");
                    r.addProperty("errcode", -8);
                    send(s, "meeting/control", r);
                } else {
                    serverOp(m, "put", SHARE, "current", share, null);
                }
                return;
            }
            case "meeting_share/end":
                if (current != null && (uid.equals(str(current, "userid")) || isHost(m, uid))) {
                    serverOp(m, "del", SHARE, "current", null, null);
                }
                return;
            case "meeting_control/end":
                if (isHost(m, uid)) setStatus(m, "finished", null);
                return;
            case "meeting_control/leave":
                leave(s);
                return;
            default:
                d.addProperty("from", uid);
                String to = str(d, "userid");
                if (to == null || to.isEmpty()) {
                    sendAll(m, s, "meeting/control", d);
                } else if (m.members.containsKey(to)) {
                    send(m.members.get(to), "meeting/control", d);
                }
        }
    }

    private void reload(Session s, JsonObject d) {
        User u = byTicket(str(d, "token"));
        Meeting m = meetings.get(str(d, "meetingId"));
        int code = u == null ? 401
                : m == null || m.status.equals("cancelled") || !m.lastOpt.containsKey(u.userid()) ? 3001 : 0;
        if (code != 0) {
            JsonObject r = new JsonObject();
            r.add("datavalue", err(code));
            send(s, "meeting/init", r);
            return;
        }
        if (s.member && s.meeting != m) leave(s);
        String uid = u.userid();
        s.user = u;
        s.meeting = m;
        JsonObject stored = obj(get(m, USER, uid));
        s.opt = stored != null ? stored : m.lastOpt.get(uid);
        Session old = m.members.get(uid);
        if (old == null) {
            addMember(s);
        } else {
            old.member = false;
            m.members.put(uid, s);
            s.member = true;
        }
        init(s);
    }

    private void chat(Session s, JsonObject d) {
        String localId = str(d, "localId");
        if (!s.member || localId == null) return;
        JsonObject v = new JsonObject();
        v.addProperty("localId", localId);
        v.addProperty("userid", s.user.userid());
        v.addProperty("nickname", or(str(d, "nickname"), s.user.nickname()));
        v.addProperty("avatar", or(str(d, "avatar"), s.user.avatar()));
        v.addProperty("content", str(d, "content"));
        v.addProperty("type", "text");
        v.addProperty("state", 1);
        v.addProperty("cts", System.currentTimeMillis());
        serverOp(s.meeting, "put", CHAT, localId, v, null);
    }

    private void addMember(Session s) {
        Meeting m = s.meeting;
        String uid = s.user.userid();
        if (m.status.equals("waiting")) setStatus(m, "started", null);
        Session old = m.members.put(uid, s);
        if (old != null && old != s) old.member = false;
        s.member = true;
        m.everJoined.add(uid);
        m.lastOpt.put(uid, s.opt);
        serverOp(m, "put", USER, uid, s.opt, s);
    }

    private void init(Session s) {
        JsonObject dv = err(0);
        dv.addProperty("meetingId", s.meeting.meetingId);
        dv.add("initData", s.meeting.store);
        JsonObject r = new JsonObject();
        r.add("datavalue", dv);
        send(s, "meeting/init", r);
    }

    /** Takes the session's user out of its meeting, as when the socket closes. */
    private void leave(Session s) {
        Meeting m = s.meeting;
        if (!s.member || m == null) return;
        s.member = false;
        String uid = s.user.userid();
        if (m.members.get(uid) != s) return;
        m.members.remove(uid);
        JsonObject last = obj(get(m, USER, uid));
        if (last != null) m.lastOpt.put(uid, last);
        serverOp(m, "del", USER, uid, null, null);
    }

    private synchronized void gone(Session s) {
        s.closed = true;
        sessions.remove(s);
        leave(s);
    }

    // ---- the store ----

    private static JsonObject bucket(Meeting m, String group) {
        JsonObject g = m.store.getAsJsonObject(group);
        if (g == null) {
            g = new JsonObject();
            g.add("data", new JsonObject());
            g.add("opt", new JsonArray());
            m.store.add(group, g);
        }
        return g.getAsJsonObject("data");
    }

    private static JsonElement get(Meeting m, String group, String key) {
        JsonObject g = m.store.getAsJsonObject(group);
        JsonObject entry = g == null ? null : g.getAsJsonObject("data").getAsJsonObject(key);
        return entry == null ? null : entry.get("v");
    }

    /** Applies an ot/data body {op, g, k, v, by} to the meeting's store. */
    private static void apply(Meeting m, JsonObject d) {
        String op = str(d, "op"), key = str(d, "k");
        if ("put".equals(op)) {
            JsonObject entry = new JsonObject();
            entry.add("v", d.get("v"));
            entry.add("by", d.get("by"));
            bucket(m, str(d, "g")).add(key, entry);
        } else if ("del".equals(op)) {
            bucket(m, str(d, "g")).remove(key);
        }
    }

    private static JsonObject serverChange(Meeting m, String op, String group, String key, JsonElement v) {
        JsonObject d = new JsonObject();
        d.addProperty("op", op);
        d.addProperty("g", group);
        d.addProperty("k", key);
        if (op.equals("put")) d.add("v", v);
        d.addProperty("meetingId", m.meetingId);
        d.addProperty("by", "server");
        return d;
    }

    /** A change made by the server: applied, then sent to every member but {@code except}. */
    private void serverOp(Meeting m, String op, String group, String key, JsonElement v, Session except) {
        JsonObject d = serverChange(m, op, group, key, v);
        apply(m, d);
        sendAll(m, except, "ot/data", d);
    }

    private void setStatus(Meeting m, String status, Session except) {
        m.status = status;
        serverOp(m, "put", INFO, "status", new JsonPrimitive(status), except);
    }

    private static boolean isHost(Meeting m, String uid) {
        return uid.equals(m.hostId) || uid.equals(plain(get(m, INFO, "actingHostId"))) || get(m, "co_host", uid) != null;
    }

    // ---- helpers ----

    private void send(Session s, String channel, JsonObject data) {
        if (s.ws != null) s.ws.send(envelope(channel, data));
    }

    private void sendAll(Meeting m, Session except, String channel, JsonObject data) {
        String text = envelope(channel, data);
        for (Session s : m.members.values()) if (s != except && s.ws != null) s.ws.send(text);
    }

    private static String envelope(String channel, JsonObject data) {
        JsonObject e = new JsonObject();
        e.addProperty("Channel", channel);
        e.addProperty("From", "server");
        e.addProperty("To", "");
        e.addProperty("At", System.currentTimeMillis());
        e.addProperty("PAt", 0);
        e.addProperty("Ver", "1.11.0.6");
        e.add("Data", data);
        return e.toString();
    }

    private User byTicket(String ticket) {
        for (User u : users.values()) if (u.ticket() != null && u.ticket().equals(ticket)) return u;
        return null;
    }

    private Meeting byChannel(String channelId) {
        for (Meeting m : meetings.values()) if (m.channelId.equals(channelId)) return m;
        return null;
    }

    private static JsonObject err(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("errcode", code);
        r.addProperty("errmsg", MESSAGES.get(code));
        return r;
    }

    /** An object, or a string holding one's JSON text; otherwise null. */
    private static JsonObject obj(JsonElement e) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            JsonElement parsed = JsonParser.parseString(e.getAsString());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(JsonObject o, String key) { return text(o.get(key)); }

    private static long num(JsonObject o, String key) {
        try {
            return has(o, key) ? o.get(key).getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A string value without the surrounding quotes clients add to primitives. */
    private static String plain(JsonElement e) {
        String t = text(e);
        return t != null && t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    /** True for JSON true, or a string that is "true" or "on" once its quotes are removed. */
    private static boolean truthy(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        String t = plain(e);
        return "true".equals(t) || "on".equals(t);
    }

    private static String or(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }
}
