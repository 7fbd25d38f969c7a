/*
 * One chat message. state 3 is sending, 2 is failed (not confirmed within five seconds), and the
 * server's copy carries its own state; cts is the send time in milliseconds.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

/**
 * Holds one chat message's fields behind plain getters and setters with no checks on what is
 * stored; only the local id is turned from null into an empty string when read, and every other
 * reference field can come back null.
 */
public class AMChatMessageInfo {
    private String localId;
    private int state;
    private String avatar;
    private String type;
    private String content;
    /**
     * Stays 0 until set.
     */
    private long cts;
    private String userid;
    private String nickname;

    public String getLocalId() {
        // Returns "" rather than null, so callers can compare or concatenate the id of a message
        // that never got one without a null check.
        return localId == null ? "" : localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * An unset state is 0, which is neither the sending nor the failed value.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCts() {
        return cts;
    }

    public void setCts(long cts) {
        this.cts = cts;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
