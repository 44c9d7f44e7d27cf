/*
 * Shows an H5 robot chart page in a full-screen WebView over the given activity and lets the
 * page's scripts call back into the app through RobotChartJsBridge. openRobotChart builds the view
 * only when none is open, and closeRobotChart tears it down. webViewHolder being non-null is the
 * shared "open" flag that both methods rely on. Links to the page's own origin stay in this view,
 * while other links and jump requests go to a SimpleBrowser or an external browser activity. A
 * page that asks for full screen, such as a video, gets its view shown in landscape until back is
 * pressed or the page hides it.
 */
package com.quadatra.voice.lib.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.webview.FullScreenHelper;
import com.quadatra.voice.lib.webview.WebViewHolder;
import com.quadatra.voice.lib.model.JumpParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.VersionTools;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.lib.commonlib.uuid.UUIDGenerator;

public class RobotChartController {

    /**
     * Host activity, set on open and cleared on close; openBrowser passes it to SimpleBrowser, and
     * handleJump skips the external launch while it is null.
     */
    private Activity activity;

    /**
     * Non-null exactly while the chart is showing, so it doubles as the open flag tested in
     * openRobotChart and closeRobotChart.
     */
    private WebViewHolder webViewHolder;
    /**
     * Created on first use and reused for later URLs until closeBrowser quits it and clears the
     * field.
     */
    private SimpleBrowser browser;
    /**
     * One bridge per controller, kept across open/close cycles; configure rebinds it to each newly
     * created WebView.
     */
    private RobotChartJsBridge jsBridge = new RobotChartJsBridge();

    /**
     * Reset to null on close, so the next open attaches a fresh helper to the new activity.
     */
    private FullScreenHelper fullScreenHelper;

    /**
     * Repeated calls while a chart is open do nothing, so web views never stack. The interface,
     * clients and key listener are all set before loadUrl, so the first page load already sees
     * them.
     */
    public void openRobotChart(Activity activity, QuadaTraLib voiceLib) {
        this.activity = activity;
        if (null == webViewHolder) {
            MLog.i("intoRobotChar");
            webViewHolder = new WebViewHolder(activity);
            webViewHolder.setCallback(null);
            // The page reaches the bridge's @JavascriptInterface methods through the global object
            // voiceLibRobotChartV1, so the page and this name must match.
            webViewHolder.getWebView().addJavascriptInterface(jsBridge, "voiceLibRobotChartV1");
            jsBridge.configure(webViewHolder.getWebView(), voiceLib, RobotChartController.this);

            if (null == fullScreenHelper) {
                fullScreenHelper = new FullScreenHelper();
            }
            fullScreenHelper.attach(activity);
            fullScreenHelper.addView(webViewHolder.getWebView(), null);

            // Back on the main web view closes the whole chart instead of going back in web
            // history. onKey fires for both key down and key up, so closeRobotChart may run twice.
            // The second call finds webViewHolder null and only clears the browser and activity.
            webViewHolder.getWebView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    MLog.i("webview on key back");
                    closeRobotChart();
                    return true;
                }
            });
            webViewHolder.getWebView().setWebChromeClient(new RobotChartChromeClient());
            webViewHolder.getWebView().setWebViewClient(new RobotChartWebViewClient());
            webViewHolder.getWebView().loadUrl(buildUrl());
        }
    }

    /**
     * Always appends "?" and then the query parameters to the configured H5 base, giving
     * base?appid=A&uuid=U&appversion=V&ostype=O&vendor=M&model=D&osversion=S. The values are
     * appended exactly as the utilities return them.
     */
    private String buildUrl() {
        StringBuilder url = new StringBuilder(ServerConfigManager.getInstance().getH5Url());
        url.append("?");
        url.append("appid=");
        url.append(AppConfig2.getInstance().getAppId());
        url.append("&uuid=");
        url.append(UUIDGenerator.getUUID(CommonLib.getInstance().getContext()));
        url.append("&appversion=");
        url.append(VersionTools.getAppVersion(CommonLib.getInstance().getContext()));
        url.append("&ostype=");
        url.append(TelephonyUtil.getOsType());
        url.append("&vendor=");
        url.append(TelephonyUtil.getManufacturer());
        url.append("&model=");
        url.append(TelephonyUtil.getTelephonyModel());
        url.append("&osversion=");
        url.append(TelephonyUtil.getSystemVersionName());

        MLog.i("url : " + url.toString());

        return url.toString();

    }

    /**
     * Can be called more than once: the in-app browser is always quit first, and the teardown
     * below runs only while a holder exists.
     */
    public void closeRobotChart() {
        closeBrowser();
        if (null != webViewHolder) {
            MLog.i("quitRobotChartUi");
            // A full-screen view is removed and its callback told it was hidden before the WebView
            // itself is destroyed.
            if (null != customView) {
                fullScreenHelper.removeView(customView);
                customView = null;
                customViewCallback.onCustomViewHidden();
            }
            webViewHolder.destroy();
            fullScreenHelper.removeView(webViewHolder.getWebView());

            // Clearing both fields lets the next openRobotChart rebuild the view and the helper.
            webViewHolder = null;
            fullScreenHelper = null;
        }
        this.activity = null;
    }

    public void openBrowser(String url) {
        if (null == browser) {
            browser = new SimpleBrowser(activity);
        }
        browser.loadUrl(url);
    }

    /**
     * Routes a page jump by skip type: "1" loads the URL in the in-app browser, and "2" hands it
     * to an external browser activity. Any other type does nothing. A null parameter or an empty
     * URL is only logged.
     */
    public void handleJump(final JumpParam jumpParam) {
        if (null != jumpParam && !TextUtils.isEmpty(jumpParam.getUrl())) {
            if ("1".equals(jumpParam.getSkipType())) {
                openBrowser(jumpParam.getUrl());
            } else if ("2".equals(jumpParam.getSkipType())) {
                Uri uri = Uri.parse(jumpParam.getUrl());
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(uri);
                // The first attempt names one browser activity explicitly; if it is not installed,
                // startActivity throws ActivityNotFoundException.
                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                if (null != activity) {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        MLog.e("ActivityNotFoundException e", e);
                        // The fallback is a generic VIEW intent of type text/html in the BROWSABLE
                        // category, so the system may pick any matching app; a second failure is
                        // only logged.
                        Intent intent2 = new Intent();
                        intent2.setAction("android.intent.action.VIEW");
                        intent2.setDataAndType(uri, "text/html");
                        intent2.addCategory("android.intent.category.BROWSABLE");
                        try {
                            activity.startActivity(intent2);
                        } catch (ActivityNotFoundException e2) {
                            MLog.e("ActivityNotFoundException e2", e2);
                        }
                    }
                }
            }
        } else {
            MLog.i("jumpParam is empty");
        }
    }

    public void closeBrowser() {
        if (null != browser) {
            browser.quit();
            browser = null;
        }
    }

    /**
     * These hold the page's current full-screen view and the callback that must be told when it
     * goes away; customView is non-null only while one is shown.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private class RobotChartWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            MLog.i("shouldOverrideUrlLoading");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MLog.i("shouldOverrideUrlLoading 1 : " + request.getUrl().toString());
                // Only the H5 page's own origin stays in this web view with the bridge; other sites
                // open in the in-app browser, which has none
                Uri h5 = Uri.parse(ServerConfigManager.getInstance().getH5Url());
                Uri uri = request.getUrl();
                if (TextUtils.equals(uri.getScheme(), h5.getScheme()) && TextUtils.equals(uri.getHost(), h5.getHost())
                        && uri.getPort() == h5.getPort()) {
                    view.loadUrl(uri.toString());
                } else {
                    openBrowser(uri.toString());
                }
            } else {
                MLog.i("shouldOverrideUrlLoading 2 : " + request.toString());
                view.loadUrl(request.toString());
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MLog.i("onReceivedError : " + error.getDescription());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            MLog.i("onReceivedSslError : " + error.getPrimaryError());
            handler.cancel();
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            MLog.i("onPageFinished : " + url);
        }
    }

    private class RobotChartChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MLog.i("onShowCustomView");
            super.onShowCustomView(view, callback);
            if (customView == null) {
                webViewHolder.getWebView().setVisibility(View.INVISIBLE);
                WindowManager.LayoutParams layoutParams = fullScreenHelper.createLayoutParams();
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                fullScreenHelper.addView(view, layoutParams);
                view.setBackgroundColor(Color.parseColor("#ff000000"));
                customView = view;
                customViewCallback = callback;
                // Back on the full-screen view only leaves full screen; it does not close the
                // chart.
                view.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                            return false;
                        }
                        MLog.i("onShowCustomView view on key back");
                        onHideCustomView();
                        return true;
                    }
                });
            } else {
                MLog.i("onShowCustomView  onCustomViewHidden");
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            MLog.i("onHideCustomView");
            if (customView != null) {
                MLog.i("onHideCustomView  removeView");
                customView.setVisibility(View.GONE);
                fullScreenHelper.removeView(customView);
                customView = null;
                customViewCallback.onCustomViewHidden();
                webViewHolder.getWebView().setVisibility(View.VISIBLE);
                super.onHideCustomView();
            }
        }
    }

}
