/*
 * Relays shared OT key-value data between the app and the meeting's socket client. Writes and
 * deletes are logged and forwarded to the AMWSApiClient singleton, and reads come straight from
 * that client's otDataManager buckets. Incoming messages given to onReceiveMessage go through
 * sendMessage, which posts one delivery to the main looper that calls every registered listener.
 * Listeners live in a single ListenerList that is shared by add, remove, clear and the posted
 * runnable.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.os.Handler;
import android.os.Looper;

import util.ListenerList;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.OTDataManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.google.gson.JsonObject;

public class InMeetingOTDataControllerImpl implements IInMeetingOTDataController {

    private static final String TAG = "IInMeetingOTDataController";

    /**
     * Bound to the main looper, so listener callbacks always run on the UI thread, whatever thread
     * the message arrived on.
     */
    private Handler handlerPost = new Handler(Looper.getMainLooper());

    private ListenerList mListenerList;

    public InMeetingOTDataControllerImpl() {
        mListenerList = new ListenerList();
    }

    @Override
    public void addListener(IInMeetingOTDataControllerListener listener) { mListenerList.add(listener); }

    @Override
    public void removeListener(IInMeetingOTDataControllerListener listener) { mListenerList.remove(listener); }

    /**
     * Locks the underlying listeners collection while emptying it; a delivery already posted but
     * not yet run finds the list empty, because the runnable reads the listeners only when it
     * executes.
     */
    public void clear() {
        synchronized (mListenerList.listeners) {
            mListenerList.listeners.clear();
        }
    }

    /**
     * Prepended to every group name in put, del and getGroup, so writes, deletes and reads all
     * address the same bucket names.
     */
    private static final String prefixName = "";

    /**
     * The old argument is ignored; only jsonData is forwarded to the listeners.
     */
    public void onReceiveMessage(JsonObject jsonData, JsonObject old) {
        sendMessage(jsonData);
    }

    @Override
    public void put(final String key, String value, String groupName) {
        String tip = "put groupName=" + groupName + " key=" + key + " value=" + value;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "put", tip);

        AMWSApiClient.getInstance().put(prefixName + groupName, key, value);
    }

    @Override
    public void del(String groupName, final String key) {
        String tip = "del groupName=" + groupName + " key=" + key;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "del", tip);

        AMWSApiClient.getInstance().delete(prefixName + groupName, key);
    }

    @Override
    public JsonObject getGroup(String groupName) {
        AMWSApiClient client = AMWSApiClient.getInstance();
        OTDataManager otData = client.otDataManager;
        // Returns null when the socket client has no OT data manager, so callers must handle a
        // null group.
        if (otData == null) {
            return null;
        }
        return otData.getDataBucket(prefixName + groupName);
    }

    public void sendMessage(final JsonObject jsonData) {

        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "sendMessage", "onReceiveMessage=");
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                // The array is taken inside the runnable, so listeners added or removed after
                // posting but before it runs are honoured.
                Object[] listeners = mListenerList.getListeners();

                for (int i = 0; i < listeners.length; i ++) {
                    IInMeetingOTDataControllerListener listener = (IInMeetingOTDataControllerListener)listeners[i];
                    listener.onReceiveMessage(jsonData);
                }
            }
        });

    }

}
