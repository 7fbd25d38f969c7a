/*
 * Holds the system AudioManager for the in-meeting audio controller.
 */
package util;

import android.content.Context;
import android.media.AudioManager;

public class AudioManagerHelper {
    public final AudioManager audioManager;

    public AudioManagerHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
