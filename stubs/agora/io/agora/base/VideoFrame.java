/*
 * Stand-in for the Agora RTC engine's VideoFrame, written for this library's tests.
 */
package io.agora.base;

public class VideoFrame {
}
