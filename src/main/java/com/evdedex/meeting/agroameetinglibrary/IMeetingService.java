package com.evdedex.meeting.agroameetinglibrary;

/**
 * 会议中，能做的最基本的逻辑功能
 * 这里的基本功能 主要包括 创建会议、加入会议两个操作。
 */
public interface IMeetingService {

    /**
     * 创建会议
     *
     * @param amMeetingParams        创建会议所需要的参数
     * @param listener               处理创建状态的回调函数
     */
    void createMeeting(AgoraMeetingCreateMeetingParams amMeetingParams, IMeetingServiceCreateMeetingListener listener);

    /**
     * 加入会议
     *
     * @param joinMeetingEntity   参加会议的参数
     * @param meetingServiceInMeetingListener 处理加入会议状态的回调函数
     */
    void joinMeeting(AgoraMeetingJoinMeetingParams joinMeetingEntity, IMeetingService.IMeetingServiceListener meetingServiceInMeetingListener);

    /**
     * MeetingService创建会议 对创建状态提供回调
     */
    interface IMeetingServiceCreateMeetingListener {

        /**
         * 创建会议的回调状态
         *
         * @param status  创建会议的状态
         * @param meeting 会议的id
         */
        void onReceive(int status, String msg, String meeting, String channelId);
    }

    /**
     * MeetingService加入会议 对会议中的状态提供回调
     */
    interface IMeetingServiceListener {

        /**
         * 加入得回调状态
         *
         * @param status 会议加入状态 加入会议的关键状态
         * @param msg    相关信息
         */
        void onReceive(int status, String msg);
    }
}
