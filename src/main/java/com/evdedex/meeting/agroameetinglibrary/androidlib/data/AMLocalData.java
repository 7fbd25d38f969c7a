/*
 * Holds session state for the meeting library in one lazily created singleton: app and user
 * identity, meeting and channel ids, tokens, device toggles, Agora ids, HTTP timeouts and log
 * settings. Other classes read it directly, and AMLogManager reads appId, userId, meetingId,
 * deviceId, logDir and logExpirationDays from it for every log line. Only getInstance is
 * synchronized, so the fields themselves have no locking. leave() resets meeting-scoped state
 * between meetings, and clear() also drops the app and account identity.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.data;

import android.content.Context;
import android.provider.Settings;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingInitVideoParams;

/**
 * 本地数据管理
 */
public class AMLocalData {

    // 单例对象
    private static AMLocalData instance;

    // 上下文信息，用于获取deviceId、packageName和日志路径
    private Context context;

    // App Base --------------------
    private String appId;
    private String meetingId;
    private String userId;
    private String avatar;
    private String nickName;
    private String password;
    /**
     * Starts true. clear() sets it back to true but leave() does not, so the camera choice carries
     * over to the next meeting.
     */
    private boolean isFrontCamera = true;   // Front\back camera

    // 选项开关
    private boolean microphone;
    private boolean camera;
    private boolean defaultSpeaker;

    // 在线会议状态
    private boolean isInMeetingSocket;

    // Other --------------------
    private String token;
    /**
     * Starts at 0. Both clear() and leave() set it back to 0, so a noise-reduction level chosen
     * for one meeting does not carry into the next.
     */
    private int ainsLevel = 0;
    /**
     * Neither clear() nor leave() changes this, so a value set by the host app lasts for the life
     * of the process. The same holds for the three HTTP timeouts below.
     */
    private int joinMeetingTimeout = 10;
    /**
     * AMLogManager.getDayList uses this as the number of daily files to keep. The default 30 keeps
     * today's file plus the 29 days before it.
     */
    private long logExpirationDays = 30;
    /**
     * Cache filled by deviceId() on the first call made after a context is set. Later context
     * changes do not recompute it.
     */
    private String deviceId;
    /**
     * Stays null until setVideoParams is called. getVideoParams hands out a fresh default object
     * meanwhile.
     */
    private AgoraMeetingInitVideoParams videoParams;

    // Agora相关 --------------------
    private String agoraUserToken;
    private String agoraShareToken;
    private int agoraUserId;
    private int agoraShareUserId;
    private int agoraAudioOutputRouting;
    private String channelId;       // RTC频道ID
    /**
     * Starts true. Both clear() and leave() restore it to true so a new meeting does not wait on a
     * camera switch left over from the last one.
     */
    private boolean hadSwitchCameraResult = true;  // 判断是否处理了Agora切换摄像头事件
    private boolean isAudioInit = false;    // 是否初始化了Audio
    private boolean isVideoInit = false;    // 是否初始化了视频参数
    // Http相关 --------------------
    private int httpConnectTimeout = 60;
    private int httpReadTimeout = 60;
    private int httpWriteTimeout = 60;
    private String logDir;      // 日志路径

    /**
     * Lazy creation under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized AMLocalData getInstance() {
        if (instance == null) {
            instance = new AMLocalData();
        }
        return instance;
    }

    /* -------------------------------------------- Agora相关 -------------------------------------------- */
    public String getAgoraUserToken() {
        return agoraUserToken;
    }

    public void setAgoraUserToken(String agoraUserToken) {
        this.agoraUserToken = agoraUserToken;
    }

    public String getAgoraShareToken() {
        return agoraShareToken;
    }

    public void setAgoraShareToken(String agoraShareToken) {
        this.agoraShareToken = agoraShareToken;
    }

    public boolean isInMeetingSocket() {
        return isInMeetingSocket;
    }

    public void setInMeetingSocket(boolean inMeetingSocket) {
        isInMeetingSocket = inMeetingSocket;
    }

    public String getLogDir() {
        // Falls back to the app's external cache directory the first time a context is available
        // and caches that path. Without setLogDir or setContext it stays null, so one of them must
        // run before the first log write.
        if (logDir == null) {
            if (context != null) {
                logDir = context.getExternalCacheDir().getAbsolutePath();
            }
        }
        return logDir;
    }

    /**
     * 设置日志缓存路径
     *
     * @param logDir 本地路径地址
     */
    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public boolean isVideoInit() {
        return isVideoInit;
    }

    public void setVideoInit(boolean videoInit) {
        isVideoInit = videoInit;
    }

    public long getLogExpirationDays() {
        return logExpirationDays;
    }

    /**
     * 设置日志的清理时间(保留天数)，默认为30天
     */
    public void setLogExpirationDays(long logExpirationDays) {
        // The log thread calls checkDir only once, when it is first created, so a new value
        // affects deletion only if it is set before the first log line.
        this.logExpirationDays = logExpirationDays;
    }

    public boolean isHadSwitchCameraResult() {
        return hadSwitchCameraResult;
    }

    public void setHadSwitchCameraResult(boolean hadSwitchCameraResult) {
        this.hadSwitchCameraResult = hadSwitchCameraResult;
    }

    public boolean isAudioInit() {
        return isAudioInit;
    }

    public void setAudioInit(boolean audioInit) {
        isAudioInit = audioInit;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getJoinMeetingTimeout() {
        return joinMeetingTimeout;
    }

    public void setJoinMeetingTimeout(int joinMeetingTimeout) {
        this.joinMeetingTimeout = joinMeetingTimeout;
    }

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

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    public boolean isDefaultSpeaker() {
        return defaultSpeaker;
    }

    public void setDefaultSpeaker(boolean defaultSpeaker) {
        this.defaultSpeaker = defaultSpeaker;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAinsLevel() {
        return ainsLevel;
    }

    /**
     * 降噪处理
     */
    public void setAinsLevel(int ainsLevel) {
        this.ainsLevel = ainsLevel;
    }

    public int getAgoraAudioOutputRouting() {
        return agoraAudioOutputRouting;
    }

    public void setAgoraAudioOutputRouting(int agoraAudioOutputRouting) {
        this.agoraAudioOutputRouting = agoraAudioOutputRouting;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAvatar() {
        // Returns "" instead of null; getAppId, getToken, getUserId and getMeetingId do the same,
        // so callers and log lines never receive null for these.
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAgoraUserId() {
        return agoraUserId;
    }

    public void setAgoraUserId(int agoraUserId) {
        this.agoraUserId = agoraUserId;
    }

    public int getAgoraShareUserId() {
        return agoraShareUserId;
    }

    public void setAgoraShareUserId(int agoraShareUserId) {
        this.agoraShareUserId = agoraShareUserId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Needed before deviceId() can return a value and before getLogDir can pick its default
        // path.
        this.context = context;
    }

    public boolean isMicrophone() {
        return microphone;
    }

    public void setMicrophone(boolean microphone) {
        this.microphone = microphone;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setCamera(boolean camera) {
        this.camera = camera;
    }

    public String getAppId() {
        return appId == null ? "" : appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String deviceId() {
        // With no context this returns "" without caching, so a later call after setContext still
        // builds the real id.
        if (context == null) return "";
        // Joins ANDROID_ID and the package name with dots turned into dashes. For example, package
        // a.b.c gives "<android_id>-a-b-c".
        if (deviceId == null) {
            // 基于android_id和包名生成deviceId
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + context.getPackageName().replace(".", "-");
        }
        return deviceId;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMeetingId() {
        return meetingId == null ? "" : meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    // 清理
    public void clear() {
        // Resets identity and meeting fields on top of what leave() resets. nickName, password,
        // the Agora tokens and ids, the microphone, camera and speaker flags, timeouts, the init
        // flags, videoParams and context all stay as they are.
        appId = null;
        token = null;
        channelId = null;
        meetingId = null;
        userId = null;
        avatar = null;
        ainsLevel = 0;
        isFrontCamera = true;
        isInMeetingSocket = false;
        hadSwitchCameraResult = true;
    }

    public AgoraMeetingInitVideoParams getVideoParams() {
        // When nothing is stored, each call returns a new default instance, so changes made to it
        // are not kept; use setVideoParams to store one.
        return videoParams == null ? new AgoraMeetingInitVideoParams() : videoParams;
    }

    public void setVideoParams(AgoraMeetingInitVideoParams videoParams) {
        this.videoParams = videoParams;
    }

    // 离会需要清理。保留部分参数，不参与下一次会议
    public void leave() {
        // Clears only meeting-scoped values. appId, token, userId and avatar stay, so the next
        // meeting can be joined without setting them again.
        hadSwitchCameraResult = true;
        isInMeetingSocket = false;
        meetingId = null;
        channelId = null;
        ainsLevel = 0;
    }
}
