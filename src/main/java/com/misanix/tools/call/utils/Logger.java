/*
 * Writes tagged messages to Logcat through static level methods that are guarded by public static
 * switches, and can prefix the caller's class, method and line. Every path goes through printLog,
 * which appends any throwable's stack trace and splits long text into chunks. As a WebRTC Loggable
 * instance, the class also routes the library's messages to the same output under a tag prefixed
 * with webrtc-.
 */
package com.misanix.tools.call.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.webrtc.Loggable;
import org.webrtc.Logging;

/**
 * 日志工具类
 * 可选添加类名和行号，支持WebRTC内部日志
 */
public class Logger implements Loggable {
    
    // 日志开关控制
    public static boolean enabled = true;
    /**
     * Only debug also consults the master enabled switch; info, warn and error check just their
     * own flag.
     */
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean errorEnabled = true;
    /**
     * Off by default, so formatMessage skips the costly getStackTrace call.
     */
    public static boolean stackTraceEnabled = false;
    
    public static Logger getInstance() {
        // Returns a new instance on each call; instances hold no state and behave identically.
        return new Logger();
    }
    
    /**
     * 打印Debug日志
     */
    public static void debug(String tag, String message) {
        if (!enabled || !debugEnabled) return;
        
        String formattedMessage = formatMessage(message);
        printLog(Log.DEBUG, tag, formattedMessage, null);
    }
    
    /**
     * 打印Info日志
     */
    public static void info(String tag, String message) {
       if (!infoEnabled) return;
        
        String formattedMessage = formatMessage(message);
        printLog(Log.INFO, tag, formattedMessage, null);
    }
    
    /**
     * 打印Warn日志
     */
    public static void warn(String tag, String message) {
       if (!warnEnabled) return;
        
        String formattedMessage = formatMessage(message);
        printLog(Log.WARN, tag, formattedMessage, null);
    }
    
    /**
     * 打印Error日志
     */
    public static void error(String tag, String message) {
        if (!errorEnabled) return;
        
        String formattedMessage = formatMessage(message);
        printLog(Log.ERROR, tag, formattedMessage, null);
    }
    
    /**
     * 打印Error日志（带异常）
     */
    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (!errorEnabled) return;
        String formattedMessage = formatMessage(message);
        printLog(Log.ERROR, tag, formattedMessage, throwable);
    }

    /**
     * 内部方法：统一打印日志到Logcat
     * 包含长日志分割功能，避免Logcat单条日志长度限制
     */
    private static void printLog(int priority, String tag, String message, Throwable throwable) {
        // Null or empty messages are dropped even when a throwable is supplied, so its stack trace
        // is not printed either.
        if (TextUtils.isEmpty(message)) return;
        
        String fullMessage = message;
        if (throwable != null) {
            fullMessage += "\n" + stackTraceToString(throwable) + "\n";
        }
        
        // Android Logcat 单条日志推荐不超过4000字符，建议分割为500字符以内更安全
        final int maxLength = 500;
        // Chunks are cut at fixed 500-character offsets with no regard to line breaks; a
        // 1234-character message prints as pieces of 500, 500 and 234 characters.
        if (fullMessage.length() <= maxLength) {
            Log.println(priority, tag, fullMessage);
        } else {
            int start = 0;
            int end;
            while (start < fullMessage.length()) {
                end = start + maxLength;
                if (end > fullMessage.length()) {
                    end = fullMessage.length();
                }
                Log.println(priority, tag, fullMessage.substring(start, end));
                start = end;
            }
        }
    }
    
    /**
     * 格式化日志消息
     * 注意：getStackTrace()[4] 需要对应当前调用链结构，如后续调整需注意本方法的调用层级
     */
    private static String formatMessage(String message) {
        if (!stackTraceEnabled) return message;
        
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // 这里假设调用链为 info/debug/... → formatMessage → getStackTrace
        // stackTrace[4] 是实际调用日志的代码位置，如有结构变动请同步调整
        if (stackTrace.length > 4) {
            // The package is stripped from the class name, so the prefix reads like
            // [CallActivity.onCreate():42] before the message.
            StackTraceElement element = stackTrace[4];
            String className = element.getClassName();
            int lastDotIndex = className.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                className = className.substring(lastDotIndex + 1);
            }
            return String.format(Locale.US, "[%s.%s():%d] %s",
                className,
                element.getMethodName(),
                element.getLineNumber(),
                message);
        }
        return message;
    }
    
    /**
     * 将异常堆栈信息转为字符串
     */
    private static String stackTraceToString(Throwable throwable) {
        if (throwable == null) return "";
        
        // The trace is written through a PrintWriter into a StringWriter, giving the same text
        // printStackTrace prints, including causes.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
    
    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        String formattedTag = "webrtc-" + tag;
        // WebRTC messages bypass every enable switch and never get a caller prefix; LS_NONE is
        // written at DEBUG priority.
        switch (severity) {
            case LS_VERBOSE:
                printLog(Log.VERBOSE, formattedTag, message, null);
                break;
            case LS_INFO:
                printLog(Log.INFO, formattedTag, message, null);
                break;
            case LS_WARNING:
                printLog(Log.WARN, formattedTag, message, null);
                break;
            case LS_ERROR:
                printLog(Log.ERROR, formattedTag, message, null);
                break;
            case LS_NONE:
                printLog(Log.DEBUG, formattedTag, message, null);
                break;
        }
    }
}
