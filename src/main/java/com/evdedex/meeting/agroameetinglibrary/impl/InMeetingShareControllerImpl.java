/*
 * Screen and whiteboard sharing in a meeting.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.content.Context;
import android.view.View;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;

public class InMeetingShareControllerImpl implements IInMeetingShareController {

    @Override
    public void addListener(IInMeetingShareController.InMeetingShareListener listener) {
    }

    @Override
    public void removeListener(IInMeetingShareController.InMeetingShareListener listener) {
    }

    @Override
    public void removeShareScreenVideo(View videoCanvas) {
    }

    @Override
    public boolean prepareShareScreenVideo(View videoCanvas) {
        return false;
    }

    @Override
    public boolean prepareShareScreenVideo(View videoCanvas, int halfWidth, int halfHeight) {
        return false;
    }

    @Override
    public int startShareScreenContent(Context context, ScreenCaptureParameters screenCaptureParameters, ChannelMediaOptions mediaOptions) {
        return 0;
    }

    @Override
    public boolean updateShareScreenContent(ScreenCaptureParameters screenCaptureParameters) {
        return false;
    }

    @Override
    public boolean updateChannelMediaOptions(ChannelMediaOptions mediaOptions) {
        return false;
    }

    @Override
    public int startShareWhiteBoardContent(Context context) {
        return 0;
    }

    @Override
    public boolean isSharing() {
        return false;
    }

    @Override
    public boolean isShareMaster() {
        return false;
    }

    @Override
    public boolean isShareScreen() {
        return false;
    }

    @Override
    public boolean isLocalSharing() {
        return false;
    }

    @Override
    public boolean isShareWhiteBoard() {
        return false;
    }

    @Override
    public String shareScreenUserId() {
        return null;
    }

    @Override
    public int stopShareScreen() {
        return 0;
    }

    @Override
    public int stopShareWhiteBoard() {
        return 0;
    }
}
