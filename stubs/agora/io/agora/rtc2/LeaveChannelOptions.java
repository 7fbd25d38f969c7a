/*
 * Stand-in for the Agora RTC engine's LeaveChannelOptions, written for this library's tests.
 */
package io.agora.rtc2;

public class LeaveChannelOptions {

    public boolean stopMicrophoneRecording = true;
}
