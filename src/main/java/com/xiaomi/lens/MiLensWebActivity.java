/*
 * Shows a web page inside the app: show starts this activity with the address in the url extra,
 * and onCreate loads it into a WebView. search turns text into a search-engine query before
 * calling show.
 */
package com.xiaomi.lens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.lens.utils.MLToast;
import com.xiaomi.lens.utils.NetWorkUtils;
import com.xiaomi.lens.utils.StringUtil;

import miui.app.Activity;

public class MiLensWebActivity extends Activity {
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_webview);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        // Wide viewport plus overview mode lays the page out at full width and zooms out to fit
        // the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);

        // A plain WebViewClient keeps followed links inside this WebView instead of opening an
        // outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
    }

    public static void show(Context con, String url) {
        Intent intent = new Intent(con, MiLensWebActivity.class);
        intent.putExtra("url", url);
        con.startActivity(intent);
    }

    public static void search(Context cxt, String search) {
        if(!StringUtil.isEmpty(search)) {
            // When the network check fails, a toast is shown and nothing opens.
            if(!NetWorkUtils.checkWifiAndGPRS()) {
                MLToast.showInCamera(R.string.network_exception);
                return;
            }
            // the search text is cut to 76 characters
            final int maxSearchLen = 80 - 4;
            String su = search;
            // A 100-character text keeps its first 76 characters; text of 76 or fewer passes
            // whole.
            if (search.length() > maxSearchLen) {
                su = search.substring(0, maxSearchLen);
            }
            // appendQueryParameter percent-encodes the text, so spaces or an & in it stay inside
            // the wd value.
            Uri uri = new Uri.Builder().scheme("https").authority("www.baidu.com").appendPath("s").appendQueryParameter("wd", su).build();
            String url = uri.toString();
            MiLensWebActivity.show(cxt, url);
        }
    }
}
