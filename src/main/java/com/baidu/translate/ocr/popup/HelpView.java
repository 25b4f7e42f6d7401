/*
 * Presents the help page as a full-size overlay view that holds a WebView, with an offline panel
 * and reload button shown in its place when loading fails. showIn attaches the overlay to the
 * given parent or moves it there, loads the help URL and resets the error panel; WebView errors
 * for the main page swap in the offline panel. Showing and hiding are both reported to
 * OcrStats.onHelpPageVisibilityChanged, and the value it returns on show decides whether the
 * in-page back button appears.
 */
package com.baidu.translate.ocr.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.translate.ocr.R;
import com.baidu.translate.ocr.stats.ClickStats;
import com.baidu.translate.ocr.stats.OcrStats;
import com.baidu.translate.ocr.util.LogUtil;

/**
 * 帮助页弹框
 */
public class HelpView implements View.OnClickListener {

    private View rootView;

    private View backButton;
    private WebView webView;
    private View noNetworkView;
    private View reloadButton;

    /**
     * Logs the back click and detaches the overlay; the back button runs it, and it is handed to
     * OcrStats when the page is shown.
     */
    private Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            ClickStats.logHelpClick("name=back");
            hide();
        }
    };

    public HelpView(Context context) {
        bindViews(LayoutInflater.from(context).inflate(R.layout.bdtrans_layout_ocr_help, null));
        setupWebView();
    }

    private void bindViews(View rootView) {
        backButton = rootView.findViewById(R.id.bdtrans_ocr_help_back);
        webView = (WebView) rootView.findViewById(R.id.bdtrans_ocr_help_webview);
        noNetworkView = rootView.findViewById(R.id.bdtrans_ocr_help_no_network);
        reloadButton = rootView.findViewById(R.id.bdtrans_ocr_result_network_error_reload_btn);

        noNetworkView.setVisibility(View.GONE);

        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        rootView.setOnClickListener(this); // 帮助页不可点击穿透

        setRootView(rootView);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // Both onReceivedError overloads are overridden so that older and newer WebView
            // versions both report load failures. Only a failure of the page itself counts; a
            // failed image or script leaves the loaded page up.
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                LogUtil.debug("onReceivedError");
                if (webResourceRequest.isForMainFrame()) {
                    showNetworkError();
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                LogUtil.debug("onReceivedError");
                showNetworkError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                LogUtil.debug("onReceivedError");
                if (request.isForMainFrame()) {
                    showNetworkError();
                }
            }
        });

        // Removes three JavaScript interface names that some older Android WebView builds register
        // on their own, so pages loaded here with JavaScript on cannot call them.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    private void showNetworkError() {
        // Stops the failed load and replaces it with a blank page, so a reload starts from an
        // empty WebView rather than the failed one.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        noNetworkView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    public void showIn(View parent) {
        // Only a ViewGroup can host the overlay; a null or other parent leaves everything as it
        // is.
        if (parent == null || !(parent instanceof ViewGroup)) return;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not attached: add it; attached elsewhere: move it here; already here: just make it
        // visible. MATCH_PARENT in both directions makes it cover the parent.
        if (this.rootView.getParent() == null) {
            ((ViewGroup)parent).addView(this.rootView, params);
        } else if (this.rootView.getParent() != parent) {
            ((ViewGroup)this.rootView.getParent()).removeView(this.rootView);
            ((ViewGroup)parent).addView(this.rootView, params);
        } else {
            this.rootView.setVisibility(View.VISIBLE);
        }

        // Each show reloads the page and clears any earlier error state, even when the overlay was
        // already showing.
        webView.loadUrl(getHelpUrl());
        noNetworkView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // When this returns true, the in-page back button is hidden; backRunnable is passed along
        // with the call.
        if (OcrStats.onHelpPageVisibilityChanged(View.VISIBLE, backRunnable)) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        ClickStats.logHelpShow("name=uishow");
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            backRunnable.run();
        } else if (v == reloadButton) {
            // Reload repeats showIn's load and state reset without touching where the overlay is
            // attached.
            webView.stopLoading();
            webView.loadUrl(getHelpUrl());
            noNetworkView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public boolean isShowing() {
        // Counts as showing only while both visible and attached; hide detaches the view, so this
        // turns false after it.
        return rootView != null &&
                rootView.getVisibility() == View.VISIBLE &&
                rootView.getParent() != null;
    }

    public void hide() {
        // Reports GONE with no runnable before detaching; the report is made even when the overlay
        // is not attached.
        OcrStats.onHelpPageVisibilityChanged(View.GONE, null);
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

    private String getHelpUrl() {
        // The fixed base address is passed through OcrStats.buildHelpUrl, and showIn and reload
        // both load the result.
        String helpUrl = "https://help.example/page/helpguide?wordtrans=trans";
        return OcrStats.buildHelpUrl(helpUrl);
    }

}
