package com.evdedex.meeting.agroameetinglibrary;

import android.view.View;

import java.util.List;

/**
 * 会议中 需要实现的功能
 */
public interface IInMeetingService {
    /***
     * 添加会议中的回调
     *
     * @param listener IInMeetingServiceListener
     */
    void addListener(IInMeetingServiceListener listener);

    /***
     * 移除会议中的回调
     */
    void removeListener(IInMeetingServiceListener listener);

    /**
     * 获取与语音相关的处理函数
     *
     * @return 处理会议中和麦克风相关的控制器
     */
    IInMeetingAudioController getInMeetingAudioController();

    /**
     * 获取与视频相关的处理函数
     *
     * @return 处理会议中和摄像头相关的控制器
     */
    IInMeetingVideoController getInMeetingVideoController();

    /**
     * 获取会议中与服务端通信的相关服务实例
     *
     * @return 会议中与服务端通信的功能函数
     */
    IInMeetingOTDataController getInMeetingOTDataController();

    /**
     * 获取共享相关的处理函数
     *
     * @return 得到共享相关的处理函数
     */
    IInMeetingShareController getInMeetingShareController();

    /***
     * 获取聊天相关的处理函数
     *
     * @return 得到聊天相关的处理函数
     */
    IInMeetingChatController getInMeetingChatController();

    /***
     * 获取录屏的相关类
     *
     * @return 得到录屏的相关类
     */
    IInMeetingRecordingController getInMeetingRecordingController();

    /**
     * 准备视频：为 userId 对应的用户绑定视频画面
     */
    boolean prepareRtcVideo(View videoCanvas, String userId);

    /**
     * 准备视频：为 userId 对应的用户绑定视频画面
     */
    boolean prepareRtcVideo(View videoCanvas, String userId, int renderMode, int mirrorMode);

    /**
     * 移除视频画面
     */
    void removeRtcVideo(View videoCanvas, String userId);

    /**
     * 移除视频画面 根据RtcEngine AgoraId
     *
     * @param agoraId RTC UserId
     */
    void removeRtcVideoByAgoraId(int agoraId);

    /**
     * 连接服务器，连接成功才能进行操作
     */
    void connect();

    //------------------------ setting 权限设置相关 ------------------------

    /**
     * 全员静音 操作
     */
    int muteAll();

    /**
     * 解除全员静音 操作
     */
    int unMuteAll();

    /**
     * 根据ID 查找会议中对应在线的用户信息
     *
     * @param userId 用户id
     */
    InMeetingUserInfo getUserInfoById(String userId);

    /**
     * @param agoraUserId RTC UserId
     * @return 对应的用户信息
     */
    InMeetingUserInfo getUserInfoByAgoraUserId(long agoraUserId);

    /**
     * 在会议中的用户个数
     *
     * @return 获取在线用户列表的个数
     */
    long getInMeetingUserCount();

    /**
     * 获取在会议中的用户列表
     */
    List<String> getInMeetingUserList();

    /**
     * 强制服务器 踢掉这个人
     *
     * @param userId 成员id
     * @param kick   true:踢出会议 false:退出会议
     * @return code
     */
    int forceLeaveUser(String userId, boolean kick);

    /**
     * 获取当前会议Id
     *
     * @return 当前会议id
     */
    String getCurrentMeetingID();

    /**
     * 获取当前频道Id
     *
     * @return 当前频道id
     */
    String getCurrentChannelID();

    /**
     * 获取当前登录的userId
     *
     * @return 当前用户的userId
     */
    String getMyUserID();

    /**
     * 获取权限：是否允许改昵称权限（true:允许更改，false:不允许更改）
     *
     * @return true:允许更改，false:不允许更改）
     */
    boolean allowChangeName();

    /**
     * 设置权限：是否允许其它用户改昵称（true:允许更改，false:不允许更改）
     */
    int setAllowChangeName(boolean change);

    /**
     * 是否锁会议中
     *
     * @return true:锁会议室，false:不锁会议室
     */
    boolean isLockMeeting();

    /**
     * 设置 是否锁会议
     */
    int setLockMeeting(boolean isLock);

    /**
     * 获取权限：是否允许举手（true:允许，false:不允许）
     *
     * @return true:允许，false:不允许
     */
    boolean allowRaiseHand();

    /**
     * 设置权限：是否允许举手（true:允许，false:不允许）
     *
     * @param allow true:允许，false:不允许
     */
    int setAllowRaiseHand(boolean allow);

    /**
     * 获取权限：是否允许开启摄像头（true:允许，false:不允许）
     *
     * @return true:允许，false:不允许）
     */
    boolean allowCamera();

    /**
     * 获取权限：参会者进入时是否静音
     *
     * @return true：静音，false：不静音
     */
    boolean isMuteAttendeesUponEntry();

    /**
     * 设置权限：参会者进入时是否静音
     *
     * @param isMute true:静音，false：不静音
     */
    int setMuteAttendeesUponEntry(boolean isMute);

    /**
     * 设置权限：是否允许开启摄像头（true:允许，false:不允许）
     *
     * @param camera true:允许，false:不允许
     */
    int setAllowCamera(boolean camera);

    /**
     * 获取权限：是否允许开启麦克风（true:允许，false:静音）
     *
     * @return true:允许，false:静音）
     */
    boolean allowMicrophone();

    /**
     * 设置权限：是否允许开启麦克风（true:允许，false:静音）
     *
     * @param microphone true:允许，false:静音）
     */
    int setAllowMicrophone(boolean microphone);

    /**
     * 获取当前的会议主题
     *
     * @return 会议主题
     */
    String getMeetingTitle();

    /**
     * 获取联合主持人的userId列表
     *
     * @return userids
     */
    List<String> getInMeetingCoHostList();

    /**
     * 请求打开摄像头
     */
    void applyOpenCamera();

    /**
     * 请求打开麦克风
     */
    void applyOpenMicrophone();

    /**
     * 收回打开摄像头
     */
    void recallOpenCamera();

    /**
     * 收回打开麦克风
     */
    void recallOpenMicrophone();

    /**
     * 是否正在请求打开摄像头
     *
     * @return true：正在请求打开摄像头
     */
    boolean isApplyOpenCamera();

    /**
     * 是否正在请求打开麦克风
     *
     * @return true：正在请求打开麦克风
     */
    boolean isApplyOpenMicrophone();

    /**
     * 请求打开麦克风的list
     *
     * @return 请求打开麦克风的list
     */
    List<String> getApplyOpenMicrophoneList();

    /**
     * 请求打开摄像头的list
     *
     * @return 请求打开摄像头的list
     */
    List<String> getApplyOpenCameraList();

    /**
     * 同意开启摄像头
     *
     * @param userId 用户id
     */
    int agreeApplyOpenCamera(String userId);

    /**
     * 同意开启麦克风
     *
     * @param userId 用户id
     */
    int agreeApplyOpenMicrophone(String userId);

    /**
     * 拒绝开启麦克风
     *
     * @param userId 用户id
     */
    int refuseApplyOpenMicrophone(String userId);

    /**
     * 拒绝开启摄像头
     *
     * @param userId 用户id
     */
    int refuseApplyOpenCamera(String userId);

    /**
     * 获取自己的信息
     *
     * @return 自己的信息
     */
    InMeetingUserInfo getCurrentUserInfo();

    /**
     * 举手操作
     *
     * @param raiseHand true:举手  false:放下
     */
    int raiseHand(boolean raiseHand);

    /**
     * 修改 reserved
     */
    void changeReserved(String reserved);

    /**
     * 更改用户昵称
     *
     * @param userName 用户名称
     */
    int changeNickName(String userName);

    /**
     * 更改用户头像
     *
     * @param avatarUrl 用户头像
     */
    int changeAvatar(String avatarUrl);

    /**
     * 主持人 更改昵称
     *
     * @param host      用户userid
     * @param nickName  用户昵称
     */
    int changeNickNameByHost(String host, String nickName);

    /**
     * 主持人放下用户的手
     *
     * @param host 用户userid
     */
    int offRaiseHandByHost(String host);

    /**
     * 设置是否开启麦
     *
     * @param enable 是否开启麦
     * @param host   用户的userid
     */
    int setOpenMicrophoneByHost(boolean enable, String host);

    /**
     * 设置是否开启视频
     *
     * @param enable 是否开启视频
     * @param host   用户的userid
     */
    int setOpenCameraByHost(boolean enable, String host);

    /**
     * 设置为代理主持人
     *
     * @param host 用户id
     */
    int setActingHostByHost(String host);

    /**
     * 取消代理主持人
     */
    int unActingHostByHost(String host);

    /**
     * 设置为联合主持人
     *
     * @param host 用户id
     */
    int setCoHostByHost(String host);

    /**
     * 取消联合主持人
     *
     * @param host 用户id
     */
    int unCoHostByHost(String host);

    /**
     * 是否为主持人
     */
    boolean isHost();

    /**
     * 是否为代理主持人
     */
    boolean isActingHost();

    /**
     * 是否为联合主持人
     */
    boolean isCoHost();

    /**
     * 是否为创建者
     */
    boolean isOriginHost();

    /**
     * 清除所有的会议信息 及会议服务器连接情况
     */
    void cleanMeeting();

    /**
     * 离开会议
     */
    void leaveMeeting();

    /**
     * 获取会议扩展属性中 tag 对应的值
     *
     * @param tag 属性的tag
     */
    boolean getValueFromMeetingExtattrInfoTag(String tag);

    /**
     * 设置会议扩展属性中 tag 对应的值
     */
    int setMeetingExtattrInfoValue(String tag, boolean value);

    /**
     * 结束会议
     */
    int endMeeting();
}
