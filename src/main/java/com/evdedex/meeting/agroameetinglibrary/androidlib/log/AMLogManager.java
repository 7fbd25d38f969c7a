/*
 * Formats log entries from HTTP calls, socket messages, API events and errors into one text line
 * each, using identity fields from AMLocalData. Every line is posted to the main thread for the
 * optional LogListener and to a single background thread that appends it to a daily file. Before
 * writing, that thread masks several personal fields. The background thread is created on the
 * first log call, and its first task deletes daily files older than the retention window.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.JsonPairFactory;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志的管理，进行日志筛选和本地日志管理
 */
public class AMLogManager {

    // 单例
    private static AMLogManager instance;

    // 主线程回调
    private Handler handlerPost = new Handler(Looper.getMainLooper());

    // 日志上报回调
    private LogListener logListener;

    // 日志开关
    public static boolean OPEN = true;
    /**
     * Handler on the single "log" thread. It runs checkDir and all file writes in posting order,
     * so the file state below is touched only from that thread.
     */
    private Handler mHandler;    // 保存文件用

    // 当前日志文件及其所在文件夹
    File file;
    /**
     * Cached "AMLogs" folder under AMLocalData's log directory, resolved once on the first write.
     */
    File dirFile;
    SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Writer for the current day's file. It is closed and replaced when the date in the file name
     * changes.
     */
    FileWriter fw;

    // 获取当前时间的格式
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static synchronized AMLogManager getInstance() {
        if (instance == null) {
            instance = new AMLogManager();
        }
        return instance;
    }

    // 需要保留的日志文件名列表
    private List<String> getDayList() {
        List<String> dayList = new ArrayList<>();
        // Builds the names of files to keep: index 0 is today, and each next index is one day
        // earlier. With 30 this lists today and the 29 days before it; with 0 the list is empty,
        // so checkDir deletes every am_ file.
        long days = AMLocalData.getInstance().getLogExpirationDays();
        for (long index = 0; index < days; index++) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // index is a long, so the millisecond product is computed in long arithmetic.
            String fileName = format.format(new Date(System.currentTimeMillis() - index * 24 * 60 * 60 * 1000)); // 当前日期
            dayList.add("am_" + fileName + ".log");
        }
        return dayList;
    }

    private File getDirFile() {
        return new File(AMLocalData.getInstance().getLogDir(), "AMLogs");
    }

    // 本地数据获取、建立、更新
    private void setAppendFile(String logStr) {
        try {
            // logs文件夹
            if (dirFile == null) {
                dirFile = getDirFile();
            }
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // 本地的当前日志文件
            String fileName = fileDateFormat.format(new Date()); // 当前日期
            // Opens a new file on the first write and whenever the date changes, closing the
            // previous writer first. The name has the form "am_<yyyy-MM-dd>.log", matching
            // getDayList.
            if (file == null || !file.getName().contains(fileName)) {
                if (fw != null) {
                    fw.close();
                }
                file = new File(dirFile, "am_" + fileName + ".log");
                // Append mode keeps earlier lines when the process restarts on the same day.
                fw = new FileWriter(file, true);
            }
            // 过滤敏感词汇
            String filtered = logStr;
            // Each pattern blanks the value of one group of keys, such as meeting_title, name-like
            // keys, sts_avatar, avatar, nickname, content or title. The patterns cover several
            // levels of backslash escaping, because the data JSON is nested inside the content
            // string.
            filtered = filterSensitiveWords(filtered, "(\\\\\"meeting_title\\\\\":\\{\\\\\"v\\\\\":)\\\\\"[^\\\\\"]*\\\\\"", "$1\\\\\"\\\\\"");
            filtered = filterSensitiveWords(filtered, "(\\\\\\\\\\\\\".*?name\\\\\\\\\\\\\":\\\\\\\\\\\\\").*?(\\\\\\\\\\\\\")", "$1$2");
            filtered = filterSensitiveWords(filtered, "(\\\\\\\\\\\\\"sts_avatar\\\\\\\\\\\\\":\\\\\\\\\\\\\").*?(\\\\\\\\\\\\\")", "$1$2");
            filtered = filterSensitiveWords(filtered, "(\"(avatar|nickname|content|title)\":)\"[^\"]*\"", "$1\"\"");
            filtered = filterSensitiveWords(filtered, "(\\\\\"(nickname|content|title)\\\\\":)\\\\\"[^\"]*\\\\\"", "$1\\\\\"\\\\\"");
            filtered = filterSensitiveWords(filtered, "(\\\\\"avatar\\\\\":)\\\\\"[^\"]*\\\\\"", "$1\\\\\"\\\\\"");
            fw.append(filtered + "\n");
            fw.flush();
        } catch (Exception e) {
            // Dropping file forces the next call to open a fresh writer instead of reusing one
            // that failed.
            file = null;
            e.printStackTrace();
        }
    }

    /**
     * 外部回调记录日志信息
     *
     * @param log 日志记录
     */
    public void setLogListener(LogListener log) {
        logListener = log;
    }

    public void checkDir() {
        File dir = getDirFile();
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        List<String> dayList = getDayList();
        for (File f : files) {
            // Deletes only names containing "am_" that are not in the keep list, so other files in
            // the folder are left alone.
            if (f.getName().contains("am_") && !dayList.contains(f.getName())) {
                f.delete();
            }
        }
    }

    // 数据过滤方法
    public String filterSensitiveWords(String input, String pattern, String replacement) {
        // 结果
        String result = "";
        try {
            Pattern cp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = cp.matcher(input);
            result = m.replaceAll(replacement);
        } catch (Exception re) {
            Log.e("StringFilter", "Error creating regular expression: " + re.getLocalizedMessage());
        }
        // On an invalid pattern the result is "", which would make setAppendFile write an empty
        // line for that entry.
        return result;
    }

    /**
     * 记录本地日志信息
     *
     * @param log    记录的具体内容
     * @param isSend 是发送还是接收的信息
     */
    public void sendOTMessageWithDic(JsonObject log, boolean isSend) {
        if (log == null || !log.has("Channel")) {
            return;
        }
        String channel = log.get("Channel").getAsString();
        // Heartbeat and chat channels are dropped before logging. Messages without a Channel field
        // are ignored as well.
        if (channel.equalsIgnoreCase("sys/pong")) return;
        if (channel.equalsIgnoreCase("sys/ping")) return;
        if (channel.equalsIgnoreCase("meeting/chat")) return;
        JsonObject json = new JsonObject();
        json.addProperty("entry", isSend ? "ws::send" : "ws::recv");
        json.add("data", log);
        sendMessageWithDic(json, "info");
    }

    /**
     * 记录本地日志信息
     *
     * @param url        请求的网络地址
     * @param parameter  请求的网络参数
     * @param answerData 请求后返回的信息
     */
    public void sendHttpMessageWithStr(String url, String parameter, String answerData, String traceId) {
        JsonObject log = JsonPairFactory.create("entry", "http::post", "url", url);
        log.addProperty("param", parameter);
        log.addProperty("resp", answerData);
        log.addProperty("traceId", traceId);
        sendMessageWithDic(log, "info");
    }


    /**
     * 记录错误信息
     *
     * @param error 错误内容
     * @param tag   错误归属(如定时器、线程、就是具体出了什么问题)
     */
    public void sendErrorMessageWithStr(String error, String tag) {
        JsonObject log = JsonPairFactory.create("entry", "exception", "content", error);
        log.addProperty("tag", tag);
        sendMessageWithDic(log, "error");
    }

    /**
     * 记录接口函数信息
     *
     * @param className 类名
     * @param function  函数名
     * @param param     记录的参数内容
     */
    public void sendAPIMessageWithStr(String className, String function, String param) {
        // 不记录网络质量事件
        if (param.contains("EVENT_MEETING_NETWORK_QUALITY")) return;
        // 根据不同状态进行筛选
        if (param.contains("EVENT_MEETING_OTHER_SPEAK")) return;
        if (param.contains("EVENT_MEETING_MYSELF_SPEAK")) return;
        // Network-quality and speaking events are filtered out above, leaving only other API calls
        // to be logged as "className::function".
        JsonObject log = new JsonObject();
        log.addProperty("entry", className + "::" + function);
        log.addProperty("param", param);
        sendMessageWithDic(log, "info");
    }

    private synchronized void sendMessageWithDic(final JsonObject log, final String type) {
        // The static OPEN flag turns off both file writes and listener callbacks.
        if (!OPEN) return;
        // Starts the log thread lazily on the first entry, so no thread exists until something is
        // logged. The method is synchronized, so entries from several threads start one thread
        // and use sdf one at a time.
        if (mHandler == null) {
            HandlerThread logHandThread = new HandlerThread("log");
            logHandThread.start();
            mHandler = new Handler(logHandThread.getLooper());
            // Posted before any write, so on the shared looper the old-file cleanup always runs
            // ahead of the first append.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 日志文件的清理
                    checkDir();
                }
            });
        }

        // 记录日志数据
        AMLogInfo lm = new AMLogInfo();
        lm.setAppId(AMLocalData.getInstance().getAppId());
        lm.setUserId(AMLocalData.getInstance().getUserId());
        lm.setMeetingId(AMLocalData.getInstance().getMeetingId());
        lm.setDeviceId(AMLocalData.getInstance().deviceId());
        lm.setPusher("android-sdk");
        try {
            lm.setContent(log.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        lm.setErrorLevel(type);
        lm.setDataTime(sdf.format(new Date()));
        // The line is built on the caller's thread, so it records the identity and time at the
        // moment of the call rather than when the file write runs.
        final String log_str = lm.toString();

        // 日志回调
        handlerPost.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs on the main thread, so a listener
                // set just after the call still receives the line.
                if (logListener != null) {
                    logListener.onCallback(log_str);
                }
            }
        });

        // Appends run one at a time on the log thread in posting order, so lines reach the file in
        // call order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 本地内容更新
                setAppendFile(log_str);
            }
        });
    }

    // 日志上报接口
    public interface LogListener {
        /**
         * Receives each fully formatted line on the main thread, before the sensitive-field
         * masking that is applied only to the file copy.
         */
        void onCallback(String log);
    }

}
