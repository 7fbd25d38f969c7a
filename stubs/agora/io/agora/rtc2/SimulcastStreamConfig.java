/*
 * Stand-in for the Agora RTC engine's SimulcastStreamConfig, written for this library's tests.
 */
package io.agora.rtc2;

public class SimulcastStreamConfig {
}
