/*
 * Fans out every RTC engine callback it overrides to a shared list of EventHandler listeners, so
 * several parts of the app can observe one engine. Each override takes listenerLock, calls the
 * same-named method on every registered handler in list order, then releases the lock, passing the
 * engine's arguments through unchanged. Network quality is the one event that is filtered by uid
 * before it is forwarded. Because every method is final, a subclass cannot change this dispatch.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.rtc;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AgoraEventHandler extends IRtcEngineEventHandler {

  /**
   * Registered listeners, called in insertion order. The list is public, so outside code registers
   * handlers by adding to and removing from it directly, and a handler added twice receives every
   * event twice.
   */
  public final ArrayList<EventHandler> listeners = new ArrayList<>();
  /**
   * Every callback holds this lock for its whole loop, so code that changes listeners from another
   * thread must take this same lock to keep the list from changing during an iteration.
   */
  public final ReentrantLock listenerLock = new ReentrantLock();

  @Override
  public final void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
    // Handlers run while the lock is held, so a slow handler delays every other callback that
    // needs the lock, including callbacks arriving on other threads.
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onJoinChannelSuccess(channel, uid, elapsed);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }
    listenerLock.unlock();
  }


  @Override
  public final void onUserJoined(int uid, int elapsed) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onUserJoined(uid, elapsed);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onUserOffline(int uid, int reason) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onUserOffline(uid, reason);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onRtcStats(RtcStats stats) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onRtcStats(stats);
    }
    listenerLock.unlock();
  }

  /**
   * For uid 0 every handler receives the call. A report for any other uid, for example 42, still
   * runs the loop but reaches no handler.
   */
  @Override
  public final void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      if (uid == 0) {
        // Only report quality of local user stats;
        handler.onNetworkQuality(uid, txQuality, rxQuality);
      }
    }
    listenerLock.unlock();
  }

  @Override
  public final void onRemoteVideoStats(RemoteVideoStats stats) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onRemoteVideoStats(stats);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onRemoteAudioStats(RemoteAudioStats stats) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onRemoteAudioStats(stats);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onLastmileQuality(int quality) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onLastmileQuality(quality);
    }
    listenerLock.unlock();
  }

  /**
   * Both last-mile methods forward without filtering, and each handler receives the engine's
   * result object itself rather than a copy made here.
   */
  @Override
  public final void onLastmileProbeResult(LastmileProbeResult result) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onLastmileProbeResult(result);
    }
    listenerLock.unlock();
  }

  /**
   * Every handler is given the same speakers array instance, so a handler that modifies it changes
   * what later handlers see.
   */
  @Override
  public final void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onAudioVolumeIndication(speakers, totalVolume);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onError(int err) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onError(err);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onAudioRouteChanged(int routing) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onAudioRouteChanged(routing);
    }
    listenerLock.unlock();
  }


  /**
   * Source, state and error codes pass through as the engine's raw values, and this class does no
   * mapping.
   */
  @Override
  public final void onLocalVideoStateChanged(Constants.VideoSourceType source, int state, int error) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onLocalVideoStateChanged(source, state, error);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onVideoSubscribeStateChanged(String channel, int uid, int oldState, int newState, int elapseSinceLastState) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onVideoSubscribeStateChanged(channel,uid,oldState,newState,elapseSinceLastState);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onFirstRemoteVideoFrame(uid, width, height, elapsed);
    }
    listenerLock.unlock();
  }

  @Override
  public final void onVideoSizeChanged(Constants.VideoSourceType source, int uid, int width, int height, int rotation) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onVideoSizeChanged(source, uid, width, height, rotation);
    }
    listenerLock.unlock();
  }


  @Override
  public final void onConnectionStateChanged(int state, int reason) {
    listenerLock.lock();
    for (EventHandler handler : listeners) {
      handler.onConnectionStateChanged(state, reason);
    }
    listenerLock.unlock();
  }
}
