/*
 * Public mutable fields for a single join request. There are no defaults beyond null and false.
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * 加入会议的实体类
 */
public class AgoraMeetingJoinMeetingParams {

    /**
     * 频道名
     */
    public String channelId;

    /**
     * Held as an opaque string that this class never reads.
     */
    public String reserved;

    /**
     * 头像
     */
    public String avatar;

    /**
     * 昵称
     */
    public String nickname;

    /**
     * 是否开启摄像头
     */
    public boolean camera;

    /**
     * 是否开启麦
     */
    public boolean microphone;

    /**
     * 是否开启扬声器
     */
    public boolean speaker;

    /**
     * 是否强制加入
     */
    public boolean force;


    /**
     * 会议口令
     */
    public String password;
}
