/*
 * Checks an Android runtime permission: 0 when granted, AGORA_MEETING_ERROR_StatusDenied (-7) when
 * not.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public class PermissionChecker {

    /**
     * Context.checkSelfPermission needs API level 23 or later. Every result other than
     * PERMISSION_GRANTED maps to StatusDenied, so callers only need to compare against SUCCESS.
     */
    public static int checkPermission(Context context, String permission) {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied;
        }
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }
}
