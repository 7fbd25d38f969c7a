/*
 * Orders chat messages by cts in ascending order for the sort in getAllChatMessage.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.util.Comparator;

public final class ChatMessageComparator implements Comparator<AMChatMessageInfo> {

    @Override
    public final int compare(AMChatMessageInfo message1, AMChatMessageInfo message2) {
        long cts1 = message1.getCts();
        long cts2 = message2.getCts();
        // The values are compared rather than subtracted, so cts values 5 and 9 give -1 with no
        // overflow from long to int.
        return cts1 > cts2 ? 1 : (cts1 < cts2 ? -1 : 0);
    }
}
