package com.evdedex.meeting.agroameetinglibrary;

import io.agora.rtc2.video.VideoEncoderConfiguration;

/**
 * 会议中摄像头实时处理相关的API
 */
public interface IInMeetingVideoController {

    /// 获取摄像头是否开启
    boolean isOpenCamera();

    /**
     * 打开或关闭摄像头
     *
     * @param openCamera 是否开启camera
     * @return 异常状态code
     */
    int openCamera(boolean openCamera);

    /**
     * 打开或关闭摄像头
     *
     * @param openCamera 是否开启camera
     * @param showDialog 是否弹出提示框
     * @return 异常状态code
     */
    int openCamera(boolean openCamera, boolean showDialog);

    /**
     * 打开或关闭摄像头
     *
     * @param openCamera 是否开启camera
     * @param showDialog 是否弹出提示框
     * @param userId     需要打开摄像头或关闭（自己或者别人） 自己则传userId = ""，别人则传别人userId
     * @return 异常状态code
     */
    int openCamera(boolean openCamera, boolean showDialog, String userId);

    /**
     * 切换摄像头 前后摄像切换
     */
    int switchCamera();

    /**
     * 开关摄像头
     */
    int switchOpenCamera();

    /**
     * 结束或者开启哪一个用户的视频流
     *
     * @param uid  用户id
     * @param mute boolean 是否结束
     */
    void muteRemoteVideoStream(String uid, boolean mute);

    /**
     * 设置视频编码参数
     *
     * @param dimensions VideoDimensions
     * @param frameRate  FRAME_RATE
     */
    void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions dimensions,
                                      VideoEncoderConfiguration.FRAME_RATE frameRate);

    /**
     * 设置远端视频流类型
     *
     * @param uid  用户id
     * @param type RemoteVideoStreamType
     */
    void setRemoteVideoStreamType(String uid, int type);

    /**
     * @return 是否为前置
     */
    boolean isFrontCamera();

}
