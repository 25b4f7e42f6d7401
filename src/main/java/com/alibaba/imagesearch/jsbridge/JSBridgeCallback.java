/*
 * Turns the outcome of a bridge call into a JavaScript snippet that carries the request id, and
 * runs that snippet in the WebView. success and onFailure each post to the main looper and build
 * the snippet with the escaped result. They then pass it to callback, which picks
 * evaluateJavascript or a javascript: URL by API level.
 */
package com.alibaba.imagesearch.jsbridge;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Reports the result of a bridge call back to the page by calling
 * window.AliBCBridge.onSuccess(id[, 'result']) or
 * window.AliBCBridge.onFailure(id, 'result') on the main thread.
 */
public class JSBridgeCallback {

    /**
     * Echoed back in every snippet so the page can match the reply to its request.
     */
    public final int mRequestId;
    public final WebView mWebview;

    public JSBridgeCallback(WebView webview, int requestId) {
        mWebview = webview;
        mRequestId = requestId;
    }

    /**
     * The cast throws ClassCastException unless the WebView was built with an Activity context.
     */
    public Activity getActivity() {
        return (Activity) mWebview.getContext();
    }

    public void success(final String retString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String executeString;
                // A null or empty result calls onSuccess with the id alone, e.g. onSuccess(7);.
                if (TextUtils.isEmpty(retString)) {
                    executeString = String.format("window.AliBCBridge&&window.AliBCBridge.onSuccess(%d);",
                            mRequestId);
                } else {
                    executeString = String.format(
                            "window.AliBCBridge&&window.AliBCBridge.onSuccess(%d, '%s');",
                            mRequestId, formatJsonString(retString));
                }
                callback(executeString);
            }
        });
    }

    public void onFailure(final String retString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String executeString;
                // Unlike success, failure always passes a payload, using '{}' when the result is
                // null or empty.
                if (TextUtils.isEmpty(retString)) {
                    executeString = String.format(
                            "window.AliBCBridge&&window.AliBCBridge.onFailure(%d,'{}');",
                            mRequestId);
                } else {
                    executeString = String.format(
                            "window.AliBCBridge&&window.AliBCBridge.onFailure(%d,'%s');",
                            mRequestId, formatJsonString(retString));
                }
                callback(executeString);
            }
        });

    }

    private void callback(String jsString) {
        if (mWebview != null) {
            // evaluateJavascript exists only from KitKat, so older versions run the snippet
            // through a javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebview.evaluateJavascript(jsString, null);
            } else {
                mWebview.loadUrl("javascript:" + jsString);
            }
        }
    }

    // Escapes the value so it stays inside a single-quoted JS string literal
    private static String formatJsonString(String jsonString) {
        // Backslashes are escaped first so that the backslashes added for quotes and line breaks
        // are not doubled, e.g. a'b becomes a\'b.
        return jsonString.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
