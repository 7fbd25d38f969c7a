/*
 * Callback contract for everything that happens after joining. It covers meeting-connection
 * lifecycle (success, failure, loss, reconnect, full reload), members joining, leaving and
 * loading, per-user device, name, avatar and hand changes, permission changes, the camera and
 * microphone request-and-approval flow, host role changes, meeting end and forced leave, and raw
 * RTC frames, stats and errors. The interface declares no default methods, so an implementer must
 * provide every callback. Several states arrive as String (open, raiseHand, result), so
 * implementations must parse them. Users appear both as String ids and as numeric RTC ids, and
 * onMeetingOtherUserSpeak is the callback that carries both.
 */
package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

import io.agora.base.VideoFrame;
import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * 会议中相关的监听回调
 * 用于通知上层所有 会议中 连接成功 加入会议 离开会议操作/反馈
 */
public interface IInMeetingServiceListener extends CallbackListener {

    /**
     * 会议中 连接成功
     */
    void onMeetingConnectSuccess();

    /***
     * 会议中 连接出现问题
     */
    void onMeetingConnectFailure(int errorCode);

    /**
     * 有用户加入会议
     */
    void onMeetingUserJoin(String userId);

    /**
     * 自己加入会议
     *
     * @param userId 用户id
     */
    void onMeetingMySelfJoin(String userId);

    /**
     * 会议除自己之外， 用户离开
     *
     * @param userId 用户id
     */
    void onMeetingOtherUserLeave(String userId);

    /***
     * 用户信息加载
     * @param userId 用户id
     */
    void onMeetingUserLoadData(String userId);

    /**
     * 用户信息移除
     *
     * @param userid 用户id
     */
    void onMeetingUserRemoveData(String userid);

    /**
     * 监听到麦克风状态发送改变
     *
     * @param open       是否打开麦克风
     * @param srcUserId  操作人id
     * @param targetUser 目标人id
     */
    void onMeetingUserMicrophoneChange(String open, String srcUserId, String targetUser);

    /**
     * 摄像头状态发送改变 是否开关摄像头
     *
     * @param open       是否开关摄像头
     * @param srcUserId  用户id
     * @param targetUser 目标人id
     */
    void onMeetingUserCameraChange(String open, String srcUserId, String targetUser);

    /**
     * 监听到用户名称发送改变
     *
     * @param userName   姓名
     * @param userId     操作人id
     * @param targetUser 目标人id
     */
    void onMeetingUserNickNameChange(String userName, String userId, String targetUser);

    /**
     * 监听到用户头像发送改变
     *
     * @param userAvatar 用户头像
     * @param userId     用户id
     * @param targetUser 目标人id
     */
    void onMeetingUserAvatarChange(String userAvatar, String userId, String targetUser);

    /**
     * 监听到用户 reserved 发送改变
     *
     * @param userId   操作人id
     * @param reserved reserved
     */
    void onMeetingUserReservedChange(String userId, String reserved);

    /**
     * 监听到用户举手状态发送改变
     *
     * @param userid    执行人
     * @param raiseHand 是否举手
     */
    void onMeetingUserRaiseHandChange(String userid, String raiseHand);

    /**
     * 会议中，摄像头状态修改
     */
    void onMeetingPermissionCameraChange(String operator);

    /**
     * 会议中，静音状态修改
     */
    void onMeetingPermissionMicrophoneChange(String operator);

    /**
     * 会议中，允许入场后静音状态修改
     */
    void onMeetingPermissionMuteAttendeesUponEntryChange(String operator);


    /**
     * 会议中， 锁会议修改
     */
    void onMeetingLockMeetingChange(String operator);

    /**
     * 会议中，举手状态修改
     */
    void onMeetingPermissionRaiseHandChange(String operator);


    /**
     * 会议中，是否允许更改昵称
     */
    void onMeetingPermissionNickNameChange(String operator);

    /**
     * 请求开启摄像头权限
     */
    void onAskPermissionOpenCamera();

    /**
     * 请求开启麦克风权限
     */
    void onAskPermissionOpenMicrophone();

    /**
     * 请求开启麦克风和摄像头权限
     */
    void onAskPermissionOpenMicrophoneAndCamera();

    /**
     * 请求参会人打开摄像头
     */
    void onAskOpenCamera();

    /**
     * 请求参会人打开麦克风
     */
    void onAskOpenMicrophone();

    /**
     * 用户请求打开摄像头
     *
     * @param userId 请求摄像头的userid
     */
    void onMeetingAddCameraRequest(String userId);

    /**
     * 用户请求打开麦克风
     *
     * @param userId 请求麦克风的userid
     */
    void onMeetingAddMicrophoneRequest(String userId);

    /**
     * 用户取消请求打开麦克风
     *
     * @param userId 请求麦克风的userid
     */
    void onMeetingDeleteMicrophoneRequest(String userId);

    /**
     * 用户取消请求打开摄像头
     *
     * @param userId 请求摄像头的userid
     */
    void onMeetingDeleteCameraRequest(String userId);

    /**
     * 用户申请打开摄像头的结果
     */
    void onApplyOpenCameraResult(String result);

    /**
     * 用户申请打开麦克风的结果
     */
    void onApplyOpenMicrophoneResult(String result);

    /**
     * 会议连接断开了
     */
    void onLostConnect();

    /**
     * 会议重连了
     */
    void onReConnect();

    /**
     * 全量加载会议
     */
    void onReLoadData();

    /**
     * 会议中成员变为联合主持人
     *
     * @param userId 为联合主持人id
     */
    void onMeetingAddCoHost(String userId, String operator);

    /**
     * 会议中成员从联合主持人中离开
     *
     * @param userId 从联合主持人中离开的id
     */
    void onMeetingRemoveCoHost(String userId, String operator);

    /**
     * 会议中 代理主持人变化
     *
     * @param userId 代理主持人id
     */
    void onMeetingActingHostChange(String userId, String operator, String opTyp);

    /**
     * 自己被踢出
     */
    void onMeetingForceLeave();

    /**
     * 离开会议
     * 上层需要告知用户，需要把之前的参会者信息传递过去
     *
     * @param leaveMeetingType 离开会议的类型
     */
    void onMeetingLeaveByNetwork(int leaveMeetingType, AgoraMeetingJoinMeetingParams joinMeetingEntity);

    /**
     * 会议结束通知
     */
    void onMeetingEnd();

    /***
     * 说话回调
     * @param agoraUserId agora id
     */
    void onMeetingMyselfSpeak(long agoraUserId);

    /***
     * 说话回调
     * @param agoraUserId agora id
     */
    void onMeetingOtherUserSpeak(long agoraUserId, String userId);

    /**
     * 全体静音
     */
    void onMeetingMuteAll();

    /**
     * 解除全体静音
     */
    void onMeetingUnMuteAll();

    /**
     * 接受对方视频的回调
     *
     * @param videoFrame 视频帧
     * @param userId     用户id
     */
    void onUserVideoFrame(VideoFrame videoFrame, String userId);

    /**
     * 接收自己的视频回调
     *
     * @param videoFrame 视频帧
     */
    void onMySelfVideoFrame(VideoFrame videoFrame);


    /**
     * 返回网络的状态信息
     *
     * @param uid         用户id
     * @param txQuality   本方网络状况
     * @param rxQuality   对方网络状况
     */
    void onNetworkQuality(String uid, int txQuality, int rxQuality);


    /**
     * 接收状态回调，每两秒回调一次当前音视频的状态。
     *
     * @param stats IRtcEngineEventHandler
     */
    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    /***
     * 会议中 由于某些权限导致属性的发生变化
     *
     * @param tag 修改的tag
     * @param operator 操作人的id
     * @param value 修改的值
     */
    void onMeetingExtattrPermissionChange(String tag, String operator, String value);

    /***
     * RTC 错误统计
     */
    void onRTCDidOccurError(int error);

    /***
     * 视频订阅状态变化
     */
    void onVideoSubscribeStateChanged(String userId, int oldState, int newState);

    /***
     * 加入频道超时
     */
    void onJoinChannelTimeout();

    /***
     * 用户的视频首次解码完成
     *
     * @param userId 用户id
     */
    void onFirstVideoDecoded(String userId);

    /**
     * The state and the reason arrive as two plain ints, and no constants for them are declared in
     * this library. An implementation must therefore interpret them against the RTC library in
     * use. This callback is declared separately from onLostConnect and onReConnect.
     */
    void onRtcConnectionStateChanged(int state, int reason);
}
