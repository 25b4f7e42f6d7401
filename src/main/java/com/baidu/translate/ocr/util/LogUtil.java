/*
 * Writes debug lines and errors with stack traces to logcat under one tag.
 */
package com.baidu.translate.ocr.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    private static final String TAG = "TransOcr";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
