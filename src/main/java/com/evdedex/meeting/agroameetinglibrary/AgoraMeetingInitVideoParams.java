/*
 * Default video settings applied at initialisation: the stream fallback option, the default remote
 * stream type, the low-stream simulcast config, a virtual background source with its enable flag,
 * and beauty options with their enable flag. Unset fields read as 0, false or null, and only the
 * simulcast getter substitutes an object. Each enable flag and its option object are set
 * separately, so turning a flag on supplies no source or options.
 */
package com.evdedex.meeting.agroameetinglibrary;

import io.agora.rtc2.SimulcastStreamConfig;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

public class AgoraMeetingInitVideoParams {

    /**
     * 默认视频流Fallback行为选项
     * 如果有特殊的需求可以自定义此参数
     */
    private int defaultStreamFallbackOptions;

    /**
     * 视频流默认属性
     * RemoteVideoStreamType.HIGH_STREAM  = 0 高流
     * RemoteVideoStreamType.LOW_STREAM = 1 低流
     */
    private int defaultVideoStreamType;

    /**
     * 视频小流配置
     */
    private SimulcastStreamConfig simulcastStreamConfig;

    /**
     * 默认设置的虚拟背景图
     */
    private VirtualBackgroundSource defaultVirtualBackgroundSource;

    /**
     * 默认是否开启Init开启虚拟背景功能。
     * true:开启，false:关闭。
     */
    private boolean defaultEnableVirtualBackground;

    /**
     * 默认美颜参数
     */
    private BeautyOptions defaultBeautyOptions;

    /**
     * 默认是否Init开启美颜功能
     * true:开启，false:关闭。
     */
    private boolean defaultEnableBeautyEffect;

    /**
     * Stored as a raw int without a range check. It reads as 0 when never set.
     */
    public int getDefaultStreamFallbackOptions() {
        return defaultStreamFallbackOptions;
    }

    public void setDefaultStreamFallbackOptions(int defaultStreamFallbackOptions) {
        this.defaultStreamFallbackOptions = defaultStreamFallbackOptions;
    }

    /**
     * Reads as 0 when never set, which by the mapping on the field is the high stream.
     */
    public int getDefaultVideoStreamType() {
        return defaultVideoStreamType;
    }

    public void setDefaultVideoStreamType(int defaultVideoStreamType) {
        this.defaultVideoStreamType = defaultVideoStreamType;
    }

    /**
     * Because the fallback is a fresh object on every call while the field is null, edits made to
     * the returned config are lost. Pass the config to setSimulcastStreamConfig to keep it.
     */
    public SimulcastStreamConfig getSimulcastStreamConfig() {
        // 未设置时返回新的默认配置，不保存
        if (simulcastStreamConfig == null) {
            return new SimulcastStreamConfig();
        }
        return simulcastStreamConfig;
    }

    public void setSimulcastStreamConfig(SimulcastStreamConfig simulcastStreamConfig) {
        this.simulcastStreamConfig = simulcastStreamConfig;
    }

    /**
     * May be null even when defaultEnableVirtualBackground is true, since nothing in this class
     * links the two.
     */
    public VirtualBackgroundSource getDefaultVirtualBackgroundSource() {
        return defaultVirtualBackgroundSource;
    }

    public void setDefaultVirtualBackgroundSource(VirtualBackgroundSource defaultVirtualBackgroundSource) {
        this.defaultVirtualBackgroundSource = defaultVirtualBackgroundSource;
    }

    public boolean isDefaultEnableVirtualBackground() {
        return defaultEnableVirtualBackground;
    }

    public void setDefaultEnableVirtualBackground(boolean defaultEnableVirtualBackground) {
        this.defaultEnableVirtualBackground = defaultEnableVirtualBackground;
    }

    /**
     * May be null even when defaultEnableBeautyEffect is true, because the flag and the options
     * are set independently.
     */
    public BeautyOptions getDefaultBeautyOptions() {
        return defaultBeautyOptions;
    }

    public void setDefaultBeautyOptions(BeautyOptions defaultBeautyOptions) {
        this.defaultBeautyOptions = defaultBeautyOptions;
    }

    public boolean isDefaultEnableBeautyEffect() {
        return defaultEnableBeautyEffect;
    }

    public void setDefaultEnableBeautyEffect(boolean defaultEnableBeautyEffect) {
        this.defaultEnableBeautyEffect = defaultEnableBeautyEffect;
    }
}
