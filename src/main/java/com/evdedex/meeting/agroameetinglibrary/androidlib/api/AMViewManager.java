/*
 * Counts, per RTC user id, how many views currently show that user's video, so callers can tell
 * whether removing a view would leave none. Every method maps id 0 to the local user's RTC id and
 * logs the resulting count.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;

import java.util.HashMap;

public class AMViewManager {
    public static AMViewManager instance = null;
    /**
     * Map from RTC user id to the number of views showing it.
     */
    public final HashMap<Integer, Integer> viewCounts = new HashMap<>();

    public static synchronized AMViewManager getInstance() {
        if (instance == null) {
            instance = new AMViewManager();
        }
        return instance;
    }

    public final boolean isLastView(int agoraId) {
        if (agoraId == 0) agoraId = AMLocalData.getInstance().getAgoraUserId();
        int count = 0;
        if(viewCounts.containsKey(agoraId)){
            count = viewCounts.get(agoraId);
        }
        AMLogManager.getInstance().sendAPIMessageWithStr("AMViewManager", "isLast", "agoraId=" + agoraId + " count=" + count);
        // An id that was never added counts as 0, so it is treated as last, just like a count of
        // 1.
        return count <= 1;
    }
    public final void addView(int agoraId) {
        if (agoraId == 0) agoraId = AMLocalData.getInstance().getAgoraUserId();
        int count = 1;
        if(viewCounts.containsKey(agoraId)){
            count = viewCounts.get(agoraId)+1;
        }
        AMLogManager.getInstance().sendAPIMessageWithStr("AMViewManager", "add", " agoraId=" + agoraId + " count=" + count);
        viewCounts.put(agoraId, count);
    }
    public final void removeView(int agoraId) {
        if (agoraId == 0) agoraId = AMLocalData.getInstance().getAgoraUserId();
        int count = 0;
        if(viewCounts.containsKey(agoraId)){
            count = viewCounts.get(agoraId)-1;
        }
        AMLogManager.getInstance().sendAPIMessageWithStr("AMViewManager", "remove", " agoraId=" + agoraId + " count=" + count);
        viewCounts.put(agoraId, count);
    }
    public final void clearView(int agoraId) {
        if (agoraId == 0) agoraId = AMLocalData.getInstance().getAgoraUserId();
        AMLogManager.getInstance().sendAPIMessageWithStr("AMViewManager", "clear", " agoraId=" + agoraId);
        // Resets the count to 0 instead of removing the entry, which isLastView treats the same as
        // an absent id.
        viewCounts.put(agoraId, 0);
    }
}
