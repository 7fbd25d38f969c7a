package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

import com.evdedex.meeting.agroameetinglibrary.info.AMRecordingInfo;

/**
 * 会议中录屏相关的类
 */
public interface IInMeetingRecordingController {

    /**
     * 增加录屏的监听器（录屏的状态相关）
     *
     * @param listener 录屏的状态监听回调
     */
    void addListener(IInMeetingRecordingController.InMeetingRecordingListener listener);

    /**
     * 移除录屏的监听器
     *
     * @param listener 录屏的状态监听回调
     */
    void removeListener(IInMeetingRecordingController.InMeetingRecordingListener listener);


    /**
     * 开启录屏
     *
     * @param inMeetingRecordingServiceListener 录屏操作的状态回调
     */
    void startMeetingRecording(InMeetingRecordingServiceListener inMeetingRecordingServiceListener);

    /**
     * 关闭录屏
     *
     * @param inMeetingRecordingServiceListener 录屏操作的状态回调
     */
    void stopMeetingRecording(InMeetingRecordingServiceListener inMeetingRecordingServiceListener);


    /**
     * 获取录屏信息的实体
     */
    AMRecordingInfo getRecordingInfo();

    /**
     * 录屏状态的通知
     */
    interface InMeetingRecordingListener extends CallbackListener {
        /**
         * 录屏已开启
         */
        void onMeetingRecordingStart(AMRecordingInfo amRecordingInfo);

        /**
         * 录屏已关闭
         */
        void onMeetingRecordingStop();
    }

    /**
     * 录屏操作的回调
     */
    interface InMeetingRecordingServiceListener {
        /**
         * 接受到相应的code 和 内容
         */
        void onReceive(int code, String msg);
    }
}
