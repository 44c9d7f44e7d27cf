/*
 * Wraps one WebView for its whole life. init applies the settings, setCallback passes a
 * WebChromeClient through, and destroy tears the view down.
 */
package com.quadatra.voice.lib.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Holds a WebView set up for the SDK's H5 pages (JavaScript and DOM storage on). Built from an
 * Activity it makes its own WebView; built from a WebView it sets that one up on init().
 */
public class WebViewHolder {

    private WebView webView;

    public WebViewHolder(Activity activity) {
        // The chained constructor only stores the view, so init has to run here to turn on the two
        // settings.
        this(new WebView(activity));
        init();
    }

    public WebViewHolder(WebView webView) {
        this.webView = webView;
    }

    /**
     * Calling it again just sets the same two flags again.
     */
    public void init() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void setCallback(WebChromeClient callback) {
        webView.setWebChromeClient(callback);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The WebView stays held, so it can still be taken out of its window afterwards.
     */
    public void destroy() {
        // Loading is stopped and child views are removed before destroy, since a destroyed WebView
        // must not be used any further.
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
