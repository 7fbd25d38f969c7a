/*
 * Paging numbers and a search text. The ints start at 0 and the text at null.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraUserSearchParams {
    public int pageNum;
    public int pageSize;
    public String searchText;
}
