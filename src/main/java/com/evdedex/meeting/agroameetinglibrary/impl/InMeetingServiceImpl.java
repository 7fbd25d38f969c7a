/*
 * The in-meeting service: owns the one instance of each in-meeting controller and works on
 * AMWSApiClient's store and control messages. Host actions on the meeting's settings and on other
 * members' entries are store writes; actions that the target member carries out itself travel as
 * meeting_control messages. Every store change, local or remote, and every control message comes
 * back through onDataUpdated and onControlMessage, which turn them into listener events. It is the
 * EventHandler of the RTC engine's events and AMWebWebSocketHelper's change listener. Listener
 * events are posted to the main looper.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import callback.CallbackListener;
import stream.RemoteStreamManager;
import stream.RemoteStreamState;
import util.ListenerList;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingJoinMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingOTDataController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingRecordingController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingService;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingServiceListener;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingVideoController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMShareManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWebWebSocketHelper;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.androidlib.rtc.AgoraEventHandler;
import com.evdedex.meeting.agroameetinglibrary.androidlib.rtc.EventHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.agora.base.VideoFrame;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.IVideoFrameObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Serves three roles at once: the app's in-meeting API, a listener of the RTC engine's events, and
 * the socket helper's change listener. AMWSApiClient also calls its public onControlMessage,
 * onDataUpdated and onInitialized directly.
 */
public class InMeetingServiceImpl implements IInMeetingService, EventHandler, AMWebWebSocketHelper.WebSocketStateListener {
    private static final String TAG = "IInMeetingService";
    /**
     * The group of one-off control actions such as muteAll, forceLeave and applyResult; they
     * travel as messages and are not stored.
     */
    private static final String GROUP_CONTROL = "meeting_control";
    private static final String GROUP_EXTATTR = "meeting_extattr";
    /**
     * Request groups hold one key per applicant user id; the value does not matter, since lists
     * are read from the keys.
     */
    private static final String GROUP_CAMERA_REQUEST = "camera_request";
    private static final String GROUP_MICROPHONE_REQUEST = "microphone_request";

    /**
     * One instance each, created with the service. AMWSApiClient reaches chatController,
     * recordingController and otDataController directly through these public fields when the store
     * changes.
     */
    public final InMeetingAudioControllerImpl audioController = new InMeetingAudioControllerImpl();
    public final InMeetingVideoControllerImpl videoController = new InMeetingVideoControllerImpl();
    public final InMeetingOTDataControllerImpl otDataController = new InMeetingOTDataControllerImpl();
    public final InMeetingShareControllerImpl shareController = new InMeetingShareControllerImpl();
    public final InMeetingChatControllerImpl chatController = new InMeetingChatControllerImpl();
    public final InMeetingRecordingControllerImpl recordingController = new InMeetingRecordingControllerImpl();

    /**
     * Bound to the main looper: every listener event and the RTC join timeout run there.
     */
    private final Handler handlerPost = new Handler(Looper.getMainLooper());
    /**
     * Holds IInMeetingServiceListener objects; sendMessage casts each entry back to that type.
     */
    private final ListenerList mListenerList = new ListenerList();
    private final Gson gson = new Gson();
    /**
     * True once the meeting's first init answer came; a later one is a reload after a reconnect.
     */
    private boolean loaded = false;
    /**
     * The join's choices, kept by connect() for onMeetingLeaveByNetwork.
     */
    private AgoraMeetingJoinMeetingParams joinParams;
    /**
     * Posted by connect for the join timeout and removed on the user's own RTC join, on a failed
     * joinChannel, and in cleanMeeting. When it fires, it only posts onJoinChannelTimeout and
     * leaves nothing.
     */
    private final Runnable joinTimeout = new Runnable() {
        @Override
        public void run() {
            sendMessage(listener -> listener.onJoinChannelTimeout());
        }
    };

    /**
     * The engine's raw frames, registered while in the RTC channel: its own camera's, and those
     * rendered for a remote uid, the current share's or a member's (no member: dropped).
     */
    private final IVideoFrameObserver videoFrameObserver = new IVideoFrameObserver() {
        @Override
        public boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame) {
            // Posted like every event, so listeners get the frame later on the main looper, not
            // inside the engine's callback.
            sendMessage(listener -> listener.onMySelfVideoFrame(videoFrame));
            return true;
        }

        @Override
        public boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame) {
            return true;
        }

        @Override
        public boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int mediaPlayerId) {
            return true;
        }

        @Override
        public boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame) {
            // The share controller takes frames of the share's uid and returns false for others.
            // Those go to the member whose agoraUserId equals uid, and are dropped when no member
            // matches.
            if (!shareController.onRenderVideoFrame(uid, videoFrame)) {
                InMeetingUserInfo info = getUserInfoByAgoraUserId(uid);
                if (info != null) {
                    sendMessage(listener -> listener.onUserVideoFrame(videoFrame, info.getUserid()));
                }
            }
            return true;
        }

        /**
         * 0: frames are only read.
         */
        @Override
        public int getVideoFrameProcessMode() {
            return 0;
        }

        /**
         * 0: the engine's own format.
         */
        @Override
        public int getVideoFormatPreference() {
            return 0;
        }

        @Override
        public boolean getRotationApplied() {
            return false;
        }

        @Override
        public boolean getMirrorApplied() {
            return false;
        }

        /**
         * 1 | 2: after capture and before render.
         */
        @Override
        public int getObservedFramePosition() {
            // Together, 1 and 2 ask for both positions.
            return 1 | 2;
        }
    };

    /**
     * Adding to the engine handler's listener list under its lock keeps it from changing while the
     * handler walks it. setChangeListener makes this service the socket helper's listener.
     */
    public InMeetingServiceImpl() {
        // AgoraMeetingEngine creates the RTC service, and with it the engine's event handler, first.
        AgoraEventHandler eventHandler = AgoraApiClient.getInstance().eventHandler;
        eventHandler.listenerLock.lock();
        eventHandler.listeners.add(this);
        eventHandler.listenerLock.unlock();
        AMWebWebSocketHelper.getInstance().setChangeListener(this);
    }

    /**
     * One runnable per event, run in posting order on the main looper. The listener list is read
     * when the runnable runs, so a listener removed in between no longer gets the event.
     */
    private void sendMessage(final Consumer<IInMeetingServiceListener> event) {
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                for (CallbackListener listener : mListenerList.getListeners()) {
                    event.accept((IInMeetingServiceListener) listener);
                }
            }
        });
    }

    private AMWSApiClient client() {
        return AMWSApiClient.getInstance();
    }

    /**
     * 0 when the caller may act as host, else why not.
     */
    private int checkHost() {
        // Checked in this order: without the meeting socket, the answer is SOCKET_NOT_CONNECT even
        // for a host.
        if (!AMLocalData.getInstance().isInMeetingSocket()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT;
        }
        if (!isHost()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_HOST_PERMISSION;
        }
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    /**
     * Sends a meeting_control action to userId, or to every other member when userId is null.
     */
    private void sendControl(String action, String userId, String key, String value) {
        // Message shape: group meeting_control, datakey the action, userid only when a target is
        // given, and key and value only as a pair. For example, applyResult carries userid, key
        // "camera" and value "agree".
        JsonObject data = new JsonObject();
        data.addProperty("group", GROUP_CONTROL);
        data.addProperty("datakey", action);
        if (userId != null) {
            data.addProperty("userid", userId);
        }
        if (key != null) {
            data.addProperty("key", key);
            data.addProperty("value", value);
        }
        client().otDataManager.sendControlMessage(data);
    }

    /**
     * The action is sent only when checkHost passes; either way its code is returned.
     */
    private int hostControl(String action, String userId, String key, String value) {
        int code = checkHost();
        if (code == 0) {
            sendControl(action, userId, key, value);
        }
        return code;
    }

    /**
     * The boolean is stored as a JSON primitive and read back as text. For example,
     * setLockMeeting(true) puts true, and isLockMeeting then reads "true".
     */
    private int setMeetingValue(String group, String key, boolean value) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "set " + group, key + "=" + value);
        int code = checkHost();
        if (code == 0) {
            client().put(group, key, new JsonPrimitive(value));
        }
        return code;
    }

    /**
     * A meeting_info permission key: true while absent.
     */
    private boolean allowed(String key) {
        // Only the exact text "false" denies. An absent key gives null and counts as allowed, as
        // does any other text.
        return !"false".equals(client().getMeetingInfo(key));
    }

    /**
     * The text of an entry's or a change's "v": a string a client put is its JSON text, with quotes.
     */
    private static String text(JsonObject entry) {
        // "" for a null entry or one without "v", so callers can test length without a null check.
        if (entry == null || !entry.has("v")) {
            return "";
        }
        return AMWSApiClient.valueText(entry.get("v"));
    }

    /**
     * Publishes a change of a member's entry; the change is made on a copy read from the store.
     * PARAM_EMPTY when userId is no member.
     */
    private int updateMember(String userId, Consumer<InMeetingUserInfo> change) {
        // getUserInfo parses a deep copy of the store, so change edits that copy, and
        // updateUserInfo puts the whole entry, which every member receives as a store change.
        if (!AMLocalData.getInstance().isInMeetingSocket()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT;
        }
        InMeetingUserInfo info = client().getUserInfo(userId);
        if (info == null) {
            // No entry for userId: nothing is changed or sent.
            return AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY;
        }
        change.accept(info);
        client().updateUserInfo(userId, info);
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    /**
     * A control message that the server relayed from another member.
     */
    public void onControlMessage(JsonObject data) {
        // A message without "group" counts as "", and with it any group other than share and
        // control, is ignored.
        String group = data.has("group") ? data.get("group").getAsString() : "";
        if (AMWSApiClient.GROUP_SHARE.equals(group)) {
            shareController.onControlMessage(data);
            return;
        }
        if (!GROUP_CONTROL.equals(group)) {
            return;
        }
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onControlMessage", data.toString());
        switch (data.get("datakey").getAsString()) {
            case "forceLeave":
                // The event is posted before leaveMeeting, but it runs on the main looper after
                // leaveMeeting has sent "leave" and cleaned the meeting.
                sendMessage(listener -> listener.onMeetingForceLeave());
                leaveMeeting();
                break;
            case "muteAll":
                // The member closes its own microphone with the host-to-all reason, then the event
                // follows.
                audioController.openMicrophone(false, true, InMeetingUserInfoReason.REASON_HOST_TO_ALL);
                sendMessage(listener -> listener.onMeetingMuteAll());
                break;
            case "unMuteAll":
                // Only an event: the microphone stays as it is until the member opens it.
                sendMessage(listener -> listener.onMeetingUnMuteAll());
                break;
            case "closeMicrophone":
                audioController.openMicrophone(false, true);
                break;
            case "closeCamera":
                videoController.openCamera(false, true);
                break;
            case "askOpenMicrophone":
                sendMessage(listener -> listener.onAskOpenMicrophone());
                break;
            case "askOpenCamera":
                sendMessage(listener -> listener.onAskOpenCamera());
                break;
            case "applyResult":
                // The value is "agree" or "refuse", as answerRequest sends. Key "camera" gives the
                // camera result, and any other key gives the microphone one.
                final String result = data.get("value").getAsString();
                if ("camera".equals(data.get("key").getAsString())) {
                    sendMessage(listener -> listener.onApplyOpenCameraResult(result));
                } else {
                    sendMessage(listener -> listener.onApplyOpenMicrophoneResult(result));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A change of the store, local or remote.
     */
    public void onDataUpdated(JsonObject data, JsonObject old) {
        // Each change carries g, k, by and op. By is read from data for every group and passed to
        // the events that name it.
        final String group = data.get("g").getAsString();
        final String key = data.get("k").getAsString();
        final String by = data.get("by").getAsString();
        // Any op other than exactly "put" is handled as a delete.
        final boolean put = "put".equals(data.get("op").getAsString());
        // A local put of a new key has no old entry, a remote one an empty one.
        boolean isNew = old == null || old.size() == 0;
        switch (group) {
            case AMWSApiClient.GROUP_USER:
                // When an entry is deleted, other members' leave events are posted only for
                // others, while onMeetingUserRemoveData is posted for every key, the user's own
                // too.
                if (!put) {
                    if (!key.equalsIgnoreCase(getMyUserID())) {
                        sendMessage(listener -> listener.onMeetingOtherUserLeave(key));
                    }
                    sendMessage(listener -> listener.onMeetingUserRemoveData(key));
                } else if (isNew) {
                    sendMessage(listener -> listener.onMeetingUserJoin(key));
                    if (key.equalsIgnoreCase(getMyUserID())) {
                        sendMessage(listener -> listener.onMeetingMySelfJoin(key));
                    }
                    sendMessage(listener -> listener.onMeetingUserLoadData(key));
                } else {
                    // Both the old and new "v" are parsed into InMeetingUserInfo, and their fields
                    // are compared one by one.
                    onMemberChanged(gson.fromJson(old.get("v"), InMeetingUserInfo.class),
                            gson.fromJson(data.get("v"), InMeetingUserInfo.class), by, key);
                }
                break;
            case AMWSApiClient.GROUP_MEETING_INFO:
                onMeetingInfoChanged(key, by, data, old);
                break;
            case AMWSApiClient.GROUP_CO_HOST:
                // A put to a key that already exists reports an added co-host again.
                if (put) {
                    sendMessage(listener -> listener.onMeetingAddCoHost(key, by));
                } else {
                    sendMessage(listener -> listener.onMeetingRemoveCoHost(key, by));
                }
                break;
            case GROUP_CAMERA_REQUEST:
                if (put) {
                    sendMessage(listener -> listener.onMeetingAddCameraRequest(key));
                } else {
                    sendMessage(listener -> listener.onMeetingDeleteCameraRequest(key));
                }
                break;
            case GROUP_MICROPHONE_REQUEST:
                if (put) {
                    sendMessage(listener -> listener.onMeetingAddMicrophoneRequest(key));
                } else {
                    sendMessage(listener -> listener.onMeetingDeleteMicrophoneRequest(key));
                }
                break;
            case GROUP_EXTATTR:
                // The value's text, for example "true" after setMeetingExtattrInfoValue(tag,
                // true).
                final String value = text(data);
                sendMessage(listener -> listener.onMeetingExtattrPermissionChange(key, by, value));
                break;
            case AMWSApiClient.GROUP_SHARE:
                shareController.onDataUpdated(data, old);
                break;
            default:
                break;
        }
    }

    /**
     * One event per changed field, in this order. Microphone, camera, raisehand and reserved are
     * compared with equals on the before value, so these must be non-null there; nickname and
     * avatar may be null on either side.
     */
    private void onMemberChanged(final InMeetingUserInfo before, final InMeetingUserInfo after, final String by, final String userId) {
        if (!before.getMicrophone().equals(after.getMicrophone())) {
            sendMessage(listener -> listener.onMeetingUserMicrophoneChange(after.getMicrophone(), by, userId));
        }
        if (!before.getCamera().equals(after.getCamera())) {
            sendMessage(listener -> listener.onMeetingUserCameraChange(after.getCamera(), by, userId));
        }
        if (!Objects.equals(before.getNickname(), after.getNickname())) {
            sendMessage(listener -> listener.onMeetingUserNickNameChange(after.getNickname(), by, userId));
        }
        if (!Objects.equals(before.getAvatar(), after.getAvatar())) {
            sendMessage(listener -> listener.onMeetingUserAvatarChange(after.getAvatar(), by, userId));
        }
        if (!before.getRaisehand().equals(after.getRaisehand())) {
            sendMessage(listener -> listener.onMeetingUserRaiseHandChange(userId, after.getRaisehand()));
        }
        if (!before.getReserved().equals(after.getReserved())) {
            sendMessage(listener -> listener.onMeetingUserReservedChange(userId, after.getReserved()));
        }
    }

    /**
     * Permission events carry only who changed the value; listeners read the new value through the
     * getters.
     */
    private void onMeetingInfoChanged(String key, final String by, JsonObject data, JsonObject old) {
        switch (key) {
            case "allowCamera":
                sendMessage(listener -> listener.onMeetingPermissionCameraChange(by));
                break;
            case "allowMicrophone":
                sendMessage(listener -> listener.onMeetingPermissionMicrophoneChange(by));
                break;
            case "allowRaiseHand":
                sendMessage(listener -> listener.onMeetingPermissionRaiseHandChange(by));
                break;
            case "allowChangeName":
                sendMessage(listener -> listener.onMeetingPermissionNickNameChange(by));
                break;
            case "lock":
                sendMessage(listener -> listener.onMeetingLockMeetingChange(by));
                break;
            case "muteUponEntry":
                sendMessage(listener -> listener.onMeetingPermissionMuteAttendeesUponEntryChange(by));
                break;
            case "actingHostId":
                // Unset puts "": the event names the member that was acting host.
                final boolean set = text(data).length() > 0;
                // For example, putting "bob" posts ("bob", by, "set"); a later put of "" reads
                // "bob" from the old entry and posts ("bob", by, "unset").
                final String userId = set ? text(data) : text(old);
                sendMessage(listener -> listener.onMeetingActingHostChange(userId, by, set ? "set" : "unset"));
                break;
            case "status":
                // onMeetingEnd is posted, then cleanMeeting runs at once. Listeners therefore run
                // after the store has been emptied and must not expect members there.
                if ("finished".equals(text(data))) {
                    sendMessage(listener -> listener.onMeetingEnd());
                    cleanMeeting();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The server's init answer: the whole store of the meeting.
     */
    public void onInitialized(JsonObject data) {
        // A failed init changes nothing: loaded stays false, so the next successful one still
        // counts as the first.
        if (data.get("errcode").getAsInt() != 0) {
            return;
        }
        // Only the first successful init after cleanMeeting reports joins; any later one is a
        // reload.
        if (loaded) {
            sendMessage(listener -> listener.onReLoadData());
            return;
        }
        loaded = true;
        // Own join events come first. The loop then posts UserLoadData for every member in the
        // store at this moment, the user's own id included.
        final String myId = getMyUserID();
        sendMessage(listener -> listener.onMeetingUserJoin(myId));
        sendMessage(listener -> listener.onMeetingMySelfJoin(myId));
        for (final String userId : getInMeetingUserList()) {
            sendMessage(listener -> listener.onMeetingUserLoadData(userId));
        }
    }

    @Override
    public void addListener(IInMeetingServiceListener listener) {
        mListenerList.add(listener);
    }

    @Override
    public void removeListener(IInMeetingServiceListener listener) {
        mListenerList.remove(listener);
    }

    @Override
    public IInMeetingAudioController getInMeetingAudioController() {
        return audioController;
    }

    @Override
    public IInMeetingVideoController getInMeetingVideoController() {
        return videoController;
    }

    @Override
    public IInMeetingOTDataController getInMeetingOTDataController() {
        return otDataController;
    }

    @Override
    public IInMeetingShareController getInMeetingShareController() {
        return shareController;
    }

    @Override
    public IInMeetingChatController getInMeetingChatController() {
        return chatController;
    }

    @Override
    public IInMeetingRecordingController getInMeetingRecordingController() {
        return recordingController;
    }

    @Override
    public boolean prepareRtcVideo(View videoCanvas, String userId) {
        // Defaults: hidden render mode and mirror mode 0.
        return prepareRtcVideo(videoCanvas, userId, Constants.RENDER_MODE_HIDDEN, 0);
    }

    @Override
    public boolean prepareRtcVideo(View videoCanvas, String userId, int renderMode, int mirrorMode) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "prepareRtcVideo", "userId=" + userId + " renderMode=" + renderMode);
        // The result is whatever setupVideoView returns for this user's view.
        return AgoraApiClient.getInstance().setupVideoView(userId, videoCanvas, false, renderMode, mirrorMode);
    }

    @Override
    public void removeRtcVideo(View videoCanvas, String userId) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "removeRtcVideo", "userId=" + userId);
        AgoraApiClient.getInstance().releaseVideoView(videoCanvas, userId);
    }

    @Override
    public void removeRtcVideoByAgoraId(int agoraId) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "removeRtcVideoByAgoraId", "agoraId=" + agoraId);
        AgoraApiClient.getInstance().clearVideoCanvas(agoraId);
    }

    @Override
    public void connect() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "connect", "");
        // Precondition: the user's own member entry must be in the store, since me is read without
        // a null check; connect belongs after onMeetingMySelfJoin.
        AMLocalData localData = AMLocalData.getInstance();
        InMeetingUserInfo me = getCurrentUserInfo();
        localData.setAgoraUserId(me.getAgoraUserId());
        localData.setAgoraShareUserId(me.getAgoraShareUserId());
        // A fresh copy of the join's choices, taken from AMLocalData for onMeetingLeaveByNetwork.
        joinParams = new AgoraMeetingJoinMeetingParams();
        joinParams.channelId = localData.getChannelId();
        joinParams.password = localData.getPassword();
        joinParams.nickname = localData.getNickName();
        joinParams.avatar = localData.getAvatar();
        joinParams.reserved = me.getReserved();
        joinParams.camera = localData.isCamera();
        joinParams.microphone = localData.isMicrophone();
        joinParams.speaker = localData.isDefaultSpeaker();
        // Posted first: the engine may report the join before joinChannel returns.
        handlerPost.postDelayed(joinTimeout, localData.getJoinMeetingTimeout() * 1000L);
        AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
        RtcEngine engine = agoraApiClient.getOrCreateEngine();
        // Registered before the join so that frames flow from the start; cleanMeeting unregisters
        // it by passing null.
        engine.registerVideoFrameObserver(videoFrameObserver);
        final int code = engine.joinChannel(localData.getAgoraUserToken(),
                localData.getChannelId(), me.getAgoraUserId(), agoraApiClient.channelOptions);
        // A non-zero return means the join was refused at once: the timeout is withdrawn and the
        // engine's code goes to onMeetingConnectFailure.
        if (code != 0) {
            handlerPost.removeCallbacks(joinTimeout);
            sendMessage(listener -> listener.onMeetingConnectFailure(code));
        }
    }

    @Override
    public int muteAll() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "muteAll", "");
        // A null user id makes sendControl address every other member.
        return hostControl("muteAll", null, null, null);
    }

    @Override
    public int unMuteAll() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "unMuteAll", "");
        return hostControl("unMuteAll", null, null, null);
    }

    @Override
    public InMeetingUserInfo getUserInfoById(String userId) {
        return client().getUserInfo(userId);
    }

    @Override
    public InMeetingUserInfo getUserInfoByAgoraUserId(long agoraUserId) {
        // A linear scan over the members' entries that returns the first whose agoraUserId
        // matches, or null. Each step parses a fresh copy of the user group.
        for (String userId : getInMeetingUserList()) {
            InMeetingUserInfo info = client().getUserInfo(userId);
            if (info.getAgoraUserId() == agoraUserId) {
                return info;
            }
        }
        return null;
    }

    @Override
    public long getInMeetingUserCount() {
        // The number of keys in the user group, the user's own included.
        return getInMeetingUserList().size();
    }

    @Override
    public List<String> getInMeetingUserList() {
        return new ArrayList<>(client().getGroupData(AMWSApiClient.GROUP_USER).keySet());
    }

    @Override
    public int forceLeaveUser(String userId, boolean kick) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "forceLeaveUser", "userId=" + userId + " kick=" + kick);
        // The message goes to userId only. That member's onControlMessage posts
        // onMeetingForceLeave and leaves.
        return hostControl("forceLeave", userId, null, null);
    }

    @Override
    public String getCurrentMeetingID() {
        return AMLocalData.getInstance().getMeetingId();
    }

    @Override
    public String getCurrentChannelID() {
        return AMLocalData.getInstance().getChannelId();
    }

    @Override
    public String getMyUserID() {
        return AMLocalData.getInstance().getUserId();
    }

    @Override
    public boolean allowChangeName() {
        return allowed("allowChangeName");
    }

    @Override
    public int setAllowChangeName(boolean change) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "allowChangeName", change);
    }

    @Override
    public boolean isLockMeeting() {
        // Unlike allowed, an absent key means false here: only the text "true" locks.
        return "true".equals(client().getMeetingInfo("lock"));
    }

    @Override
    public int setLockMeeting(boolean isLock) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "lock", isLock);
    }

    @Override
    public boolean allowRaiseHand() {
        return allowed("allowRaiseHand");
    }

    @Override
    public int setAllowRaiseHand(boolean allow) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "allowRaiseHand", allow);
    }

    @Override
    public boolean allowCamera() {
        return allowed("allowCamera");
    }

    @Override
    public boolean isMuteAttendeesUponEntry() {
        return "true".equals(client().getMeetingInfo("muteUponEntry"));
    }

    @Override
    public int setMuteAttendeesUponEntry(boolean isMute) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "muteUponEntry", isMute);
    }

    @Override
    public int setAllowCamera(boolean camera) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "allowCamera", camera);
    }

    @Override
    public boolean allowMicrophone() {
        return allowed("allowMicrophone");
    }

    @Override
    public int setAllowMicrophone(boolean microphone) {
        return setMeetingValue(AMWSApiClient.GROUP_MEETING_INFO, "allowMicrophone", microphone);
    }

    @Override
    public String getMeetingTitle() {
        return client().getMeetingInfo("title");
    }

    @Override
    public List<String> getInMeetingCoHostList() {
        return client().getCoHostIds();
    }

    @Override
    public void applyOpenCamera() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "applyOpenCamera", "");
        // No permission check: any member can put its own id into the request group. The hosts see
        // it as onMeetingAddCameraRequest through onDataUpdated.
        client().put(GROUP_CAMERA_REQUEST, getMyUserID(), new JsonPrimitive(true));
    }

    @Override
    public void applyOpenMicrophone() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "applyOpenMicrophone", "");
        client().put(GROUP_MICROPHONE_REQUEST, getMyUserID(), new JsonPrimitive(true));
    }

    @Override
    public void recallOpenCamera() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "recallOpenCamera", "");
        // Deletes the user's own key; other members see onMeetingDeleteCameraRequest.
        client().delete(GROUP_CAMERA_REQUEST, getMyUserID());
    }

    @Override
    public void recallOpenMicrophone() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "recallOpenMicrophone", "");
        client().delete(GROUP_MICROPHONE_REQUEST, getMyUserID());
    }

    @Override
    public boolean isApplyOpenCamera() {
        // True while the user's own id is a key of the request group.
        return getApplyOpenCameraList().contains(getMyUserID());
    }

    @Override
    public boolean isApplyOpenMicrophone() {
        return getApplyOpenMicrophoneList().contains(getMyUserID());
    }

    @Override
    public List<String> getApplyOpenMicrophoneList() {
        return client().getRequestList(GROUP_MICROPHONE_REQUEST);
    }

    @Override
    public List<String> getApplyOpenCameraList() {
        return client().getRequestList(GROUP_CAMERA_REQUEST);
    }

    /**
     * Takes the request off the list and tells the applicant the result.
     */
    private int answerRequest(String group, String device, String userId, String result) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "answerRequest", device + " userId=" + userId + " " + result);
        int code = checkHost();
        if (code == 0) {
            // The request is deleted first, then the applicant is told. Both happen only after
            // checkHost passes, and the applicant gets onApplyOpenCameraResult or
            // onApplyOpenMicrophoneResult with this result.
            client().delete(group, userId);
            sendControl("applyResult", userId, device, result);
        }
        return code;
    }

    @Override
    public int agreeApplyOpenCamera(String userId) {
        return answerRequest(GROUP_CAMERA_REQUEST, "camera", userId, "agree");
    }

    @Override
    public int agreeApplyOpenMicrophone(String userId) {
        return answerRequest(GROUP_MICROPHONE_REQUEST, "microphone", userId, "agree");
    }

    @Override
    public int refuseApplyOpenMicrophone(String userId) {
        return answerRequest(GROUP_MICROPHONE_REQUEST, "microphone", userId, "refuse");
    }

    @Override
    public int refuseApplyOpenCamera(String userId) {
        return answerRequest(GROUP_CAMERA_REQUEST, "camera", userId, "refuse");
    }

    @Override
    public InMeetingUserInfo getCurrentUserInfo() {
        return client().getUserInfo(getMyUserID());
    }

    @Override
    public int raiseHand(final boolean raiseHand) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "raiseHand", "raiseHand=" + raiseHand);
        // Stored as "on" or "off"; onMemberChanged reports the change when the text differs.
        return updateMember(getMyUserID(), info -> info.setRaisehand(raiseHand ? "on" : "off"));
    }

    @Override
    public void changeReserved(final String reserved) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeReserved", "reserved=" + reserved);
        // updateMember's code is not returned, since this method is void.
        updateMember(getMyUserID(), info -> info.setReserved(reserved));
    }

    @Override
    public int changeNickName(final String userName) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeNickName", "userName=" + userName);
        // A host may rename itself even while renaming is not allowed.
        if (!allowChangeName() && !isHost()) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
        }
        return updateMember(getMyUserID(), info -> {
            info.setNickname(userName);
            // The reason travels with the entry, so other members can tell a self-made change from
            // a host's change.
            info.getReason().setNicknameReason(InMeetingUserInfoReason.REASON_MYSELF);
        });
    }

    @Override
    public int changeAvatar(final String avatarUrl) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeAvatar", "avatarUrl=" + avatarUrl);
        return updateMember(getMyUserID(), info -> {
            info.setAvatar(avatarUrl);
            info.getReason().setAvatarReason(InMeetingUserInfoReason.REASON_MYSELF);
        });
    }

    @Override
    public int changeNickNameByHost(String host, final String nickName) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeNickNameByHost", "userId=" + host + " nickName=" + nickName);
        int code = checkHost();
        if (code != 0) {
            return code;
        }
        // The entry changed is the member whose id is the host parameter, with the reason
        // host-to-me.
        return updateMember(host, info -> {
            info.setNickname(nickName);
            info.getReason().setNicknameReason(InMeetingUserInfoReason.REASON_HOST_TO_ME);
        });
    }

    @Override
    public int offRaiseHandByHost(String host) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "offRaiseHandByHost", "userId=" + host);
        int code = checkHost();
        if (code != 0) {
            return code;
        }
        // Only switches the hand off; a host cannot raise another member's hand here.
        return updateMember(host, info -> info.setRaisehand("off"));
    }

    /**
     * Closing is done by the member; opening is asked of it.
     */
    @Override
    public int setOpenMicrophoneByHost(boolean enable, String host) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setOpenMicrophoneByHost", "enable=" + enable + " userId=" + host);
        // True sends askOpenMicrophone, which the member sees as onAskOpenMicrophone; false sends
        // closeMicrophone, which the member's audio controller carries out.
        return hostControl(enable ? "askOpenMicrophone" : "closeMicrophone", host, null, null);
    }

    @Override
    public int setOpenCameraByHost(boolean enable, String host) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setOpenCameraByHost", "enable=" + enable + " userId=" + host);
        return hostControl(enable ? "askOpenCamera" : "closeCamera", host, null, null);
    }

    private int setActingHost(String userId) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setActingHost", "userId=" + userId);
        int code = checkHost();
        if (code == 0) {
            // Stored as a string; getActingHostId reads it back, taking off the quotes of a
            // client's string.
            client().put(AMWSApiClient.GROUP_MEETING_INFO, "actingHostId", userId);
        }
        return code;
    }

    @Override
    public int setActingHostByHost(String host) {
        return setActingHost(host);
    }

    /**
     * Puts "" rather than deleting the key, so that every member's event can name the former one.
     */
    @Override
    public int unActingHostByHost(String host) {
        // The argument is not used: the acting host is always cleared.
        return setActingHost("");
    }

    @Override
    public int setCoHostByHost(String host) {
        // getCoHostIds reads keys only, so the stored true merely marks the member.
        return setMeetingValue(AMWSApiClient.GROUP_CO_HOST, host, true);
    }

    @Override
    public int unCoHostByHost(String host) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "unCoHostByHost", "userId=" + host);
        int code = checkHost();
        if (code == 0) {
            client().delete(AMWSApiClient.GROUP_CO_HOST, host);
        }
        return code;
    }

    @Override
    public boolean isHost() {
        // True for the acting host, the meeting's creator or any co-host.
        return client().isHost(getMyUserID());
    }

    @Override
    public boolean isActingHost() {
        // Since getActingHostId falls back to the creator, the creator counts as acting host while
        // none is set.
        return getMyUserID().equalsIgnoreCase(client().getActingHostId());
    }

    @Override
    public boolean isCoHost() {
        // An exact match, case-sensitive, unlike the equalsIgnoreCase checks beside it.
        return client().getCoHostIds().contains(getMyUserID());
    }

    @Override
    public boolean isOriginHost() {
        return getMyUserID().equalsIgnoreCase(client().getOriginHostId());
    }

    @Override
    public void cleanMeeting() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "cleanMeeting", "");
        // The order matters. The join timeout is withdrawn, the frame observer is removed before
        // leaving the channel, and engineReady is cleared, so that openMicrophone and openCamera
        // see no engine.
        handlerPost.removeCallbacks(joinTimeout);
        AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
        RtcEngine engine = agoraApiClient.getOrCreateEngine();
        engine.registerVideoFrameObserver(null);
        engine.leaveChannel();
        agoraApiClient.engineReady = false;
        audioController.clear();
        otDataController.clear();
        chatController.clear();
        recordingController.clear();
        shareController.clear();
        // The local meeting data goes first; the store is then replaced under dataLock so readers
        // never see it half-cleared.
        AMLocalData.getInstance().leave();
        AMWSApiClient client = client();
        client.dataLock.lock();
        client.otDataManager.data = new JsonObject();
        client.dataLock.unlock();
        // Reset so that the next meeting's first init reports joins again instead of onReLoadData.
        loaded = false;
    }

    @Override
    public void leaveMeeting() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "leaveMeeting", "");
        // Sent to every other member while the socket state is still that of the meeting, then
        // everything is cleared locally.
        sendControl("leave", null, null, null);
        cleanMeeting();
    }

    @Override
    public boolean getValueFromMeetingExtattrInfoTag(String tag) {
        // Only the text "true" counts; an absent tag reads as false.
        return "true".equals(client().getValue(GROUP_EXTATTR, tag));
    }

    @Override
    public int setMeetingExtattrInfoValue(String tag, boolean value) {
        return setMeetingValue(GROUP_EXTATTR, tag, value);
    }

    @Override
    public int endMeeting() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "endMeeting", "");
        // Sends "end" to every other member and does not clean up locally. The local end follows
        // only when a status change to "finished" reaches onMeetingInfoChanged.
        return hostControl("end", null, null, null);
    }

    // ---------------------------------------------------------------- RTC events

    @Override
    public void onJoinChannelSuccess(String channelName, int uid, int elapsed) {
        AMLocalData localData = AMLocalData.getInstance();
        // The share's uid joins in its own right, and only the share controller handles it. Any
        // uid other than the share's and the user's own is ignored.
        if (uid == localData.getAgoraShareUserId()) {
            shareController.onShareJoinChannelSuccess();
            return;
        }
        if (uid != localData.getAgoraUserId()) {
            return;
        }
        handlerPost.removeCallbacks(joinTimeout);
        AgoraApiClient.getInstance().engineReady = true;
        // The controllers act only on a change, so each device starts from the opposite of the
        // join's choice; a refused opening closes it again, in the engine and in the member's entry.
        boolean microphone = localData.isMicrophone();
        boolean camera = localData.isCamera();
        localData.setMicrophone(!microphone);
        localData.setCamera(!camera);
        int microphoneCode = audioController.openMicrophone(microphone);
        int cameraCode = videoController.openCamera(camera);
        if (microphoneCode != 0) {
            localData.setMicrophone(true);
            audioController.openMicrophone(false);
        }
        if (cameraCode != 0) {
            localData.setCamera(true);
            videoController.openCamera(false);
        }
        // The stored choice picks the audio route once, after the join.
        if (localData.isDefaultSpeaker()) {
            audioController.changeToSpeaker();
        } else {
            audioController.changeToReceiver();
        }
        // Only StatusDenied asks for permission; any other failure just leaves the device closed.
        // Both devices denied give one combined event instead of two.
        int denied = AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied;
        if (microphoneCode == denied && cameraCode == denied) {
            sendMessage(listener -> listener.onAskPermissionOpenMicrophoneAndCamera());
        } else if (microphoneCode == denied) {
            sendMessage(listener -> listener.onAskPermissionOpenMicrophone());
        } else if (cameraCode == denied) {
            sendMessage(listener -> listener.onAskPermissionOpenCamera());
        }
        // Always posted, and always last: it follows any permission event, even when both devices
        // failed.
        sendMessage(listener -> listener.onMeetingConnectSuccess());
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Every uid is shown to the share controller first; a member event follows only when the
        // uid belongs to a member.
        shareController.onFirstRemoteVideoDecoded(uid, width, height);
        final InMeetingUserInfo info = getUserInfoByAgoraUserId(uid);
        if (info != null) {
            sendMessage(listener -> listener.onFirstVideoDecoded(info.getUserid()));
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        // Tracks per-uid presence in the RTC channel for RemoteStreamManager; no listener event is
        // sent.
        RemoteStreamManager.getInstance().getState(uid).inRtcChannel = true;
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        RemoteStreamManager.getInstance().getState(uid).inRtcChannel = false;
    }

    @Override
    public void onRtcStats(final IRtcEngineEventHandler.RtcStats stats) {
        sendMessage(listener -> listener.onRtcStats(stats));
    }

    /**
     * Reported for the local user only (uid 0).
     */
    @Override
    public void onNetworkQuality(int uid, final int txQuality, final int rxQuality) {
        // The event names the user's own id, since only uid 0 is reported here.
        final String userId = getMyUserID();
        sendMessage(listener -> listener.onNetworkQuality(userId, txQuality, rxQuality));
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
    }

    @Override
    public void onLastmileQuality(int quality) {
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
    }

    /**
     * Uid 0 is the local user; a speaker with volume 0 is silent.
     */
    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
            if (speaker.volume == 0) {
                continue;
            }
            if (speaker.uid == 0) {
                final long agoraUserId = AMLocalData.getInstance().getAgoraUserId();
                sendMessage(listener -> listener.onMeetingMyselfSpeak(agoraUserId));
            } else {
                final long agoraUserId = speaker.uid;
                InMeetingUserInfo info = getUserInfoByAgoraUserId(agoraUserId);
                final String userId = info == null ? null : info.getUserid();
                // A uid with no member entry is still reported, with a null user id.
                sendMessage(listener -> listener.onMeetingOtherUserSpeak(agoraUserId, userId));
            }
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        // The route is stored first, so the audio controller's listeners read the new one.
        AMLocalData.getInstance().setAgoraAudioOutputRouting(routing);
        audioController.sendMessage(routing);
    }

    @Override
    public void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
        // Only the primary screen source goes to the share controller; every other source is taken
        // as the camera.
        if (source == Constants.VideoSourceType.VIDEO_SOURCE_SCREEN_PRIMARY) {
            shareController.onScreenCaptureStateChanged(state);
        } else {
            // the camera's switch is done: openCamera may act again
            AMLocalData.getInstance().setHadSwitchCameraResult(true);
        }
    }

    @Override
    public void onError(final int err) {
        sendMessage(listener -> listener.onRTCDidOccurError(err));
    }

    @Override
    public void onVideoSubscribeStateChanged(String channel, int uid, final int oldState, final int newState, int elapseSinceLastState) {
        RemoteStreamState state = RemoteStreamManager.getInstance().getState(uid);
        // Both fields get the new state.
        state.videoSubscribeState = newState;
        state.status = newState;
        // 3: subscribed
        state.subscribed = newState == 3;
        // Listeners hear only of uids that belong to members; others update RemoteStreamManager
        // only.
        final InMeetingUserInfo info = getUserInfoByAgoraUserId(uid);
        if (info != null) {
            sendMessage(listener -> listener.onVideoSubscribeStateChanged(info.getUserid(), oldState, newState));
        }
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    @Override
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    @Override
    public void onVideoSizeChanged(Constants.VideoSourceType source, int uid, int width, int height, int rotation) {
        // Only the share controller uses size changes.
        shareController.onVideoSizeChanged(uid, width, height);
    }

    @Override
    public void onConnectionStateChanged(final int state, final int reason) {
        sendMessage(listener -> listener.onRtcConnectionStateChanged(state, reason));
    }

    // ---------------------------------------------------------------- socket events

    @Override
    public void onWebSocketLost() {
        // The event goes first, then the share manager is told the socket is lost.
        sendMessage(listener -> listener.onLostConnect());
        AMShareManager.getInstance().lostSocket();
    }

    /**
     * The meeting is left locally; the server dropped the member when its socket closed.
     */
    @Override
    public void onWebSocketLostTimeout60() {
        // Acts only while still in the meeting. It posts the params kept by the last connect,
        // which are null if connect never ran, and then cleans the meeting.
        if (AMLocalData.getInstance().isInMeetingSocket()) {
            final AgoraMeetingJoinMeetingParams params = joinParams;
            sendMessage(listener -> listener.onMeetingLeaveByNetwork(AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK, params));
            cleanMeeting();
        }
    }

    /**
     * AMWSApiClient has already asked for the meeting's store again; its answer is onReLoadData.
     */
    @Override
    public void onWebSocketConnectSuccess(boolean isReconnect60s) {
        // Outside a meeting, a reconnect posts nothing.
        if (AMLocalData.getInstance().isInMeetingSocket()) {
            sendMessage(listener -> listener.onReConnect());
        }
    }
}
