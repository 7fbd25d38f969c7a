/*
 * Mutable holder for everything the library needs at start-up: the Android context, the WebSocket
 * and API endpoints, the RTC app id, logging options, timeouts, and the nested video and
 * private-deployment parameter objects. Only four fields have non-trivial defaults:
 * logExpirationDays is 30, joinMeetingTimeout is 10, and each HTTP timeout is 60. Every other
 * field stays null or false until its setter is called. No setter validates its argument, so zero,
 * negative, empty or null values are stored exactly as given.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;

/**
 * sdk 初始化所需要的参数
 */
public class AgoraMeetingInitParams {

    /**
     * Has no default and stays null until setContext is called.
     */
    private Context context;

    /**
     * WebSocket 服务器地址
     */
    private String webSocketUrl;


    /**
     * API 服务器地址
     */
    private String serverUrl;

    /**
     * App ID，用于连接 Agora.io 的 RTC SDK
     */
    private String agoraAppId;

    /**
     * Agora 日志有效期
     */
    private long logExpirationDays = 30L;

    /**
     * Agora.io 日志文件的储存路径
     */
    private String logDir;

    /**
     * 默认该值为 false
     */
    private boolean isNeedLostEvent;

    /**
     * 加入会议超时 默认10
     */
    private int joinMeetingTimeout = 10;

    /**
     * 创建会议和加入会议通用 http请求 连接超时 默认60
     */
    private int httpConnectTimeout = 60;

    /**
     * 创建会议和加入会议通用 http请求 读取超时 默认60
     */
    private int httpReadTimeout = 60;

    /**
     * 创建会议和加入会议通用 http请求 写入超时 默认60
     */
    private int httpWriteTimeout = 60;

    /**
     * 是否显示日志
     */
    private boolean isShowLog;

    /**
     * 视频相关默认参数 初始化配置
     */
    private AgoraMeetingInitVideoParams videoParams;

    /**
     * 是否使用私有化Agora
     */
    private boolean isPrivateAgora;

    /**
     * Agora私有化需要的参数
     */
    private AgoraMeetingInitAgoraParams agoraParams;

    /**
     * Returns null when setAgoraAppId was never called, because no fallback id is supplied.
     */
    public String getAgoraAppId() {
        return agoraAppId;
    }

    public void setAgoraAppId(String agoraAppId) {
        this.agoraAppId = agoraAppId;
    }

    /**
     * Stays 30 unless overwritten, and the setter also accepts 0 or a negative count without
     * complaint.
     */
    public long getLogExpirationDays() {
        return logExpirationDays;
    }

    public void setLogExpirationDays(long logExpirationDays) {
        this.logExpirationDays = logExpirationDays;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    /**
     * The getter is named isNeedLostEvent but the setter is setNeedLostEvent, so bean-style tools
     * see the property as needLostEvent. The same pairing applies to isShowLog/setShowLog and
     * isPrivateAgora/setPrivateAgora.
     */
    public boolean isNeedLostEvent() {
        return isNeedLostEvent;
    }

    public void setNeedLostEvent(boolean needLostEvent) {
        isNeedLostEvent = needLostEvent;
    }

    public int getJoinMeetingTimeout() {
        return joinMeetingTimeout;
    }

    public void setJoinMeetingTimeout(int joinMeetingTimeout) {
        this.joinMeetingTimeout = joinMeetingTimeout;
    }

    /**
     * The connect, read and write timeouts are independent fields that each default to 60, so
     * changing one leaves the other two at their own values.
     */
    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setHttpConnectTimeout(int httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(int httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
    }

    public int getHttpWriteTimeout() {
        return httpWriteTimeout;
    }

    public void setHttpWriteTimeout(int httpWriteTimeout) {
        this.httpWriteTimeout = httpWriteTimeout;
    }

    public boolean isShowLog() {
        return isShowLog;
    }

    public void setShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    /**
     * Returns null until setVideoParams is called. Unlike getSimulcastStreamConfig in the video
     * params class, this getter builds no fallback object.
     */
    public AgoraMeetingInitVideoParams getVideoParams() {
        return videoParams;
    }

    public void setVideoParams(AgoraMeetingInitVideoParams videoParams) {
        this.videoParams = videoParams;
    }

    public boolean isPrivateAgora() {
        return isPrivateAgora;
    }

    public void setPrivateAgora(boolean privateAgora) {
        isPrivateAgora = privateAgora;
    }

    /**
     * Not tied to isPrivateAgora: setting the flag does not create these params, and setting these
     * params does not turn the flag on.
     */
    public AgoraMeetingInitAgoraParams getAgoraParams() {
        return agoraParams;
    }

    public void setAgoraParams(AgoraMeetingInitAgoraParams agoraParams) {
        this.agoraParams = agoraParams;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Both URLs are kept verbatim, with no trimming, scheme check or null check.
     */
    public String getWebSocketUrl() {
        return webSocketUrl;
    }

    public void setWebSocketUrl(String webSocketUrl) {
        this.webSocketUrl = webSocketUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
