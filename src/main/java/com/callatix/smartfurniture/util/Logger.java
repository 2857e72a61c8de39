/*
 * Writes info-level log lines under one fixed tag, with an optional sub-tag prefixed to the
 * message.
 */
package com.callatix.smartfurniture.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {
    private static final String TAG = "SmartFurniture";

    public static void log(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }
}
