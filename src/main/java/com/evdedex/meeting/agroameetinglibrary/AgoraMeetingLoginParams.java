/*
 * Public login fields: user id, ticket and avatar URL, all null until assigned.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingLoginParams {

    /**
     * 用户id
     */
    public String userid;

    /**
     * 用户票据
     */
    public String ticket;

    /**
     * 头像图片Url
     */
    public String avatar;
}
