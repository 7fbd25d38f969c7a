/*
 * The meeting socket client. It owns the WebSocketManager and the OTDataManager of the logged-in
 * user, routes what the server sends (pong, shared data, init, request replies, control messages)
 * and every change of the shared store to the parts that handle it, and reads members, hosts,
 * requests, meeting info and the current share from the store. The store's layout and the
 * channels are described at the top of the stub meeting server (stubs/server).
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.impl.InMeetingServiceImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.JoinMeetingContext;
import com.evdedex.meeting.agroameetinglibrary.info.AMShareInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class AMWSApiClient implements WSListener, OTDataListener {
    private static final String TAG = "AMWSApiClient";
    public static final String GROUP_MEETING_INFO = "meeting_info";
    public static final String GROUP_USER = "meeting_user";
    public static final String GROUP_CO_HOST = "co_host";
    public static final String GROUP_SHARE = "meeting_share";

    public static AMWSApiClient instance;

    /**
     * Guards the OTDataManager's store.
     */
    public final ReentrantLock dataLock = new ReentrantLock();
    public String webSocketUrl;
    public WebSocketManager webSocketManager;
    public OTDataManager otDataManager;
    /**
     * A join asked for before the socket was open; onWebSocketConnected runs it.
     */
    public JoinMeetingContext pendingJoin;
    /**
     * The callback of the join request in flight; TimeoutCallback fails it and clears it.
     */
    public ResponseCallback joinCallback;
    private final AtomicInteger requestCount = new AtomicInteger();
    private final Gson gson = new Gson();

    public interface ResponseCallback {
        void onResponse(JsonObject response, boolean success);
    }

    public static synchronized AMWSApiClient getInstance() {
        if (instance == null) {
            instance = new AMWSApiClient();
        }
        return instance;
    }

    /**
     * Opens the meeting socket at the initialized url for the logged-in user.
     */
    public void connect() {
        otDataManager = new OTDataManager(this, AMLocalData.getInstance().getAppId(), AMLocalData.getInstance().getUserId());
        webSocketManager = new WebSocketManager(this);
        webSocketManager.setUrl(webSocketUrl);
        webSocketManager.connect();
    }

    private void send(String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("Channel", channel);
        message.addProperty("From", "client." + AMLocalData.getInstance().deviceId());
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        message.addProperty("PAt", 0);
        message.addProperty("Ver", "1.11.0.6");
        message.addProperty("Data", data.toString());
        webSocketManager.sendMessage(message);
    }

    private InMeetingServiceImpl inMeetingService() {
        return (InMeetingServiceImpl) AgoraMeetingEngine.getInstance().getInMeetingService();
    }

    public void onWebSocketConnected() {
        JoinMeetingContext join = pendingJoin;
        if (join != null) {
            pendingJoin = null;
            join.service.reallyJoinMeeting(join.params, join.listener);
        } else if (AMLocalData.getInstance().isInMeetingSocket()) {
            // back from a lost connection: ask for the meeting's state again
            JsonObject data = new JsonObject();
            data.addProperty("token", AMLocalData.getInstance().getToken());
            data.addProperty("userid", AMLocalData.getInstance().getUserId());
            data.addProperty("meetingId", AMLocalData.getInstance().getMeetingId());
            send("meeting/reload", data);
        }
    }

    public void requestJoinMeeting(final ResponseCallback callback, JsonObject request) {
        joinCallback = callback;
        HttpApiCallbackRegistry registry = HttpApiCallbackRegistry.getInstance();
        HttpApiCallbackRegistry.PendingRequest pending = registry.new PendingRequest();
        pending.requestId = "join-" + requestCount.incrementAndGet();
        pending.timestamp = System.currentTimeMillis();
        pending.listener = new HttpApiListener() {
            @Override
            public void onReceive(int errcode, String errmsg, JsonObject data) {
                // A join already failed by TimeoutCallback is not answered twice.
                if (joinCallback != callback) {
                    return;
                }
                joinCallback = null;
                data.addProperty("errcode", errcode);
                data.addProperty("errmsg", errmsg);
                callback.onResponse(data, errcode == 0);
            }
        };
        registry.pendingRequests.put(pending.requestId, pending);
        request.addProperty("requestId", pending.requestId);
        request.addProperty("token", AMLocalData.getInstance().getToken());
        request.addProperty("userid", AMLocalData.getInstance().getUserId());
        send("meeting/join", request);
    }

    /**
     * Sends a control message: datavalue is data, under group and datakey key.
     */
    public void sendMessage(JsonObject data, String group, String key) {
        JsonObject message = new JsonObject();
        message.addProperty("group", group);
        message.addProperty("datakey", key);
        message.add("datavalue", data);
        otDataManager.sendControlMessage(message);
    }

    public void sendChatMessage(String userid, String localId, String content, String nickname, String avatar) {
        JsonObject data = new JsonObject();
        data.addProperty("meetingId", AMLocalData.getInstance().getMeetingId());
        data.addProperty("userid", userid);
        data.addProperty("localId", localId);
        data.addProperty("content", content);
        data.addProperty("nickname", nickname);
        data.addProperty("avatar", avatar);
        send("meeting/chat", data);
    }

    public void put(String group, String key, String value) {
        put(group, key, new JsonPrimitive(value));
    }

    public void put(String group, String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.addProperty("g", group);
        data.addProperty("k", key);
        data.add("v", value);
        otDataManager.handlePut(data);
    }

    public void delete(String group, String key) {
        otDataManager.handleDelete(JsonPairFactory.create("g", group, "k", key));
    }

    // ---------------------------------------------------------------- incoming

    @Override
    public void onMessage(String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        AMLogManager.getInstance().sendOTMessageWithDic(message, false);
        String channel = message.get("Channel").getAsString();
        JsonObject data = message.getAsJsonObject("Data");
        switch (channel) {
            case "sys/pong":
                AMWebWebSocketHelper.getInstance().receivePong();
                break;
            case "ot/data":
                otDataManager.handleRemoteData(message);
                break;
            case "meeting/init":
                otDataManager.handleInit(message);
                break;
            case "meeting/join":
                // The meeting's info comes with the answer, so that its status is known before the
                // join callback runs.
                if (data.has("meetingInfo")) {
                    dataLock.lock();
                    JsonObject info = otDataManager.getDataBucket(GROUP_MEETING_INFO).getAsJsonObject("data");
                    for (String key : data.getAsJsonObject("meetingInfo").keySet()) {
                        JsonObject v = new JsonObject();
                        v.add("v", data.getAsJsonObject("meetingInfo").get(key));
                        v.addProperty("by", "server");
                        info.add(key, v);
                    }
                    dataLock.unlock();
                }
                HttpApiCallbackRegistry.getInstance().dispatchResponse(data, data.get("requestId").getAsString());
                break;
            case "meeting/control":
                inMeetingService().onControlMessage(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSocketClosed() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onSocketClosed", "");
    }

    @Override
    public void onSend(JsonObject data) {
        webSocketManager.sendMessage(data);
    }

    @Override
    public void onDataUpdated(JsonObject data, JsonObject old) {
        InMeetingServiceImpl service = inMeetingService();
        String group = data.get("g").getAsString();
        boolean put = "put".equalsIgnoreCase(data.get("op").getAsString());
        if ("meeting_chat_info".equals(group) && put) {
            service.chatController.onReceiveMessage(data, old);
        }
        if (GROUP_MEETING_INFO.equals(group) && "recording".equals(data.get("k").getAsString())) {
            service.recordingController.onReceiveMessage(data, old);
        }
        service.otDataController.onReceiveMessage(data, old);
        service.onDataUpdated(data, old);
    }

    @Override
    public void onInitialized(JsonObject data) {
        inMeetingService().onInitialized(data);
    }

    // ---------------------------------------------------------------- store reads

    /**
     * The data of a group of the store, a copy taken under dataLock; empty before login.
     */
    public JsonObject getGroupData(String group) {
        if (otDataManager == null) {
            return new JsonObject();
        }
        dataLock.lock();
        try {
            return otDataManager.getDataBucket(group).getAsJsonObject("data").deepCopy();
        } finally {
            dataLock.unlock();
        }
    }

    /**
     * The value of a key as text: a string put by a client is stored as its JSON text, with quotes,
     * which are taken off here. Null when the key is absent.
     */
    public String getValue(String group, String key) {
        JsonObject data = getGroupData(group);
        if (!data.has(key)) {
            return null;
        }
        return valueText(data.getAsJsonObject(key).get("v"));
    }

    /**
     * A stored value as text, a client's quoted string without its quotes.
     */
    public static String valueText(JsonElement v) {
        if (!v.isJsonPrimitive()) {
            return v.toString();
        }
        String text = v.getAsString();
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return JsonParser.parseString(text).getAsString();
        }
        return text;
    }

    public InMeetingUserInfo getUserInfo(String userid) {
        JsonObject users = getGroupData(GROUP_USER);
        if (userid == null || !users.has(userid)) {
            return null;
        }
        return gson.fromJson(users.getAsJsonObject(userid).get("v"), InMeetingUserInfo.class);
    }

    /**
     * Stores the user's info locally, without telling the others.
     */
    public void putUserInfo(String userid, InMeetingUserInfo info) {
        JsonObject v = new JsonObject();
        v.add("v", gson.toJsonTree(info));
        v.addProperty("by", otDataManager.sender);
        dataLock.lock();
        otDataManager.getDataBucket(GROUP_USER).getAsJsonObject("data").add(userid, v);
        dataLock.unlock();
    }

    /**
     * Stores the user's info and publishes the change to the others.
     */
    public void updateUserInfo(String userid, InMeetingUserInfo info) {
        put(GROUP_USER, userid, gson.toJsonTree(info));
    }

    public boolean isHost(String userid) {
        return userid != null && (userid.equalsIgnoreCase(getActingHostId()) || userid.equalsIgnoreCase(getOriginHostId())
                || getCoHostIds().contains(userid));
    }

    /**
     * The acting host, or the meeting's creator while none is set.
     */
    public String getActingHostId() {
        String actingHost = getMeetingInfo("actingHostId");
        return actingHost == null || actingHost.length() == 0 ? getOriginHostId() : actingHost;
    }

    public String getOriginHostId() {
        return getMeetingInfo("hostId");
    }

    public List<String> getCoHostIds() {
        return getRequestList(GROUP_CO_HOST);
    }

    /**
     * The user ids that are keys of the group, such as camera_request and microphone_request.
     */
    public List<String> getRequestList(String group) {
        return new ArrayList<>(getGroupData(group).keySet());
    }

    public String getMeetingInfo(String key) {
        return getValue(GROUP_MEETING_INFO, key);
    }

    /**
     * The meeting's current share, or null; with screenOnly, a whiteboard share counts as none.
     */
    public AMShareInfo getCurrentShare(boolean screenOnly) {
        JsonObject shares = getGroupData(GROUP_SHARE);
        if (!shares.has("current")) {
            return null;
        }
        AMShareInfo share = gson.fromJson(shares.getAsJsonObject("current").get("v"), AMShareInfo.class);
        return screenOnly && !"screen".equals(share.getType()) ? null : share;
    }
}
