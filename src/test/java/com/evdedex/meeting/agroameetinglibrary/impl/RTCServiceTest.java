/*
 * Drives the RTC service against the stub RtcEngine and reads the stub's public fields to see what
 * each call set. Each test initializes the meeting engine without logging in and takes the
 * RtcEngine from AgoraApiClient after that call. Camera permission is granted through Robolectric
 * only where a test needs it. The main looper is idled by hand, so callbacks posted there can be
 * counted before and after delivery.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.evdedex.meeting.agroameetinglibrary.IRTCService;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.AgoraApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.agora.rtc2.RtcEngine;

public class RTCServiceTest extends MeetingTestBase {
    private IRTCService rtc;
    private RtcEngine engine;

    @Before
    public void initialize() {
        // The engine field is read only after initialize, which is the call these tests rely on to
        // set it.
        engine().initialize(initParams());
        rtc = engine().getRTCService();
        engine = AgoraApiClient.getInstance().rtcEngine;
    }

    @Test
    public void previewNeedsCameraPermissionAndReportsFirstFrameOnMainThread() {
        List<Looper> frames = new ArrayList<>();
        // Records the looper each first-frame callback runs on.
        rtc.addListener(() -> frames.add(Looper.myLooper()));
        // a listener that adds another while the frame is reported
        rtc.addListener(() -> rtc.addListener(() -> { }));
        // Without camera permission startPreview answers -7 and the engine never starts
        // previewing.
        assertEquals(-7, rtc.startPreview());
        assertFalse(engine.previewing);

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, rtc.startPreview());
        assertTrue(engine.previewing);
        // The stub reports the first frame at once, yet no listener has run, so the service posts
        // them to the main looper; idling it delivers exactly one, on the main looper.
        assertTrue(frames.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frames.size());
        assertSame(Looper.getMainLooper(), frames.get(0));

        View view = new View(application);
        assertTrue(rtc.bindPreview(view));
        assertTrue(engine.localViews.contains(view));
        // Render mode 2 reaches the engine unchanged; in the stub's Constants 2 is
        // RENDER_MODE_FIT.
        assertEquals(0, rtc.setLocalRenderMode(2, 1));
        assertEquals(2, engine.localRenderMode);
        rtc.removePreview(view);
        assertFalse(engine.localViews.contains(view));
        rtc.stopPreview();
        assertFalse(engine.previewing);
    }

    @Test
    public void switchCameraFlipsTheFrontCamera() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Front camera is the starting state both in the local data and in the stub engine, and
        // one switch flips both.
        assertTrue(AMLocalData.getInstance().isFrontCamera());
        assertEquals(0, rtc.switchCamera());
        assertFalse(AMLocalData.getInstance().isFrontCamera());
        assertFalse(engine.frontCamera);
    }

    @Test
    public void effectsAreRefusedOnALowScoreDevice() {
        // Score 70 is not above the library's threshold, so both effects answer -14 and the beauty
        // flag stays off.
        RtcEngine.deviceScore = 70;
        assertEquals(-14, rtc.enableBeautyEffect(true));
        assertEquals(-14, rtc.enableVirtualBackground(true));
        assertFalse(rtc.enableBeautyEffect());
    }

    @Test
    public void effectsRequestedBeforeTheEngineStartsAreReplayedByThePreview() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Both calls answer 0 before any preview: the service keeps the request but leaves the
        // engine flags off until startPreview applies them.
        assertEquals(0, rtc.enableBeautyEffect(true));
        assertEquals(0, rtc.enableVirtualBackground(true));
        assertTrue(rtc.enableBeautyEffect());
        assertFalse(engine.beautyEnabled);
        assertFalse(engine.virtualBackgroundEnabled);

        rtc.startPreview();
        assertTrue(engine.beautyEnabled);
        assertTrue(engine.virtualBackgroundEnabled);
    }

    @Test
    public void audioApmDumpSetsBothParameters() {
        // One call sets two parameters, each recorded as its exact JSON string.
        assertEquals(0, rtc.setAudioApmDump(true));
        assertTrue(engine.parameters.contains("{\"rtc.debug.enable\":true}"));
        assertTrue(engine.parameters.contains("{\"che.audio.apm_dump\":true}"));
    }
}
