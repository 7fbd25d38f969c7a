/*
 * Stand-in for the Agora RTC engine's VirtualBackgroundSource, written for this library's tests.
 */
package io.agora.rtc2.video;

public class VirtualBackgroundSource {

    public static final int BACKGROUND_COLOR = 1;
    public static final int BACKGROUND_IMG = 2;
    public static final int BACKGROUND_BLUR = 3;

    public int backgroundSourceType = BACKGROUND_COLOR;
    /** Image path, read when backgroundSourceType is BACKGROUND_IMG. */
    public String source;
}
