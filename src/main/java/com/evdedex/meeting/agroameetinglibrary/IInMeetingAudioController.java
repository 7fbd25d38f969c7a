package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

/**
 * 会议中麦克风实时处理相关的API
 */
public interface IInMeetingAudioController {

    /// 听筒
    int AM_AUDIO_DEVICE_RECEIVER = 1;
    /// 扬声器
    int AM_AUDIO_DEVICE_SPEAKER = 2;
    /// 蓝牙
    int AM_AUDIO_DEVICE_BLUETOOTH = 3;
    /// 耳机
    int AM_AUDIO_DEVICE_HEADSET = 4;

    /**
     * 添加 IInMeetingAudioListener监听器对象
     *
     * @param listener IInMeetingAudioListener监听器对象
     */
    void addListener(IInMeetingAudioController.InMeetingAudioListener listener);

    /**
     * 移除IInMeetingAudioListener监听器对象
     *
     * @param listener IInMeetingAudioListener监听器对象
     */
    void removeListener(IInMeetingAudioController.InMeetingAudioListener listener);

    /**
     * 当前麦克风的状态
     *
     * @return 返回YES/NO
     */
    boolean isOpenMicrophone();

    /**
     * 打开或关闭麦克风
     *
     * @param openMicrophone 是否开麦
     * @return 异常状态code
     */
    int openMicrophone(boolean openMicrophone);

    /**
     * 打开或关闭麦克风
     *
     * @param openMicrophone 是否开麦(true 开启麦克风; false 关闭麦克风)
     * @param showDialog     是否显示弹出框
     * @return 异常状态code
     */
    int openMicrophone(boolean openMicrophone, boolean showDialog);

    /**
     * 打开或关闭麦克风
     *
     * @param openMicrophone 是否开麦
     * @param showDialog     是否显示弹出框
     * @param userId         需要打开或关闭麦克风的用户（自己或者别人） 自己则传userId = ""，别人则传别人userId
     * @return 异常状态code
     */
    int openMicrophone(boolean openMicrophone, boolean showDialog, String userId);

    /**
     * 打开或关闭麦克风状态
     *
     * @return 异常状态code
     */
    int switchOpenMicrophone();

    /**
     * 返回音频路由
     *
     * @return 返回音频路由
     */
    int getAudioOutputRouting();

    /// 切换到扬声器
    void changeToSpeaker();

    /// 切换到听筒
    void changeToReceiver();

    /**
     * 获取有效的降噪等级
     *
     * @return 降噪等级
     */
    int getAiNsLevel();

    /**
     * 设置降噪等级
     *
     * @param ansMode 降噪等级
     */
    void setAiNsLevel(int ansMode);

    /**
     * 设置音频属性
     */
    int setAudioProfile(int profile);

    /**
     * 设置音频场景
     */
    int setAudioScenario(int scenario);

    /**
     * 会议中麦克风实时处理相关的监听器
     */
    interface InMeetingAudioListener extends CallbackListener {
        /**
         * 音频路由发生改变
         */
        void onAudioRouteChanged(int routing);
    }
}
