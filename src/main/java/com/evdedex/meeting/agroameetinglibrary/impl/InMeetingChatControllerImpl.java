/*
 * Keeps the local user's chat messages until the server echoes them back, and reports adds,
 * updates and deletes to listeners on the main thread. sendTextMessage sends through AMWSApiClient
 * and keeps the message in pendingMessages with state 3, and onReceiveMessage matches echoes by
 * localId and removes them from that list. A once-per-second main-looper check marks pending
 * messages older than five seconds as state 2, which is the only state resendMessage accepts.
 * getAllChatMessage merges the pending messages with the server's chat data, sorted by timestamp.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import callback.CallbackListener;
import util.ListenerList;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.OTDataManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;
import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InMeetingChatControllerImpl implements IInMeetingChatController {

    private static final String TAG = "IInMeetingChatController";
    private static final String EVENT_CHAT_ADD = "EVENT_CHAT_ADD";
    private static final String EVENT_CHAT_UPDATE = "EVENT_CHAT_UPDATE";
    private static final String EVENT_CHAT_DELETE = "EVENT_CHAT_DELETE";
    private Handler handlerPost = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1 and grows by one per successful send, which keeps localIds distinct for sends
     * made within the same millisecond.
     */
    private int totalCount = 1;
    private List<AMChatMessageInfo> pendingMessages;//未确认接收的消息
    private Handler checkHandler;
    private ListenerList mListenerList;

    public InMeetingChatControllerImpl() {
        mListenerList = new ListenerList();
        pendingMessages = new ArrayList<>();
        // Message 0 runs checkMessage and then reschedules itself, so the check repeats every
        // second for as long as the looper runs. Other what values are left unhandled.
        checkHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == 0) {
                    checkMessage();
                    checkHandler.sendEmptyMessageDelayed(0, 1000);
                    return true;
                }
                return false;
            }
        });
        checkHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void checkMessage() {
        for (AMChatMessageInfo info : pendingMessages) {
            // A message sent at cts 10000 that is still in state 3 at time 15001 is switched to
            // state 2 and listeners get an update. At time 15000 it is not yet old enough.
            if (info.getState() == 3 && info.getCts() < (System.currentTimeMillis() - 5000)) {
                info.setState(2);
                sendMessage(EVENT_CHAT_UPDATE, info);
            }
        }
    }

    @Override
    public void addListener(InMeetingChatListener listener) {
        this.mListenerList.add(listener);
    }

    @Override
    public void removeListener(InMeetingChatListener listener) {
        this.mListenerList.remove(listener);
    }

    /**
     * An event name other than the three constants reaches no listener method.
     */
    public void sendMessage(final String eventName, final AMChatMessageInfo info) {
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                CallbackListener[] listeners = mListenerList.getListeners();

                for (int i = 0; i < listeners.length; i++) {
                    InMeetingChatListener listener = (InMeetingChatListener) listeners[i];
                    switch (eventName) {
                        case EVENT_CHAT_ADD:
                            listener.onAddChatMessage(info);
                            break;
                        case EVENT_CHAT_UPDATE:
                            listener.onUpdateChatMessage(info);
                            break;
                        case EVENT_CHAT_DELETE:
                            listener.onDeleteChatMessage(info);
                            break;
                    }
                }
            }
        });
    }

    public void onReceiveMessage(final JsonObject rawMessage, JsonObject old) {
        JsonObject v = rawMessage.getAsJsonObject("v");
        final AMChatMessageInfo info = new Gson().fromJson(v, AMChatMessageInfo.class);

        for (AMChatMessageInfo pending : pendingMessages) {
            // Matching ignores case, and on a match listeners receive the server's copy as an
            // update, not the pending one.
            if (pending.getLocalId().equalsIgnoreCase(info.getLocalId())) {
                //收到自己的消息服务器广播回来了
                sendMessage(EVENT_CHAT_UPDATE, info);
                // Returning straight after the removal means the for-each never advances its
                // iterator past the change.
                pendingMessages.remove(pending);//发出去删除
                return;
            }
        }

        // Anything that matches no pending localId, including messages from other users, is
        // reported as new.
        sendMessage(EVENT_CHAT_ADD, info);

    }

    @Override
    public void sendTextMessage(String content) {
        AMMeetingUserInfo localUser = AMWSApiClient.getInstance().getUserInfo(AMLocalData.getInstance().getUserId());
        // Without the local user's info nothing is sent, stored or reported, and the counter stays
        // unchanged.
        if (localUser != null) {
            // For userid u1, counter 2 and clock 5000, this gives u1-2-5000.
            String localId = localUser.getUserid() + "-" + totalCount + "-" + System.currentTimeMillis();
            AMWSApiClient.getInstance().sendChatMessage(localUser.getUserid(), localId, content, localUser.getNickname(), localUser.getAvatar());
            AMChatMessageInfo info = new AMChatMessageInfo();
            info.setLocalId(localId);
            info.setState(3);
            info.setAvatar(localUser.getAvatar());
            info.setType("text");
            info.setContent(content);
            info.setCts(System.currentTimeMillis());
            info.setUserid(localUser.getUserid());
            info.setNickname(localUser.getNickname());
            pendingMessages.add(info);
            sendMessage(EVENT_CHAT_ADD, info);
            totalCount++;
        }
    }

    @Override
    public void deleteMessage(String localId) {
        for (AMChatMessageInfo pending : pendingMessages) {
            if (pending.getLocalId().equalsIgnoreCase(localId)) {
                // The pending entry is removed and listeners receive the removed object. A localId
                // that is no longer pending is not found, so nothing happens.
                pendingMessages.remove(pending);
                sendMessage(EVENT_CHAT_DELETE, pending);
                return;
            }
        }
    }

    @Override
    public void resendMessage(String localId) {
        for (AMChatMessageInfo pending : pendingMessages) {
            if (pending.getLocalId().equalsIgnoreCase(localId)) {

                // Only a timed-out message in state 2 is resent, and its fresh cts restarts the
                // five-second window. A message in any other state is left as it is.
                if (pending.getState() == 2) {
                    pending.setState(3);
                    pending.setCts(System.currentTimeMillis());
                    AMWSApiClient.getInstance().sendChatMessage(pending.getUserid(), localId, pending.getContent(), pending.getNickname(), pending.getAvatar());
                    sendMessage(EVENT_CHAT_UPDATE, pending);
                }
                return;
            }
        }
    }

    @Override
    public List<AMChatMessageInfo> getAllChatMessage() {
        // Pending messages are copied first, and then the server's meeting_chat_info data is read
        // while holding AMWSApiClient's lock.
        List<AMChatMessageInfo> chatList = new ArrayList<>();
        chatList.addAll(pendingMessages);

        AMWSApiClient client = AMWSApiClient.getInstance();
        List<AMChatMessageInfo> allList = new ArrayList<>();
        client.dataLock.lock();
        OTDataManager dataManager = client.otDataManager;
        JsonObject chatInfo;
        if (dataManager != null && (chatInfo = dataManager.getDataBucket("meeting_chat_info")).has("data")) {
            JsonObject data = chatInfo.getAsJsonObject("data");
            for (String key : data.keySet()) {
                JsonObject v = data.getAsJsonObject(key).getAsJsonObject("v");
                allList.add(new Gson().fromJson(v, AMChatMessageInfo.class));
            }
        }
        client.dataLock.unlock();

        chatList.addAll(allList);
        // Sorted by cts in ascending order, so each pending message sits among the server's
        // messages by its send time.
        Collections.sort(chatList, new ChatMessageComparator());

        return chatList;
    }

    /**
     * Only the pending messages are dropped, and the listeners and the per-second check stay in
     * place.
     */
    public void clear() {
        pendingMessages.clear();
    }
}
