/*
 * Formats a count of seconds as MM:SS, or as HH:MM:SS once it reaches an hour.
 */
package com.misanix.tools.call.utils;

import java.util.Locale;

/**
 * 时间格式化工具类
 * 用于统一处理时间格式化逻辑
 */
public abstract class TimeFormatter {
    
    /**
     * 格式化时间（秒转为 HH:MM:SS 或 MM:SS）
     * @param seconds 时间（秒）
     * @return 格式化后的时间字符串
     */
    public static String formatDuration(int seconds) {
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        int second = seconds % 60;
        
        // For example 3725 gives 01:02:05 and 125 gives 02:05; hours are not capped, so 360000
        // gives 100:00:00.
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.US, "%02d:%02d", minute, second);
        }
    }
}
