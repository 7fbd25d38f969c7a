/*
 * Owns one OkHttp WebSocket and serializes all work on it through a private HandlerThread. Sends,
 * connect, close and delivery of received text are posted there, so they run in posting order.
 * Messages sent while the socket exists but is not yet open wait in messageList and are flushed in
 * onOpen. AMWebWebSocketHelper is told of success and loss, and it calls back through
 * reconnectWebSocket and disconnect. A closed socket is torn down and reconnected automatically,
 * while a failed one is only torn down.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketManager implements AMWebWebSocketHelper.WebSocketController {
    /**
     * Null means there is no socket; it is cleared on the handler thread, which lets connect
     * create a fresh one.
     */
    WebSocket websocket;
    private OkHttpClient mClient;
    private String url;
    private WSListener wsListener;
    private static final String TAG = "WebSocketManager";
    private boolean isOpen = false;
    private List<String> messageList;
    private Handler mHandler;
    /**
     * True from socket creation until onOpen, onClosed or onFailure; it stops reconnectWebSocket
     * from starting a second connection in the meantime.
     */
    private boolean isCreating = false;

    public WebSocketManager(WSListener wsListener) {
        this.wsListener = wsListener;
        messageList = new ArrayList<>();
        //实例化OkhttpClient
        mClient = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(30, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(30, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        AMWebWebSocketHelper.getInstance().setListener(this);
        //初始化handler
        HandlerThread handlerThread = new HandlerThread("log");
        // start() must come before getLooper(), or the Handler would have no looper to post to.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

    }

    private void sendHandlerPost(Runnable runnable) {
        mHandler.post(runnable);
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Tells the listener and helper at once, on the caller's thread. It closes with code 1000
     * (normal closure) later, on the handler thread, and drops any still-queued messages.
     */
    public void destroy() {

        if (wsListener != null) {
            wsListener.onSocketClosed();
        }
        AMWebWebSocketHelper.getInstance().lostWebSocket();
        sendHandlerPost(new Runnable() {
            @Override
            public void run() {
                if (websocket != null) {
                    messageList.clear();
                    websocket.close(1000, "close");
                    websocket = null;
                }
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void sendMessage(final JsonObject message) {
        // Logged on the caller's thread before the send is posted.
        AMLogManager.getInstance().sendOTMessageWithDic(message, true);
        sendHandlerPost(new Runnable() {
            @Override
            public void run() {
                // With no socket at all the message is dropped; it is queued only while a socket
                // exists but is not yet open.
                if (websocket != null) {
                    if (isOpen) {
                        websocket.send(message.toString());
                    } else {
                        messageList.add(message.toString());
                    }
                }
            }
        });

    }

    //连接到websocket
    public void connect() {
        // The url must be set first; an empty url or an existing socket makes this a no-op.
        sendHandlerPost(new Runnable() {
            @Override
            public void run() {
                //注意这里要使用上面实例化的mClient
                if (websocket == null && url.length() > 0) {
                    isCreating = true;
                    websocket = mClient.newWebSocket(new Request.Builder().get().url(url).build(), new SocketListener());
                }
            }
        });
    }

    @Override
    public void reconnectWebSocket() {
        sendHandlerPost(new Runnable() {
            @Override
            public void run() {
                boolean isExist = websocket != null;

                AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "reconnectWebSocket", " isExist=" + isExist + " isOpen=" + isOpen);
            }
        });
        // isCreating is read on the caller's thread, so a connect already in flight suppresses a
        // second one.
        if (!isCreating) {
            connect();
        }
    }

    @Override
    public void disconnect() {
        close();
    }

    //主动关闭连接
    public void close() {
        sendHandlerPost(new Runnable() {
            @Override
            public void run() {
                // Does nothing unless the socket is open. A non-zero queueSize means outgoing
                // bytes are still pending, and cancel drops them and releases the socket at once
                // instead of closing gracefully.
                if (isOpen && websocket != null) {
                    try {
                        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "ask Closed", " size" + websocket.queueSize());
                        if (websocket.queueSize() > 0) {
                            websocket.cancel();
                        } else {
                            websocket.close(1000, "close");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }

    public class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            super.onOpen(webSocket, response);
            AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onOpen", "");
            isOpen = true;
            isCreating = false;
            AMWebWebSocketHelper.getInstance().connectSuccess();
            // The flush is posted so it runs after any send posted earlier, which keeps message
            // order; onOpen itself runs on OkHttp's thread.
            sendHandlerPost(new Runnable() {
                @Override
                public void run() {
                    //发送缓存数据
                    for (String message : messageList) {
                        websocket.send(message);
                    }
                    messageList.clear();
                }
            });
        }

        /**
         * 消息的监听，onMessage方法表示收到了返回的消息
         */
        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull final String message) {
            super.onMessage(webSocket, message);
            // Delivery moves to the handler thread so listener calls are ordered with sends and
            // state changes.
            sendHandlerPost(new Runnable() {
                @Override
                public void run() {
                    if (wsListener != null) {
                        wsListener.onMessage(message);
                    }
                }
            });
        }

        /**
         * 返回的是字节文件 ByteString
         */
        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
            // Binary frames are ignored.
            super.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            super.onClosing(webSocket, code, reason);
            // From here on, sends already on the handler queue go to messageList instead of the
            // closing socket.
            isOpen = false;
            // Answering the server's close lets OkHttp finish it and call onClosed.
            webSocket.close(code, reason);
        }


        @Override
        public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            super.onClosed(webSocket, code, reason);
            AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onClosed", "");
            isOpen = false;
            isCreating = false;
            // Both calls post in order, so the old socket is cleared before connect checks for
            // null and opens a new one to the same url.
            destroy();
            connect();
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
            super.onFailure(webSocket, t, response);
            AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onFailure", "");
            String error = "";
            if (t != null) {
                // The Throwable is serialized with Gson only for the error log.
                error = new Gson().toJson(t);
            }
            AMLogManager.getInstance().sendErrorMessageWithStr(error, TAG);
            isOpen = false;
            isCreating = false;
            // Unlike onClosed, no reconnect follows; a new connection waits for reconnectWebSocket
            // or connect.
            destroy();
        }
    }

}
