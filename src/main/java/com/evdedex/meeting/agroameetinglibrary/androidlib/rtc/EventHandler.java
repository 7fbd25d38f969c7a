/*
 * Defines the callbacks that AgoraEventHandler relays to each registered listener, with the same
 * argument order as the matching RTC engine events. No defaults are declared, so every
 * implementation must provide every method.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.rtc;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

public interface EventHandler {

  void onJoinChannelSuccess(String channelName, int uid, int elapsed);

  void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

  void onUserJoined(int uid, int elapsed);

  void onUserOffline(int uid, int reason);

  void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

  /**
   * AgoraEventHandler only calls this with uid 0, so implementations never receive quality reports
   * for other users.
   */
  void onNetworkQuality(int uid, int txQuality, int rxQuality);

  void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result);

  void onLastmileQuality(int quality);

  void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

  void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

  void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

  void onAudioRouteChanged(int routing);

  /**
   * The arguments arrive exactly as the engine delivered them, because AgoraEventHandler does no
   * conversion.
   */
  void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error);

  void onError(int err);

  public void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState);

  public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

  void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);

  void onVideoSizeChanged(Constants.VideoSourceType source, int uid, int width, int height, int rotation);

  void onConnectionStateChanged(int state, int reason);

}
