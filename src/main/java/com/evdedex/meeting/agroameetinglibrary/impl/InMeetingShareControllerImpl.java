/*
 * Screen and whiteboard sharing in a meeting.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import android.content.Context;
import android.view.View;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingShareController;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;

public class InMeetingShareControllerImpl implements IInMeetingShareController {

    /**
     * A change of the meeting_share group of the store.
     */
    public void onDataUpdated(JsonObject data, JsonObject old) {
    }

    /**
     * A meeting_share control message from the server.
     */
    public void onControlMessage(JsonObject data) {
    }

    /**
     * RTC events that the in-meeting service hands on: a channel joined by the share uid, the
     * screen capture's state, and a remote uid's first frame and size, which may be a share's.
     */
    public void onShareJoinChannelSuccess() {
    }

    public void onScreenCaptureStateChanged(int state) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height) {
    }

    public void onVideoSizeChanged(int uid, int width, int height) {
    }

    public void clear() {
    }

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
