/*
 * Receives incoming text frames and notice that the socket has closed.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

public interface WSListener {
    public void onMessage(String text);
    public void onSocketClosed();
}
