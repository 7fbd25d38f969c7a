/*
 * Screen measures for the screen share's description.
 */
package common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
