/*
 * Orders chat messages by cts in ascending order for the sort in getAllChatMessage.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.util.Comparator;

public final class ChatMessageComparator implements Comparator {

    @Override
    public final int compare(Object obj1, Object obj2) {
        long cts1 = ((AMChatMessageInfo) obj1).getCts();
        long cts2 = ((AMChatMessageInfo) obj2).getCts();
        // The values are compared rather than subtracted, so cts values 5 and 9 give -1 with no
        // overflow from long to int.
        int n1 = cts1 > cts2 ? 1 : (cts1 < cts2 ? -1 : 0);
        return n1;
    }
}
