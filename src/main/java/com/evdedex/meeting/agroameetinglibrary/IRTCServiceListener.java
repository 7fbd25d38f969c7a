/*
 * Listener for RTC service events that adds a first-local-video-frame callback to the shared
 * callback contract.
 */
package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

public interface IRTCServiceListener extends CallbackListener {

    void onFirstLocalVideoFrame();
}
