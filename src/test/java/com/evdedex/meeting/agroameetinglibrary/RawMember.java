/*
 * A second meeting member for tests: a plain okhttp WebSocket that speaks the meeting protocol
 * (see the stub server's header). What the server sends is kept until await takes it.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RawMember extends WebSocketListener {
    public final String userid;
    /**
     * The Data of every message not yet taken, each with its "Channel" added.
     */
    private final List<JsonObject> received = new ArrayList<>();
    private final WebSocket webSocket;
    public String meetingId;

    public RawMember(String webSocketUrl, String userid) {
        this.userid = userid;
        webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(webSocketUrl).build(), this);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        JsonObject data = message.getAsJsonObject("Data");
        data.addProperty("Channel", message.get("Channel").getAsString());
        synchronized (received) {
            received.add(data);
        }
    }

    public void send(String channel, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("Channel", channel);
        message.addProperty("From", "client." + userid);
        message.addProperty("To", "");
        message.addProperty("At", System.currentTimeMillis());
        message.addProperty("PAt", 0);
        message.addProperty("Ver", "1.11.0.6");
        message.addProperty("Data", data.toString());
        webSocket.send(message.toString());
    }

    /**
     * Asks to join; on success becomes a member and waits for the store. Answers the join's Data.
     */
    public JsonObject join(String channelId) {
        JsonObject request = new JsonObject();
        request.addProperty("requestId", "raw-" + userid);
        request.addProperty("token", "ticket-" + userid);
        request.addProperty("userid", userid);
        request.addProperty("channelId", channelId);
        send("meeting/join", request);
        JsonObject answer = await("meeting/join", data -> true);
        if (answer.get("errcode").getAsInt() == 0) {
            meetingId = answer.get("meetingId").getAsString();
            control("meeting_api_resp", "join", null, null, null);
            await("meeting/init", data -> true);
        }
        return answer;
    }

    /**
     * A primitive goes as its JSON text, as the library sends it: true as "true", "x" as "\"x\"".
     */
    public void put(String group, String key, JsonElement value) {
        JsonObject data = change("put", group, key);
        data.add("v", value.isJsonPrimitive() ? new JsonPrimitive(value.toString()) : value);
        send("ot/data", data);
    }

    public void del(String group, String key) {
        send("ot/data", change("del", group, key));
    }

    private JsonObject change(String op, String group, String key) {
        JsonObject data = new JsonObject();
        data.addProperty("op", op);
        data.addProperty("g", group);
        data.addProperty("k", key);
        data.addProperty("meetingId", meetingId);
        data.addProperty("by", userid);
        return data;
    }

    /**
     * A meeting/control message to target, or to all others when target is null.
     */
    public void control(String group, String datakey, String target, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty("meetingId", meetingId);
        data.addProperty("by", userid);
        data.addProperty("group", group);
        data.addProperty("datakey", datakey);
        if (target != null) {
            data.addProperty("userid", target);
        }
        if (key != null) {
            data.addProperty("key", key);
            data.addProperty("value", value);
        }
        send("meeting/control", data);
    }

    /**
     * Takes the first message received on channel whose Data passes the test, waiting up to ten
     * seconds.
     */
    public JsonObject await(String channel, Predicate<JsonObject> test) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (JsonObject data : received) {
                    if (data.get("Channel").getAsString().equals(channel) && test.test(data)) {
                        received.remove(data);
                        return data;
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(userid + " got no " + channel + " message that fits");
    }

    /**
     * Takes the ot/data change of group/key, answering its "v" as text ("" for a delete) and its
     * "by" as "v@by".
     */
    public String awaitChange(String op, String group, String key) {
        JsonObject data = await("ot/data", d -> op.equals(d.get("op").getAsString())
                && group.equals(d.get("g").getAsString()) && key.equals(d.get("k").getAsString()));
        JsonElement v = data.has("v") ? data.get("v") : new JsonPrimitive("");
        return (v.isJsonPrimitive() ? v.getAsString() : v.toString()) + "@" + data.get("by").getAsString();
    }

    public void close() {
        webSocket.close(1000, "bye");
    }
}
