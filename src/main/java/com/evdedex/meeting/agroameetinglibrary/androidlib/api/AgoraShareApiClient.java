/*
 * Screen-share control on the shared RTC engine, using a second RtcConnection for the share
 * stream. Each method takes AgoraApiClient's engineLock before it touches the engine, so its calls
 * don't interleave with other holders of that lock. Muting and leaving go through the RtcEngineEx
 * "Ex" calls scoped to this connection, which leaves the main channel alone.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;

import io.agora.rtc2.LeaveChannelOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngineEx;

public class AgoraShareApiClient {

    /**
     * Identifies the share channel in every Ex call; it is final, so one connection object serves
     * every share session.
     */
    public final RtcConnection connection;
    public boolean isSharing;
    public String shareChannel;
    public static AgoraShareApiClient instance;
    public static synchronized AgoraShareApiClient getInstance(){
        if (instance == null)
        {
            instance = new AgoraShareApiClient();
        }
        return instance;
    }


    public AgoraShareApiClient(){
        shareChannel = "";
        isSharing = false;
        connection = new RtcConnection();

    }

    public final void muteAllRemoteAudio(){
        AgoraApiClient.engineLock.lock();
        try {
            ((RtcEngineEx) AgoraApiClient.getInstance().getOrCreateEngine()).muteAllRemoteAudioStreamsEx(true,connection);
        }
        finally {
            AgoraApiClient.engineLock.unlock();
        }
    }


    public final void muteAllRemoteVideo(){
        AgoraApiClient.engineLock.lock();
        try {
            ((RtcEngineEx) AgoraApiClient.getInstance().getOrCreateEngine()).muteAllRemoteVideoStreamsEx(true,connection);
        }
        finally {
            AgoraApiClient.engineLock.unlock();
        }
    }

    public final void stopScreenShare(){

        AgoraApiClient.engineLock.lock();
        try {
            // Acts only while isSharing is true, so repeated calls do nothing until sharing is
            // flagged again.
            if (AgoraApiClient.getInstance().getOrCreateEngine() != null && isSharing) {
                AgoraApiClient.getInstance().getOrCreateEngine().stopScreenCapture();
                LeaveChannelOptions options = new LeaveChannelOptions();
                // Keeps microphone capture running for the main channel when the share connection
                // leaves.
                options.stopMicrophoneRecording = false;
                ((RtcEngineEx) AgoraApiClient.getInstance().getOrCreateEngine()).leaveChannelEx(connection,options);
                // Reapplies the main-channel mute from the stored microphone state: microphone off
                // means muted, on means unmuted.
                AgoraApiClient.getInstance().getOrCreateEngine().muteLocalAudioStream(!AMLocalData.getInstance().isMicrophone());
                shareChannel = "";
                isSharing = false;
            }
        }
        finally {
            AgoraApiClient.engineLock.unlock();
        }

    }
}
