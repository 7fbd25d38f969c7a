/*
 * The library's start: a singleton that takes the init and login parameters, hands each to the
 * place the code reads it, and creates the one instance of each service.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.evdedex.meeting.agroameetinglibrary.impl.AccountServiceImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.InMeetingServiceImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.MeetingServiceImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.MeetingSettingsHelperImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.PreMeetingServiceImpl;
import com.evdedex.meeting.agroameetinglibrary.impl.RTCServiceImpl;

/**
 * sdk 入口
 */
public class AgoraMeetingEngine {
    /**
     * Created once, lazily, by getInstance; every service below hangs off this one object.
     */
    private static AgoraMeetingEngine instance;

    /**
     * Guards initialize against a second run and login against running first; nothing in this
     * class sets it back to false.
     */
    private boolean isInit = false;
    private IMeetingService meetingService;
    private IPreMeetingService preMeetingService;
    private IInMeetingService inMeetingService;
    private IRTCService rtcService;
    private IAccountService accountService;
    private IMeetingSettingsHelper meetingSettingsHelper;

    /**
     * synchronized, so two threads racing on the first call still get the same engine.
     */
    public static synchronized AgoraMeetingEngine getInstance() {
        if (instance == null) {
            instance = new AgoraMeetingEngine();
        }
        return instance;
    }

    /**
     * Only null and "" count as empty; a string of spaces passes.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * 初始化sdk
     *
     * @return AgoraMeetingError code
     */
    public int initialize(AgoraMeetingInitParams params) {
        // A second call returns without applying anything, so the urls and app id of the first
        // call stay in force.
        if (isInit) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_INIT;
        }
        // Only these four are required. Log dir, timeouts and video params are passed on as given,
        // possibly null or 0.
        if (params.getContext() == null || isEmpty(params.getServerUrl()) || isEmpty(params.getWebSocketUrl())
                || isEmpty(params.getAgoraAppId())) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY;
        }
        AMLocalData localData = AMLocalData.getInstance();
        localData.setContext(params.getContext());
        localData.setAppId(params.getAgoraAppId());
        localData.setLogDir(params.getLogDir());
        localData.setLogExpirationDays(params.getLogExpirationDays());
        localData.setJoinMeetingTimeout(params.getJoinMeetingTimeout());
        localData.setHttpConnectTimeout(params.getHttpConnectTimeout());
        localData.setHttpReadTimeout(params.getHttpReadTimeout());
        localData.setHttpWriteTimeout(params.getHttpWriteTimeout());
        localData.setVideoParams(params.getVideoParams());
        // The urls go straight into the client singletons' fields, which those clients read when
        // they send or connect.
        HttpApiClient.getInstance().apiUrl = params.getServerUrl();
        AMWSApiClient.getInstance().webSocketUrl = params.getWebSocketUrl();
        AMLogManager.OPEN = params.isShowLog();

        AgoraApiClient agoraApiClient = AgoraApiClient.getInstance();
        agoraApiClient.forceLocalAccess = params.isPrivateAgora();
        agoraApiClient.initParams = params.getAgoraParams();
        AgoraMeetingInitVideoParams videoParams = params.getVideoParams();
        // Video params are optional. When given, the enabled flags are always copied, but beauty
        // options and background source replace the client's values only when non-null.
        if (videoParams != null) {
            agoraApiClient.beautyEnabled = videoParams.isDefaultEnableBeautyEffect();
            if (videoParams.getDefaultBeautyOptions() != null) {
                agoraApiClient.beautyOptions = videoParams.getDefaultBeautyOptions();
            }
            agoraApiClient.virtualBackgroundEnabled = videoParams.isDefaultEnableVirtualBackground();
            if (videoParams.getDefaultVirtualBackgroundSource() != null) {
                agoraApiClient.virtualBackground = videoParams.getDefaultVirtualBackgroundSource();
            }
        }

        // The RTC service creates the engine and its event handler, which the in-meeting service
        // then listens to.
        rtcService = new RTCServiceImpl();
        meetingService = new MeetingServiceImpl();
        preMeetingService = new PreMeetingServiceImpl();
        inMeetingService = new InMeetingServiceImpl();
        accountService = new AccountServiceImpl();
        meetingSettingsHelper = new MeetingSettingsHelperImpl();
        // Set only after every service exists, so an exception while creating one leaves the
        // engine uninitialized.
        isInit = true;
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    /**
     * 登录，并连接会议服务器
     *
     * @return AgoraMeetingError code
     */
    public int login(AgoraMeetingLoginParams params) {
        if (!isInit) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT;
        }
        // The avatar is optional; only the user id and ticket must be non-empty.
        if (isEmpty(params.userid) || isEmpty(params.ticket)) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY;
        }
        AMLocalData localData = AMLocalData.getInstance();
        // A stored user id means a login already ran; the second one returns ALREADY_LOGIN without
        // changing the stored user.
        if (localData.getUserId().length() > 0) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN;
        }
        localData.setUserId(params.userid);
        localData.setToken(params.ticket);
        localData.setAvatar(params.avatar);
        // connect builds the OTDataManager for this user id and starts the socket. SUCCESS means
        // the attempt began, not that the socket is open.
        AMWSApiClient.getInstance().connect();
        return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
    }

    /**
     * This and the other getters return null until initialize has succeeded.
     */
    public IMeetingService getMeetingService() {
        return meetingService;
    }

    public IPreMeetingService getPreMeetingService() {
        return preMeetingService;
    }

    public IInMeetingService getInMeetingService() {
        return inMeetingService;
    }

    public IRTCService getRTCService() {
        return rtcService;
    }

    public IAccountService getAccountService() {
        return accountService;
    }

    public IMeetingSettingsHelper getMeetingSettingsHelper() {
        return meetingSettingsHelper;
    }
}
