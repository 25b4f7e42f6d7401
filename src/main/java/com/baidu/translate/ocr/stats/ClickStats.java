/*
 * Stats hooks that only write debug log lines through LogUtil, each message prefixed with a fixed
 * label.
 */
package com.baidu.translate.ocr.stats;

import com.baidu.translate.ocr.util.LogUtil;

/**
 * 点击与展示统计，只写日志
 */
public class ClickStats {

    public static void logResultShow(String params) {
        LogUtil.debug("result show: " + params);
    }

    public static void logClick(String params) {
        LogUtil.debug("click: " + params);
    }

    /**
     * 当前识别图片的key；宿主未提供时为空
     */
    public static String getImageKey() {
        // Always returns an empty string.
        return "";
    }

    public static void record(String params) {
        LogUtil.debug("record: " + params);
    }

    public static void logHelpClick(String params) {
        LogUtil.debug("help click: " + params);
    }

    public static void logHelpShow(String params) {
        LogUtil.debug("help show: " + params);
    }
}
