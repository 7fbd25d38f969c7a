/*
 * Starts and stops meeting recording and reports changes in recording state to registered
 * listeners. Start and stop each POST the stored token and meeting id to a path under the HTTP
 * client's base url. The reply reaches the caller's service listener through
 * StartRecordingCallback or StopRecordingCallback. The current state is read synchronously from
 * the recording entry of the meeting_info OT bucket, under the socket client's data lock. Pushed
 * OT changes arrive through onReceiveMessage, where a put becomes a start event and a del becomes
 * a stop event, and sendMessage delivers both to listeners on the main thread.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import network.HttpPoster;

import android.os.Handler;
import android.os.Looper;

import util.ListenerList;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.JsonPairFactory;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.OTDataManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class InMeetingRecordingControllerImpl implements IInMeetingRecordingController {

    private static final String TAG = "IInMeetingRecordingController";

    /**
     * Internal tags passed from onReceiveMessage to sendMessage; they only select which listener
     * method the switch calls.
     */
    private static final String EVENT_MEETING_RECORDING_START = "EVENT_MEETING_RECORDING_START";
    private static final String EVENT_MEETING_RECORDING_STOP = "EVENT_MEETING_RECORDING_END";

    private ListenerList mListenerList;

    private Handler handlerPost = new Handler(Looper.getMainLooper());

    public InMeetingRecordingControllerImpl() {
        mListenerList = new ListenerList();
    }

    @Override
    public void addListener(InMeetingRecordingListener listener) { mListenerList.add(listener); }
    @Override
    public void removeListener(InMeetingRecordingListener listener) {
        mListenerList.remove(listener);
    }

    public void clear() {
        // Holds the lock on the underlying collection while emptying it; deliveries already posted
        // find no listeners when they run.
        synchronized (mListenerList.listeners) {
            mListenerList.listeners.clear();
        }
    }

    @Override
    public void startMeetingRecording(InMeetingRecordingServiceListener listener) {
        String tip = "startMeetingRecording";
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "startMeetingRecording", tip);

        HttpApiClient client = HttpApiClient.getInstance();
        // Token and meeting id are read from AMLocalData at call time, so the request carries
        // whatever values are stored at that moment.
        String token = AMLocalData.getInstance().getToken();
        String meetingId = AMLocalData.getInstance().getMeetingId();
        StartRecordingCallback callback = new StartRecordingCallback(listener);
        JsonObject params = JsonPairFactory.create("token", token, "meetingId", meetingId);
        // The outcome reaches the listener through StartRecordingCallback, which passes on only
        // the status code and raw response text and drops the parsed JSON.
        HttpPoster.post(client.apiUrl + "/meeting/recording/start", params, callback);
    }
    @Override
    public void stopMeetingRecording(InMeetingRecordingServiceListener listener) {
        String tip = "stopMeetingRecording";
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "stopMeetingRecording", tip);

        HttpApiClient client = HttpApiClient.getInstance();
        String token = AMLocalData.getInstance().getToken();
        String meetingId = AMLocalData.getInstance().getMeetingId();
        StopRecordingCallback callback = new StopRecordingCallback(listener);
        JsonObject params = JsonPairFactory.create("token", token, "meetingId", meetingId);
        // Same request shape as start, sent to the stop path and answered through
        // StopRecordingCallback.
        HttpPoster.post(client.apiUrl + "/meeting/recording/stop", params, callback);
    }
    @Override
    public AMRecordingInfo getRecordingInfo() {

        AMRecordingInfo recordingInfo = null;

        AMWSApiClient client = AMWSApiClient.getInstance();
        // The socket client's data lock is held while the bucket is read, so the OT data is not
        // changed mid-read; it is released before returning.
        client.dataLock.lock();
        try {
            // 获取数据
            OTDataManager otData = client.otDataManager;
            if(otData != null) {
                JsonObject jsonRoomInfo = otData.getDataBucket("meeting_info");
                // The expected shape is meeting_info.data.recording.v, with v an object. If any
                // level is missing, for example data has no recording key, or v is no object, the
                // result stays null, meaning no recording info.
                if (jsonRoomInfo.has("data")) {
                    JsonObject jsonData = jsonRoomInfo.getAsJsonObject("data");
                    if (jsonData.has("recording")) {
                        JsonObject jsonRecording = jsonData.getAsJsonObject("recording");

                        JsonElement jsonRecordingNew = jsonRecording.get("v");

                        if (jsonRecordingNew != null && jsonRecordingNew.isJsonObject()) {
                            // The object goes through its JSON text so that Gson can map its fields
                            // onto AMRecordingInfo.
                            recordingInfo = new Gson().fromJson(jsonRecordingNew.toString(), AMRecordingInfo.class);
                        }
                    }
                }
            }
        } finally {
            client.dataLock.unlock();
        }

        return recordingInfo;
    }
    /**
     * Op is compared case-insensitively, so PUT and put both count. A put whose v is an object
     * emits a start event with the parsed info, and a del emits a stop event. Null input, a
     * missing op, any other op, or a put with a non-object v emits nothing. The old argument is
     * unused.
     */
    public void onReceiveMessage(JsonObject msgExtra, JsonObject old) {
        if(msgExtra != null) {
            if (msgExtra.has("op")) {
                String op = msgExtra.get("op").getAsString();
                if(op.equalsIgnoreCase("put")) {
                    JsonElement jsonRecordingNew = msgExtra.get("v");
                    if(jsonRecordingNew.isJsonObject()) {
                        AMRecordingInfo recordingInfo = new Gson().fromJson(jsonRecordingNew.toString(), AMRecordingInfo.class);
                        sendMessage(EVENT_MEETING_RECORDING_START, recordingInfo);
                    }
                }

                if(op.equalsIgnoreCase("del")) {
                    sendMessage(EVENT_MEETING_RECORDING_STOP, null);
                }
            }
        }
    }

    public void sendMessage(final String tag, final AMRecordingInfo recordingInfo) {
        String tip = "tag="+tag;
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "sendMessage", tip);

        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                Object[] listeners = mListenerList.getListeners();

                for (int i = 0; i < listeners.length; i ++) {
                    InMeetingRecordingListener listener = (InMeetingRecordingListener)listeners[i];
                    // The tag string selects the callback; a tag matching neither constant calls
                    // nothing for that listener.
                    switch (tag) {
                        case EVENT_MEETING_RECORDING_START:
                            listener.onMeetingRecordingStart(recordingInfo);
                            break;
                        case EVENT_MEETING_RECORDING_STOP:
                            listener.onMeetingRecordingStop();
                            break;
                    }
                }
            }
        });

    }
}
