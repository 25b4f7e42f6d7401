/*
 * Posts and cancels delayed tasks on one main-looper Handler, so tasks run on the main thread.
 */
package com.baidu.translate.ocr.task;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程延时任务
 */
public class TaskScheduler {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        // Cancels only tasks posted through this Handler, not those posted through ThreadUtil's.
        MAIN_HANDLER.removeCallbacks(task);
    }
}
