/*
 * Tracks HTTP requests awaiting a reply by id and hands each reply to its listener exactly once.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

public final class HttpApiCallbackRegistry {
    public static HttpApiCallbackRegistry instance;
    public final ConcurrentHashMap<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    public static synchronized HttpApiCallbackRegistry getInstance() {
        if (instance == null) {
            instance = new HttpApiCallbackRegistry();
        }
        return instance;
    }
    public final void dispatchResponse(JsonObject message,String id) {

        // Removing first means a second reply with the same id finds nothing; the completed flag
        // also guards any other path holding the same request. The message must carry errcode and
        // errmsg.
        PendingRequest request = pendingRequests.remove(id);
        // An entry without a listener is still removed, and its reply is dropped.
        if (request != null && request.listener != null) {
            synchronized (request) {
                if (!request.completed) {
                    request.completed = true;
                    int errcode = message.get("errcode").getAsInt();
                    String errmsg = message.get("errmsg").getAsString();
                    request.listener.onReceive(errcode,errmsg,message);
                }
            }
        }
    }
    /**
     * Inner and non-static, so each instance needs an enclosing registry.
     */
    public final class PendingRequest {
        public String requestId;
        public HttpApiListener listener;
        public long timestamp;
        public boolean completed;
    }
}
