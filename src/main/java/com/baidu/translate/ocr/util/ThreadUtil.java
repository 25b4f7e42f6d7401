/*
 * Checks whether the caller is on the main thread, and posts runnables to it.
 */
package com.baidu.translate.ocr.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程工具
 */
public class ThreadUtil {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later and never inline.
        MAIN_HANDLER.post(runnable);
    }
}
