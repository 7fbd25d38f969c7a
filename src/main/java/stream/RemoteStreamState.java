/*
 * What the RTC events tell of one remote Agora uid's video stream.
 */
package stream;

public class RemoteStreamState {
    public int videoMuted;
    public boolean subscribed;
    public int status;
    public int streamType;
    public int videoSubscribeState;
    public boolean inRtcChannel;
}
