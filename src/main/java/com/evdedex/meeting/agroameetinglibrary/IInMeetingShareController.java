/*
 * Control surface for screen and whiteboard sharing. A remote share is shown by binding a View
 * through one of the prepareShareScreenVideo overloads and unbound through removeShareScreenVideo.
 * A local screen share starts with a context, capture parameters and channel media options, can be
 * adjusted while running through updateShareScreenContent and updateChannelMediaOptions, and ends
 * with stopShareScreen. A whiteboard share has its own start and stop pair. The state queries tell
 * screen from whiteboard and local from remote, and isLocalSharing ignores the whiteboard.
 * Progress and failure codes reach listeners registered through addListener.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;
import android.view.View;

import callback.CallbackListener;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;

/**
 * 会议中共享 回调给上层和相关共享操作实体
 */
public interface IInMeetingShareController {

    /**
     * 添加 IInMeetingShareListener监听器对象
     *
     * @param listener IInMeetingShareListener监听器对象
     */
    void addListener(IInMeetingShareController.InMeetingShareListener listener);

    /**
     * 移除 IInMeetingShareListener监听器对象
     *
     * @param listener IInMeetingShareListener监听器对象
     */
    void removeListener(IInMeetingShareController.InMeetingShareListener listener);

    /**
     * Counterpart to both prepareShareScreenVideo overloads. It takes only the View, so the caller
     * must keep the same View instance it passed to prepare in order to remove it. It returns
     * void, so unlike prepare it reports no outcome.
     */
    void removeShareScreenVideo(View videoCanvas);

    /**
     * 准备展示对方共享的画面
     *
     * @param videoCanvas 画面
     * @return 是否开启成功
     */
    boolean prepareShareScreenVideo(View videoCanvas);

    /**
     * 准备展示对方共享的画面
     *
     * @param videoCanvas VideoCanvas 视频要展示的view
     * @param halfWidth   宽度
     * @param halfHeight  高度
     * @return 是否开启成功
     */
    boolean prepareShareScreenVideo(View videoCanvas, int halfWidth, int halfHeight);

    /**
     * 启动屏幕分享功能
     *
     * @param context                 上下文
     * @param screenCaptureParameters 屏幕共享具体参数
     * @param mediaOptions            编码参数
     */
    int startShareScreenContent(Context context, ScreenCaptureParameters screenCaptureParameters, ChannelMediaOptions mediaOptions);

    /***
     * 更新屏幕共享的参数
     *
     * @param screenCaptureParameters 屏幕分享的选项
     * @return 是否更新成功
     */
    boolean updateShareScreenContent(ScreenCaptureParameters screenCaptureParameters);

    /***
     * 更新发布的音视频流
     *
     * @param mediaOptions 发布属性
     */
    boolean updateChannelMediaOptions(ChannelMediaOptions mediaOptions);

    /**
     * 开启白板共享
     */
    int startShareWhiteBoardContent(Context context);

    /**
     * 是否正在执行共享操作 YES 正在共享
     */
    boolean isSharing();

    /**
     * 是否是共享主持人
     */
    boolean isShareMaster();

    /**
     * 是否是屏幕共享 YES 正在共享屏幕
     */
    boolean isShareScreen();

    /**
     * 判断共享源是否在自己(不包含白板)
     */
    boolean isLocalSharing();

    /**
     * 是否是白板共享 YES 正在共享白板
     */
    boolean isShareWhiteBoard();

    /**
     * 正在共享的用户id
     */
    String shareScreenUserId();

    /**
     * 结束屏幕共享
     */
    int stopShareScreen();

    /**
     * 取消白板共享
     */
    int stopShareWhiteBoard();

    /**
     * 会议中共享相关的监听器
     */
    interface InMeetingShareListener extends CallbackListener {

        /**
         * 打开共享流程中。返回error
         *
         * @param error code
         */
        void onShareScreenFailure(int error);

        /**
         * 别人开启了共享
         */
        void onShareScreenJoinByUser();

        /**
         * 自己操作开启了共享
         */
        void onShareScreenStartByMySelf();

        /**
         * 自己或其他人共享结束
         */
        void onShareScreenEnd(String shareId);

        /**
         * 屏幕共享的视频帧
         *
         * @param videoFrame 屏幕流数据
         */
        void onVideoFrame(VideoFrame videoFrame);

        /**
         * 共享状态发送改变
         *
         * @param open   打开关闭共享
         * @param userId 操作人的id
         */
        void onShareScreenChange(String open, String userId);

        /**
         * 共享画面首次解码完成
         *
         * @param userId 用户id
         * @param width  宽
         * @param height 高
         */
        void onShareFirstVideoDecoded(String userId, int width, int height);

        /**
         * VideoSizeChanged
         *
         * @param userId 用户id
         * @param width  宽
         * @param height 高
         */
        void onShareChangeVideoSize(String userId, int width, int height);
    }
}
