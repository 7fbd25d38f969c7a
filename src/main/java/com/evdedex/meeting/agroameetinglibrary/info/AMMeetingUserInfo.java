/*
 * Base user info of a meeting member, as the server sends it: user id, nickname and avatar.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMMeetingUserInfo {
    private String userid;
    private String nickname;
    private String avatar;

    public String getUserid() {
        return userid == null ? "" : userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
