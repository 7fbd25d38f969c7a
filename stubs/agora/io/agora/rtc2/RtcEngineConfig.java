/*
 * Stand-in for the Agora RTC engine's RtcEngineConfig, written for this library's tests.
 */
package io.agora.rtc2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RtcEngineConfig {

    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
    public LogConfig mLogConfig;
    /** Names given to addExtension, in order. */
    public final List<String> extensions = new ArrayList<>();

    public void addExtension(String name) {
        extensions.add(name);
    }

    public static class LogConfig {
        public String filePath;
        public int fileSizeInKB;
    }
}
