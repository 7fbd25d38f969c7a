/*
 * Watches the WebSocket link with a Handler on the main looper that runs a check every 3000 ms.
 * Each check first fails pending requests that are older than the connect timeout, or whose socket
 * is closed, with a 404 network error. It then sends a ping if none is outstanding. If a ping
 * stays unanswered past 30 s, it reports the loss once and disconnects; past 60 s, it also reports
 * a one-time long timeout. While lost, it asks the controller to reconnect on every tick.
 * receivePong and connectSuccess reset the clock these durations are measured from, and a
 * successful sendPing clears both timeout flags.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import callback.CallbackListener;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.google.gson.JsonObject;

import java.util.Map;

public class AMWebWebSocketHelper {


    /**
     * Time of the last pong or successful connect; checkSending measures how long a ping has gone
     * unanswered from this value.
     */
    long currentTimeStamp = 0;
    private static final int MSG_TIMER = 1;
    private static final long DELAY_MS = 3000;

    public AMWebWebSocketHelper() {
        currentTimeStamp = System.currentTimeMillis();
        //1 发送请求
        timerHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_TIMER) {
                    checkSending();
                    //使用handler代替timer
                    timerHandler.sendEmptyMessageDelayed(MSG_TIMER, DELAY_MS);
                    return true;
                }
                return false;
            }
        });
        //5. 检测websocket是否断开连接
        timerHandler.sendEmptyMessageDelayed(MSG_TIMER, DELAY_MS);
    }


    private static AMWebWebSocketHelper instance;


    /**
     * The first call builds the instance, and building it starts the periodic checks.
     */
    public static synchronized AMWebWebSocketHelper getInstance() {
        if (instance == null) {
            instance = new AMWebWebSocketHelper();
        }
        return instance;
    }

    private Handler timerHandler;


    /**
     * True from a sent ping (or lostWebSocket) until receivePong; while true, ticks measure
     * elapsed time instead of sending another ping.
     */
    private boolean isSending = false;

    /**
     * Makes the 60 s notice fire once per ping cycle; it is also passed to
     * onWebSocketConnectSuccess and cleared by sendPing.
     */
    private boolean isTimeOut60 = false;
    private boolean isTimeOut = false;//超时的flag

    private void checkSending() {

        //超时或WebSocket未连接时，挂起的请求以网络错误结束
        HttpApiCallbackRegistry registry = HttpApiCallbackRegistry.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        for (Map.Entry<String, HttpApiCallbackRegistry.PendingRequest> entry : registry.pendingRequests.entrySet()) {
            HttpApiCallbackRegistry.PendingRequest request = entry.getValue();
            // The timeout is in seconds, hence the multiplication by 1000. A request is kept only
            // if it is within that window and the socket is open: with a 10 s timeout, a 12 s old
            // request is failed even on an open socket.
            if (currentTimeMillis - request.timestamp
                    <= AMLocalData.getInstance().getHttpConnectTimeout() * 1000) {
                WebSocketManager webSocketManager = AMWSApiClient.getInstance().webSocketManager;
                if (webSocketManager != null && webSocketManager.isOpen()) {
                    continue;
                }
            }
            // The completed flag, read and set under the request's lock, keeps the listener from
            // being called here if the request is already marked completed.
            synchronized (request) {
                if (!request.completed) {
                    request.completed = true;
                    HttpApiListener callback = request.listener;
                    if (callback != null) {
                        callback.onReceive(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, "网络错误", new JsonObject());
                    }
                }
            }
            // The entry is removed whether or not the callback ran here.
            registry.pendingRequests.remove(request.requestId);
        }


        if (!isSending) {
            sendPing();
        } else {
            //检查发送
            long sendingDuration = System.currentTimeMillis() - currentTimeStamp;
            // Example: 31 s without a pong triggers the loss notice and a disconnect, and 61 s
            // also triggers the one-time 60 s notice.
            if (sendingDuration > 30 * 1000) {//发送超过30秒，判断WebSocket是否断开
                //60秒仅仅通知一次
                if (System.currentTimeMillis() - currentTimeStamp > 60 * 1000 && !isTimeOut60) {
                    isTimeOut60 = true;
                    if (changeListener != null) {
                        changeListener.onWebSocketLostTimeout60();
                    }
                }
                //只要是发送状态，检测仅仅通知一次
                if (!isTimeOut) {
                    isTimeOut = true;
                    if (changeListener != null) {
                        changeListener.onWebSocketLost();
                    }
                    //断开连接
                    if (listener != null) {
                        listener.disconnect();
                    }
                }
            }
            //超时后每次检查都尝试重连，直到成功为止。
            if (isTimeOut && listener != null) {
                listener.reconnectWebSocket();
            }

        }
    }

    public void onResume() {
        // Checks at once, then drops any queued tick and re-posts it, so exactly one MSG_TIMER
        // remains and the next check is a full DELAY_MS away.
        checkSending();
        timerHandler.removeMessages(MSG_TIMER);
        timerHandler.sendEmptyMessageDelayed(MSG_TIMER, DELAY_MS);
    }

    public WebSocketController getListener() {
        return listener;
    }

    public void setListener(WebSocketController listener) {
        this.listener = listener;
    }


    //WebSocket发送即标记为发送ping
    public void lostWebSocket() {
        // Setting isSending makes later ticks measure elapsed time and escalate; the loss notice
        // fires only if it was not already reported this cycle.
        isSending = true;
        //只要是发送状态，检测仅仅通知一次
        if (!isTimeOut) {
            isTimeOut = true;
            if (changeListener != null) {
                changeListener.onWebSocketLost();
            }
        }
    }

    private WebSocketController listener;

    public void sendPing() {
        WebSocketManager webSocketManager = AMWSApiClient.getInstance().webSocketManager;
        // Pings only on an open socket, and a successful send starts a fresh cycle by clearing
        // both flags; otherwise it asks the controller to reconnect without marking a ping as
        // sent.
        if (webSocketManager != null && webSocketManager.isOpen()) {
            isSending = true;
            isTimeOut60 = false;
            isTimeOut = false;
            AMWSApiClient client = AMWSApiClient.getInstance();
            JsonObject object = new JsonObject();
            object.addProperty("Channel", "sys/ping");
            object.addProperty("From", "client." + AMLocalData.getInstance().deviceId());
            object.addProperty("To", "");
            object.addProperty("At", System.currentTimeMillis());
            JsonObject data = new JsonObject();
            object.addProperty("Ver", "1.11.0.6");
            object.addProperty("Data", data.toString());
            client.webSocketManager.sendMessage(object);
        } else {
            if (listener != null) {
                listener.reconnectWebSocket();
            }
        }
    }

    public void receivePong() {
        // A pong ends the outstanding ping and restarts the clock, so the next tick sends a new
        // ping.
        currentTimeStamp = System.currentTimeMillis();
        isSending = false;
    }

    public void connectSuccess() {
        // The clock is reset both before and after the listener call, so time spent in listeners
        // never counts toward the 30 s limit. Server-side setup runs only when a non-empty user id
        // exists. isTimeOut60 tells the listener whether the outage reached 60 s, and the final
        // sendPing then clears it.
        currentTimeStamp = System.currentTimeMillis();


        if (AMLocalData.getInstance().getUserId() != null && AMLocalData.getInstance().getUserId().length() > 0) {
            AMWSApiClient.getInstance().onWebSocketConnected();
            AgoraApiClient.getInstance().applyLocalAccessPoint();
        }

        if (changeListener != null) {
            changeListener.onWebSocketConnectSuccess(isTimeOut60);
        }

        currentTimeStamp = System.currentTimeMillis();
        //手动发查询一次
        sendPing();
    }

    public WebSocketStateListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(WebSocketStateListener changeListener) {
        this.changeListener = changeListener;
    }

    private WebSocketStateListener changeListener;

    /**
     * Implemented by the owner of the socket: reconnectWebSocket is called repeatedly while the
     * link is lost, and disconnect once per loss.
     */
    public interface WebSocketController extends CallbackListener {
        void reconnectWebSocket();

        void disconnect();
    }

    public interface WebSocketStateListener extends CallbackListener {

        void onWebSocketLost();

        void onWebSocketLostTimeout60();

        void onWebSocketConnectSuccess(boolean isReconnect60s);
    }

}
