/*
 * Keeps the host's product and channel in static fields, set by init and cleared by release.
 * buildHelpUrl appends both to a help URL, using an empty string when init was not called or
 * release has run. The search and help-page hooks only log, and both boolean queries return false.
 */
package com.baidu.translate.ocr.stats;

import android.net.Uri;

import com.baidu.translate.ocr.util.LogUtil;

/**
 * 宿主的统计设置：产品与渠道
 */
public class OcrStats {

    private static String product;
    private static String channel;

    public static void init(String product, String channel) {
        OcrStats.product = product;
        OcrStats.channel = channel;
    }

    public static void release() {
        product = null;
        channel = null;
    }

    /**
     * 宿主未开放搜索功能
     */
    public static boolean isSearchEnabled() {
        return false;
    }

    public static void onSearch(int searchFlag, String params) {
        LogUtil.debug("search " + searchFlag + ": " + params);
    }

    /**
     * 返回false表示宿主不接管返回，帮助页显示自己的返回按钮
     */
    public static boolean onHelpPageVisibilityChanged(int visibility, Runnable backAction) {
        LogUtil.debug("help page visibility: " + visibility);
        return false;
    }

    public static String buildHelpUrl(String url) {
        // appendQueryParameter encodes the values and adds to the existing query, so a URL that
        // already carries product or channel ends up with that name twice.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("product", product == null ? "" : product)
                .appendQueryParameter("channel", channel == null ? "" : channel)
                .build().toString();
    }
}
