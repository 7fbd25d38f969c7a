/*
 * Tests the engine's entry points against the stub server that MeetingTestBase starts afresh for
 * each test. initialize must reject params without a server URL or context. A valid call spreads
 * one params object over several singletons: the HTTP URL, app id, join timeout and video
 * defaults. A second initialize is refused. login needs a prior initialize and a ticket, and it
 * refuses another user once the first session's socket is open. The settings helper reads its
 * flags for whichever user id AMLocalData currently holds.
 */
package com.evdedex.meeting.agroameetinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AMWSApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;

import org.junit.Test;

import io.agora.rtc2.video.VirtualBackgroundSource;

public class AgoraMeetingEngineTest extends MeetingTestBase {

    /**
     * Builds login params without touching the engine. The avatar address is built from the
     * userid, so the test can check that the account service returns exactly what was passed in.
     */
    private AgoraMeetingLoginParams login(String userid, String ticket) {
        AgoraMeetingLoginParams params = new AgoraMeetingLoginParams();
        params.userid = userid;
        params.ticket = ticket;
        params.avatar = "https://example.invalid/" + userid + ".png";
        return params;
    }

    @Test
    public void initializeRefusesMissingParamsAndSecondCall() {
        AgoraMeetingInitParams params = initParams();
        // Each refusal starts from fresh params, so only one field is missing at a time. An empty
        // server URL is refused just as a null context is.
        params.setServerUrl("");
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, engine().initialize(params));
        params = initParams();
        params.setContext(null);
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, engine().initialize(params));

        params = initParams();
        params.setJoinMeetingTimeout(7);
        AgoraMeetingInitVideoParams videoParams = new AgoraMeetingInitVideoParams();
        videoParams.setDefaultEnableVirtualBackground(true);
        VirtualBackgroundSource source = new VirtualBackgroundSource();
        videoParams.setDefaultVirtualBackgroundSource(source);
        params.setVideoParams(videoParams);
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS, engine().initialize(params));
        // A single successful initialize must reach HttpApiClient (the stub server's URL),
        // AMLocalData (app id "test-app" and the join timeout of 7) and AgoraApiClient (virtual
        // background on). The same VirtualBackgroundSource object must come back from the RTC
        // service.
        assertEquals(server.httpUrl(), HttpApiClient.getInstance().apiUrl);
        assertEquals("test-app", AMLocalData.getInstance().getAppId());
        assertEquals(7, AMLocalData.getInstance().getJoinMeetingTimeout());
        assertTrue(AgoraApiClient.getInstance().virtualBackgroundEnabled);
        assertEquals(source, engine().getRTCService().getVirtualBackgroundSource());
        // Even fully valid params are refused once the engine is initialized.
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_INIT, engine().initialize(initParams()));
    }

    @Test
    public void loginRefusesBeforeInitWithoutTicketAndTwice() {
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_NONE_INIT, engine().login(login("alice", "ticket-alice")));
        engine().initialize(initParams());
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_PARAM_EMPTY, engine().login(login("alice", null)));
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS, engine().login(login("alice", "ticket-alice")));
        // The test waits for alice's socket to open, so bob's login meets a finished first login.
        // It is refused with ALREADY_LOGIN and leaves alice's name and avatar in place.
        waitFor(() -> AMWSApiClient.getInstance().webSocketManager.isOpen());
        assertEquals(AgoraMeetingError.AGORA_MEETING_ERROR_ALREADY_LOGIN, engine().login(login("bob", "ticket-bob")));

        assertEquals("alice", engine().getAccountService().getAccountName());
        assertEquals("https://example.invalid/alice.png", engine().getAccountService().getAvatarImgUrl());
    }

    @Test
    public void settingsAreKeptPerUserAndDefaultOn() {
        initAndLogin("alice");
        IMeetingSettingsHelper settings = engine().getMeetingSettingsHelper();
        assertTrue(settings.isOpenMicrophoneWhenJoinMeeting());
        settings.setOpenMicrophoneWhenJoinMeeting(false);
        settings.setOpenCameraWhenJoinMeeting(false);
        settings.setOpenSpeakerWhenJoinMeeting(false);
        assertFalse(settings.isOpenMicrophoneWhenJoinMeeting());
        assertFalse(settings.isOpenCameraWhenJoinMeeting());
        assertFalse(settings.isOpenSpeakerWhenJoinMeeting());

        // Switching only the stored user id, with no new login, is enough to read bob's flags. Bob
        // never set any, so all three read true while alice's stay false.
        AMLocalData.getInstance().setUserId("bob");
        assertTrue(settings.isOpenMicrophoneWhenJoinMeeting());
        assertTrue(settings.isOpenCameraWhenJoinMeeting());
        assertTrue(settings.isOpenSpeakerWhenJoinMeeting());
    }
}
