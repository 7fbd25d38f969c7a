/*
 * Integer status codes for the meeting library, held as plain int constants rather than an enum,
 * so nothing stops two constants from sharing a value and any new code must be checked by hand
 * against the existing ones. Only zero means success. Failures use both negative and positive
 * values, so callers must compare against a named constant instead of testing the sign.
 */
package com.evdedex.meeting.agroameetinglibrary;

public class AgoraMeetingError {
    public static final int AGORA_MEETING_ERROR_SUCCESS = 0;

    public static final int AGORA_MEETING_ERROR_ALREADY_INIT = 2;

    /**
     * This is a different value from AGORA_MEETING_ERROR_NET_ALREADY_LOGIN (10005), and the two
     * never compare equal, so code handling an already-logged-in case must name the constant it
     * expects.
     */
    public static final int AGORA_MEETING_ERROR_ALREADY_LOGIN = 3;

    public static final int AGORA_MEETING_ERROR_PARAM_EMPTY = 4;

    public static final int AGORA_MEETING_ERROR_NONE_INIT = 5;

    /// 已经登录
    public static final int AGORA_MEETING_ERROR_NET_ALREADY_LOGIN = 10005;

    public static final int AGORA_MEETING_ERROR_PARSE = -2;

    /// 用户没有权限
    public static final int AGORA_MEETING_ERROR_USER_PERMISSION = -3;

    /// 主持人没有权限
    public static final int AGORA_MEETING_ERROR_HOST_PERMISSION = -4;

    public static final int AGORA_MEETING_ERROR_SOCKET_NOT_CONNECT = 10;

    public static final int AGORA_MEETING_ERROR_StatusNotDetermined = -6;

    public static final int AGORA_MEETING_ERROR_StatusDenied = -7;

    public static final int AGORA_MEETING_ERROR_BAD_NETWORK = 404;

    /// 会议已存在
    public static final int AGORA_MEETING_ERROR_MEETING_EXIST = 3008;

    /// 会议已锁定
    public static final int AGORA_MEETING_ERROR_MEETING_LOCKED = 3026;

    /// 会议已结束
    public static final int AGORA_MEETING_ERROR_MEETING_FINISHED = 20007;

    /// 共享已开启
    public static final int AGORA_MEETING_ERROR_SHARE_EXIST = -8;

    /// 共享未开启
    public static final int AGORA_MEETING_ERROR_SHARE_NOT_EXIST = -9;

    /// 共享无权限
    public static final int AGORA_MEETING_ERROR_SHARE_USER_PERMISSION = -10;

    /// 屏幕共享出错
    public static final int AGORA_MEETING_ERROR_SCREEN_SHARING = 3015;

    /// 屏幕共享超时
    public static final int AGORA_MEETING_SCREEN_SHARING_TIMEOUT = 3016;

    /// 摄像头启动出错
    public static final int AGORA_MEETING_ERROR_CAMERA_STARTING = -11;

    /// 设置时间错误（如12:00-11:00）
    public static final int AGORA_MEETING_ERROR_SETTING_TIME = -12;

    /// 加入会议失败
    public static final int AGORA_MEETING_ERROR_MEETING_JOINING = -13;

    /// 手机配置太低
    public static final int AGORA_MEETING_ERROR_LOW_CONFIGURATION = -14;
}
