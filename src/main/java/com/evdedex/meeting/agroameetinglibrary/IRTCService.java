/*
 * Declares the local media side of the real-time call: registering listeners, exposing the
 * underlying RtcEngine, camera preview bound to views, camera switching, virtual background,
 * beauty effects and audio processing dumps. Most features pair an int-returning setter with a
 * no-argument overload or getter that returns a boolean or the current options.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.view.View;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

public interface IRTCService {

    void addListener(IRTCServiceListener listener);

    void removeListener(IRTCServiceListener listener);

    RtcEngine getRtcEngine();

    int startPreview();

    boolean bindPreview(View preview);

    boolean bindPreview(View preview, int renderMode, int mirror);

    int setLocalRenderMode(int renderMode, int mirror);

    void removePreview(View preview);

    void stopPreview();

    int switchCamera();

    int enableVirtualBackground(boolean enabled);

    boolean enableVirtualBackground();

    int enableVirtualBackground(boolean enabled, VirtualBackgroundSource backgroundSource);

    VirtualBackgroundSource getVirtualBackgroundSource();

    int enableBeautyEffect(boolean enabled);

    boolean enableBeautyEffect();

    int setBeautyEffectOptions(boolean enabled, BeautyOptions options);

    BeautyOptions getBeautyEffectOptions();

    int setAudioApmDump(boolean enable);

}
