/*
 * Stand-in for the Agora RTC engine's VideoCanvas, written for this library's tests.
 */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {

    /** Replaces every view bound to the uid; a null view just unbinds them. */
    public static final int VIEW_SETUP_MODE_REPLACE = 0;
    public static final int VIEW_SETUP_MODE_ADD = 1;
    public static final int VIEW_SETUP_MODE_REMOVE = 2;

    public View view;
    public int renderMode;
    public int uid;
    public int setupMode = VIEW_SETUP_MODE_REPLACE;
    public int mirrorMode;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
