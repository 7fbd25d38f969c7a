/*
 * A share of the meeting: who shares, its id, its type (screen or whiteboard) and its size.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

/**
 * Holds a share's fields. Only userid, shareid and type can be read back; name, windowid, width
 * and height are only written, and Gson still serializes them from the fields, as when the
 * controller sends a share's join.
 */
public class AMShareInfo {
    private String userid;
    private String shareid;
    private String type;
    private String name;
    private String windowid;
    private int width;
    private int height;

    public String getUserid() {
        // May be null; the controller calls equals on the local user id, so a null sharer just
        // fails to match.
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getShareid() {
        return shareid;
    }

    public void setShareid(String shareid) {
        this.shareid = shareid;
    }

    public String getType() {
        // A null type makes isShareWhiteBoard answer false.
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWindowid(String windowid) {
        this.windowid = windowid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
