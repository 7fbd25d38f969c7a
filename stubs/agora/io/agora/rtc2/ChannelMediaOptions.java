/*
 * Stand-in for the Agora RTC engine's ChannelMediaOptions, written for this library's tests.
 * A null field means the option is not set.
 */
package io.agora.rtc2;

public class ChannelMediaOptions {

    public Integer clientRoleType;
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean publishScreenCaptureVideo;
    public Boolean publishScreenCaptureAudio;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
