/*
 * Static logging front end. Messages reach the shared output object only after configure turns
 * logging on, and a null or empty tag falls back to the configured default.
 */
package com.dorsator.sdk.util.log;

import android.text.TextUtils;

/**
 * 日志类
 */
public class Logger {

    // 是否开启日志输出
    private static boolean enabled = false;

    // 日志标签
    private static String tag = "GBLog";

    // 日志输出实现
    private static LogOutput output = new LogcatOutput();

    /**
     * For example, with the default tag unchanged, debug(null, "x") passes "GBLog".
     */
    private static String resolveTag(String t) {
        return TextUtils.isEmpty(t) ? tag : t;
    }

    public static void debug(String t, String msg) {
        if (enabled) {
            output.debug(resolveTag(t), msg);
        }
    }

    // 设置日志开关和默认标签
    public static void configure(boolean enabled, String tag) {
        Logger.enabled = enabled;
        Logger.tag = tag;
    }

    public static void info(String t, String msg) {
        if (enabled) {
            output.info(resolveTag(t), msg);
        }
    }

    public static void warn(String t, String msg) {
        if (enabled) {
            output.warn(resolveTag(t), msg);
        }
    }
}
