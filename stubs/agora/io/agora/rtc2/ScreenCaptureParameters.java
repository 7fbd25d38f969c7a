/*
 * Stand-in for the Agora RTC engine's ScreenCaptureParameters, written for this library's tests.
 */
package io.agora.rtc2;

public class ScreenCaptureParameters {

    public boolean captureVideo;
    public boolean captureAudio;
}
