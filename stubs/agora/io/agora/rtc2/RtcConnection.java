/*
 * Stand-in for the Agora RTC engine's RtcConnection, written for this library's tests.
 */
package io.agora.rtc2;

public class RtcConnection {

    public String channelId;
    public int localUid;

    public RtcConnection() {
    }
}
