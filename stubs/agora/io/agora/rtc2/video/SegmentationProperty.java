/*
 * Stand-in for the Agora RTC engine's SegmentationProperty, written for this library's tests.
 */
package io.agora.rtc2.video;

public class SegmentationProperty {
}
