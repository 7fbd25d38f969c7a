/*
 * Controls the local microphone and audio output for a meeting and relays audio route changes to
 * registered listeners. A microphone change first passes a host-policy check and a permission
 * check, is then applied through AgoraApiClient, and only on success is recorded in AMLocalData
 * and in the shared user info on AMWSApiClient together with a reason string. Speaker, profile and
 * scenario calls act on AgoraApiClient's rtcEngine while holding AgoraApiClient.engineLock. Route
 * notifications are posted to the main looper, so listeners run on the main thread.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import util.AudioManagerHelper;
import callback.CallbackListener;
import util.ListenerList;
import util.PermissionChecker;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo;
import com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfoReason;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;

import io.agora.rtc2.RtcEngine;

import java.util.concurrent.locks.ReentrantLock;

public class InMeetingAudioControllerImpl implements IInMeetingAudioController {
    private static final String TAG = "IInMeetingAudioController";

    private ListenerList mListenerList;
    private AudioManagerHelper mAudioManagerHelper;
    /**
     * Bound to the main looper, and every listener callback from this class is posted through it.
     */
    private Handler handlerPost = new Handler(Looper.getMainLooper());

    public InMeetingAudioControllerImpl() {
        mAudioManagerHelper = new AudioManagerHelper(AMLocalData.getInstance().getContext());
        mListenerList = new ListenerList();
    }

    @Override
    public void addListener(InMeetingAudioListener listener) {
        mListenerList.add(listener);
    }

    @Override
    public void removeListener(InMeetingAudioListener listener) {
        mListenerList.remove(listener);
    }

    @Override
    public boolean isOpenMicrophone() {
        return AMLocalData.getInstance().isMicrophone();
    }

    @Override
    public int openMicrophone(boolean open) {
        // Self-initiated changes are tagged with the reason "myself", which is stored as the
        // user's microphone reason.
        return openMicrophone(open, false, "myself");
    }

    @Override
    public int openMicrophone(boolean open, boolean isFromHost) {
        if (isFromHost) {
            return openMicrophone(open, true, "host_to_me");
        }
        return openMicrophone(open, false, "myself");
    }

    @Override
    public int openMicrophone(boolean open, boolean isFromHost, String reason) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "openMicrophone", "open=" + open + " fromHost=" + isFromHost + " reason=" + reason);
        // Asking for the state already held returns 0 without touching the engine, the permission
        // checker or the user info.
        if (open == AMLocalData.getInstance().isMicrophone()) {
            return 0;
        }

        if (open) {
            // Only opening is checked here. A non-host who opens on their own gets -3 when the
            // meeting disallows microphones, while hosts and host-initiated opens skip this check,
            // and closing skips it too.
            if (!AMWSApiClient.getInstance().isHost(AMLocalData.getInstance().getUserId())) {
                if (!isFromHost) {
                    if (!AgoraMeetingEngine.getInstance().getInMeetingService().allowMicrophone()) {
                        // the meeting does not allow participants to open the microphone
                        return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
                    }
                }
            }

            // Only a -7 result stops the call, and any other value from the checker lets the
            // change go ahead.
            int result = PermissionChecker.checkPermission(AMLocalData.getInstance().getContext(), Manifest.permission.RECORD_AUDIO);

            // -7: record audio permission missing
            if (result == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
                return result;
            }
        }

        // This result decides everything below: local state and user info change only when it is
        // 0, and any other value goes back to the caller unchanged.
        int result = AgoraApiClient.getInstance().setLocalAudioMuted(!open);

        if (result == 0) {
            AMLocalData.getInstance().setMicrophone(open);
            AMWSApiClient client = AMWSApiClient.getInstance();
            String userId = AMLocalData.getInstance().getUserId();
            InMeetingUserInfo userInfo = client.getUserInfo(userId);

            // If the user is missing from the shared list, the local flag is still updated but no
            // user info is written.
            if (userInfo != null) {
                userInfo.setMicrophone(open ? "on" : "off");
                InMeetingUserInfoReason reasonInfo = userInfo.getReason();

                if (reasonInfo == null) {
                    reasonInfo = new InMeetingUserInfoReason();
                    userInfo.setReason(reasonInfo);
                }

                reasonInfo.setMicrophoneReason(reason);
                client.updateUserInfo(userId, userInfo);
            }
        }

        return result;
    }

    @Override
    public int switchOpenMicrophone() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "switchOpenMicrophone", "");
        // Toggles through the one-argument overload, so the change counts as self-initiated and
        // goes through the same host and permission checks.
        return openMicrophone(!isOpenMicrophone());
    }


    @Override
    public int getAudioOutputRouting() {
        // maps the RTC engine's route codes to this SDK's routing codes
        int outputRouting = 4;

        if (AMLocalData.getInstance().getAgoraAudioOutputRouting() == 3) {
            outputRouting = 2;
        }

        if (AMLocalData.getInstance().getAgoraAudioOutputRouting() == 1) {
            outputRouting = 1;
        }

        if (AMLocalData.getInstance().getAgoraAudioOutputRouting() == 5) {
            outputRouting = 3;
        }

        return outputRouting;
    }

    @Override
    public void changeToSpeaker() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeToSpeaker", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        // The engine reference is read and used while holding the lock it shares with
        // AgoraApiClient, and when no engine exists the call does nothing.
        ReentrantLock lock = AgoraApiClient.engineLock;
        lock.lock();
        try {
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                engine.setEnableSpeakerphone(true);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void changeToReceiver() {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "changeToReceiver", "");
        AgoraApiClient client = AgoraApiClient.getInstance();
        ReentrantLock lock = AgoraApiClient.engineLock;
        lock.lock();
        try {
            RtcEngine engine = client.rtcEngine;
            if (engine != null) {
                engine.setEnableSpeakerphone(false);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The routing argument is only logged. Listeners receive the mapped value from
     * getAudioOutputRouting, which is computed before posting, so it reflects what AMLocalData
     * holds at this moment.
     */
    public void sendMessage(int routing) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "onAudioRouteChanged", "routing=" + routing);
        final int outputRouting = getAudioOutputRouting();
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                CallbackListener[] listeners = mListenerList.getListeners();

                for (int i = 0; i < listeners.length; i++) {
                    InMeetingAudioListener listener = (InMeetingAudioListener) listeners[i];
                    listener.onAudioRouteChanged(outputRouting);
                }
            }
        });
    }

    @Override
    public int getAiNsLevel() {
        return AMLocalData.getInstance().getAinsLevel();
    }

    @Override
    public void setAiNsLevel(int level) {
        AMLogManager.getInstance().sendAPIMessageWithStr(TAG, "setAiNsLevel", "level=" + level);
        // The level is stored locally before it is applied, so getAiNsLevel returns it whatever
        // setNoiseSuppressionMode does.
        AMLocalData.getInstance().setAinsLevel(level);
        AgoraApiClient.getInstance().setNoiseSuppressionMode(level);
    }

    @Override
    public int setAudioProfile(int profile) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        ReentrantLock lock = AgoraApiClient.engineLock;
        lock.lock();
        try {
            // The profile is recorded on the client before the null check, so it is kept even when
            // no engine exists and -1 is returned.
            client.audioProfile = profile;
            RtcEngine engine = client.rtcEngine;
            if (engine == null) {
                return -1;
            }
            return engine.setAudioProfile(profile);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int setAudioScenario(int scenario) {
        AgoraApiClient client = AgoraApiClient.getInstance();
        ReentrantLock lock = AgoraApiClient.engineLock;
        lock.lock();
        try {
            // Same pattern as setAudioProfile: the scenario is stored on the client first, and -1
            // means there was no engine to apply it to.
            client.audioScenario = scenario;
            RtcEngine engine = client.rtcEngine;
            if (engine == null) {
                return -1;
            }
            return engine.setAudioScenario(scenario);
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        // Removes every listener at once, synchronizing on ListenerList's own listeners collection
        // rather than on any lock in this class.
        synchronized (mListenerList.listeners) {
            mListenerList.listeners.clear();
        }
    }
}
