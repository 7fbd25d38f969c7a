/*
 * Stand-in for the Agora RTC engine's BeautyOptions, written for this library's tests.
 */
package io.agora.rtc2.video;

public class BeautyOptions {
}
