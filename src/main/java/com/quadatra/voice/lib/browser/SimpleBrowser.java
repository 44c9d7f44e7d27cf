/*
 * Shows a web page in a layer over an Activity, with a black bar of five tappable icons along the
 * bottom that go back, go forward, reload, share the current address and close. loadUrl builds the
 * view tree once, hands the container to a FullScreenHelper attached to the Activity and loads the
 * first page. Icon taps reach onClick through their numeric string tags, and the Back key on the
 * WebView closes the whole browser. A nested WebChromeClient puts any view the page asks to show
 * fullscreen into the same helper in landscape and takes it down again. destroyBrowser tears down
 * that view, the WebView and the container and clears the fields, so that a later loadUrl builds
 * everything anew.
 */
package com.quadatra.voice.lib.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quadatra.voice.lib.webview.FullScreenHelper;
import com.quadatra.voice.lib.webview.WebViewHolder;
import com.lib.commonlib.utils.BitmapUtils;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.WindowUtils;

/**
 * Acts as the click listener for all five bar icons and as the key listener for the WebView, so
 * both input paths end in the methods of this one object.
 */
public class SimpleBrowser implements View.OnClickListener, View.OnKeyListener {

    /**
     * Context for every view created here, for the dp conversions and for starting the share
     * chooser; quit clears it.
     */
    private Activity activity;

    /**
     * Null means no browser is showing: loadUrl builds views only when it is null and
     * destroyBrowser acts only when it is set. goBack, goForward, reload and share dereference it
     * without a check, so they rely on being called between loadUrl and destroyBrowser.
     */
    private WebViewHolder webHolder;
    /**
     * Hosts both the main container and any fullscreen view; a new helper is made on each build
     * and dropped on teardown.
     */
    private FullScreenHelper windowHost;
    private ViewGroup container;
    /**
     * Non-null exactly while a page-requested fullscreen view is on screen; it decides whether a
     * new request is accepted or refused.
     */
    private View customView;
    /**
     * Kept alongside customView and invoked when that view is taken down, whether by Back, by the
     * page or by destroyBrowser.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Holds the last address passed to loadUrl, even when that call loads nothing because a
     * browser is already open.
     */
    private String url;

    public SimpleBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds and shows the browser only on the first call after construction or teardown. Example:
     * loadUrl("a") then loadUrl("b") while open loads only "a" and just stores "b".
     */
    public void loadUrl(String url) {
        this.url = url;
        if (webHolder == null) {
            MLog.i("intoBrowser  url : " + url);
            createViews();
            windowHost = new FullScreenHelper();
            // The helper is attached to the Activity before any view is added to it.
            windowHost.attach(activity);
            windowHost.addView(container, null);
            // The first page loads only after the WebView is inside a container held by the window
            // helper.
            webHolder.getWebView().loadUrl(url);
        }
    }

    /**
     * Runs the full teardown, then drops the Activity reference.
     */
    public void quit() {
        MLog.i("quitBrowser");
        destroyBrowser();
        activity = null;
    }

    /**
     * Builds a RelativeLayout holding the WebView stacked above a bottom bar of five icons; the
     * bar's id has to be set before the WebView's layout rule refers to it.
     */
    private void createViews(){
        container = new RelativeLayout(activity);
        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebView webView = new WebView(activity);
        webView.setId(View.generateViewId());
        webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webHolder = new WebViewHolder(webView);
        webHolder.init();

        // Sends WebView key events to onKey, which turns Back into closing the browser.
        webView.setOnKeyListener(this);

        webHolder.getWebView().setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                MLog.i("shouldOverrideUrlLoading");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MLog.i("shouldOverrideUrlLoading 1 : " + request.getUrl().toString());
                    view.loadUrl(request.getUrl().toString());
                }else {
                    MLog.i("shouldOverrideUrlLoading 2 : " + request.toString());
                    view.loadUrl(request.toString());
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Load errors are only logged; the description needs API 23, so older devices log
                // nothing.
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MLog.i("onReceivedError : " + error.getDescription());
                }
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Logs the primary error code of the failed certificate check.
                MLog.i("onReceivedSslError : " + error.getPrimaryError());

                // certificate errors are never bypassed
                handler.cancel();

                super.onReceivedSslError(view, handler, error);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                MLog.i("onPageFinished : " + url);

            }
        });

        // Lets the page open and close fullscreen views through the nested client below.
        webHolder.getWebView().setWebChromeClient(new FullscreenChromeClient());

        LinearLayout ll = new LinearLayout(activity.getApplicationContext());
        ll.setId(View.generateViewId());
        // Same 41.3 dp height as the RelativeLayout rule applied when the bar is added to the
        // container.
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(activity, 41.3f)));
        ll.setBackgroundColor(Color.parseColor("#ff000000"));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        {
            ImageView imageView = new ImageView(activity.getApplicationContext());
            // onClick parses this tag as an integer, so "1" becomes case 1 and calls goBack; each
            // tag must be a numeric string or parsing throws.
            imageView.setTag("1");
            imageView.setId(View.generateViewId());
            imageView.setImageBitmap(BitmapUtils.convertStringToIcon("iVBORw0KGgoAAAANSUhEUgAAABAAAAAcCAYAAABoMT8aAAAABHNCSVQICAgIfAhkiAAAAQhJREFU\n" +
                    "                                                                     OI2d1KFLg1EUhvGzr2ysLXxJyxZncH1gNIpgtDiWVsSkf4BJo1gsRstAxCA2BZEV0wwrKxODyLAo\n" +
                    "                                                                     DA0+C7vi65LnvOmW3wM33Fuw4IBLM6tGYAm4I82Lc2DA7/Y9uAa8Ct724GXgXfCWB68Cn4LXPHhT\n" +
                    "                                                                     4ARoenBH8Buw5MG7godAzYOPBD8AZQ8+E3wNZB58IfjcAyvAveDjf+MU6CX4BbRd2MwyM1tI528z\n" +
                    "                                                                     G3kDBtSBJ7nCTiRSAR4lchiJZMCtRE7dkRS6kkg3GjmRyA1QjEQOJNIH8khkTyLPwGIkos96DDQi\n" +
                    "                                                                     kXX+biUSac5FNiKRBvAhkVYkUgVGPwV3IEVyZr/VyxSnpswVQff5BgAAAABJRU5ErkJggg=="));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
            // With width WRAP_CONTENT and weight 1 on all five icons, the bar's spare width is
            // split equally among them, spacing them evenly; these are 18.6 dp tall, while the
            // third and fourth are 20 dp.
            il.weight = 1;
            il.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(il);
            ll.addView(imageView);
            imageView.setOnClickListener(this);
        }

        {
            ImageView imageView = new ImageView(activity.getApplicationContext());
            // Tag "2" reaches case 2 in onClick, which calls goForward.
            imageView.setTag("2");
            imageView.setId(View.generateViewId());
            imageView.setImageBitmap(BitmapUtils.convertStringToIcon("iVBORw0KGgoAAAANSUhEUgAAABAAAAAcCAYAAABoMT8aAAAABHNCSVQICAgIfAhkiAAAAQNJREFU\n" +
                    "                                                                     OI2d0zFLwlEUhvFDZI6B0FroIARCUBA0hdAsugSNhX4Ca2pxFekLRLS1SltT1ODgJmSbS5FriE7B\n" +
                    "                                                                     f3haLvjm1Dlnusvzu1zuvQY8ASOgbJFhOQvgIALU+DvHEeQI+BHkLILsAnNBWhFkG/gQ5DqCFICh\n" +
                    "                                                                     IDduJEHPgjxEkb4gj1HkVpABkI8gHUEmwFYEaQsyBUoR5FyQb+AwguwDnwnJ1tyC2cTMsrRe9+5e\n" +
                    "                                                                     BTI5xqknrkuYAVVP3JR4AVQ88dXK9e144p7EY6Dgie8kfgE2PLF+or4nzAGvEt974k3gXeKuJy7K\n" +
                    "                                                                     8wS49MR7wEzii3/HCdBpuOIEvAFfwIk7NrNfDB7Qfe3PQD8AAAAASUVORK5CYII="));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
            il.weight = 1;
            il.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(il);
            ll.addView(imageView);
            imageView.setOnClickListener(this);
        }

        {
            ImageView imageView = new ImageView(activity.getApplicationContext());
            // Tag "3" reaches case 3 in onClick, which calls reload.
            imageView.setTag("3");
            imageView.setId(View.generateViewId());
            imageView.setImageBitmap(BitmapUtils.convertStringToIcon("iVBORw0KGgoAAAANSUhEUgAAABsAAAAeCAYAAADdGWXmAAAABHNCSVQICAgIfAhkiAAAAgtJREFU\n" +
                    "                                                                     SIm9ljFrFFEUhc/bKMQ1iEo2JNhYCDEW2U7UJo1NEEERFBErRVAQDYFA0hksLMQfIAgRxNZgIQii\n" +
                    "                                                                     ElFUBLEQI2ggCgHJapEljZJ8FrkPLuvMZic744HlzZx77/neg92ZlTIIeAC8A7qyzG1IwCJr+gJs\n" +
                    "                                                                     /x/AJwacBbqzzG5qETAgaUhSr6Q/ZvdLeg+cCiG8yrTjFMg5YIbmutUu5ADwtiH0KTDa4N8Ggps7\n" +
                    "                                                                     DYxmAY24sAW7r1jtoHkANxNmV632EtixHmjMgaaAckM96kbK/GGgZj1zpP1EgGMubCyhHoCLwNV1\n" +
                    "                                                                     NtwDzFvOm6SGLgeabBbWioBeYMXyrjUW71vhdbsgl3nEHWB3NPc4c29eMMt+Zrl3ojFuxos8QZZ9\n" +
                    "                                                                     yLKXgM0CPphxIm+YAb9a/nBJ0qD5M0XAJD22tVqyi2VJtYJgC7b2RdhiCIGCYHVbt0ZYOa0zB0UG\n" +
                    "                                                                     8aICdBYEq9haK0lakhQkDRQEq9o6L+CefTWv500BysBvy98n4Kjd/CoANmHZH6PRAfxMe9q3CVu2\n" +
                    "                                                                     3LPePO6ej7tyAk1b3uekYvzXNAdsaxM07jY/mNTQAXyzhlmgf4OgSQe60Kyxz04WNZIBMgQ8d7NX\n" +
                    "                                                                     WhnaAjx0Q5+Ay8B+oMf17QSqwBngkeuvAydb3WQMuwT84F/V7ZOku35DWYGdwHk76feE8Bprb+MJ\n" +
                    "                                                                     4qu/if4C2bkInc54PFgAAAAASUVORK5CYII="));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 20));
            il.weight = 1;
            il.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(il);
            ll.addView(imageView);
            imageView.setOnClickListener(this);
        }

        {
            ImageView imageView = new ImageView(activity.getApplicationContext());
            // Tag "4" reaches case 4 in onClick, which calls share.
            imageView.setTag("4");
            imageView.setId(View.generateViewId());
            imageView.setImageBitmap(BitmapUtils.convertStringToIcon("iVBORw0KGgoAAAANSUhEUgAAABwAAAAeCAYAAAA/xX6fAAAABHNCSVQICAgIfAhkiAAAAoRJREFU\n" +
                    "                                                                     SImtlktIVUEcxr+5amGKJGkLNwlBqKiZQgSSEC56uQgutAipMAhcaG2CoKBtkBAoUkGtokW0apFQ\n" +
                    "                                                                     RNGiJ1ZEBJlUPspSCgqx0shfizOHhuGca3jnv5nH/7vfb15n5hoFDGCDpEOSmiSVS5qWNCzpgjHm\n" +
                    "                                                                     c0iWgH2kxyzQLkkmEKxN0j3bXJDUL2lCUr2kw460LgRPwJidyThQ7eVagJ82/yQEbJuzdK0pmgOx\n" +
                    "                                                                     IASw13qlHgqgNAZm8iZKU7YszKEpiCshgDFoDbA9RdOZNwWoAAaBOWcPZ4AGT9cO/LH5u8ZLFknq\n" +
                    "                                                                     kFQtaVHSpKQbxph5T9ct6bSkspTxXJL0XtImSVnbtyCpxjXpBD4kfLRTwF6ryQJvvPwwsBloBqaT\n" +
                    "                                                                     v3teA3UurNsTPAIee33PvfY00OvNvBQ4AVwDbgNXgSP+XqxzTEaJbo04twV4ljDiAaA8ZTlzB3DG\n" +
                    "                                                                     mvwC1ibkVwHfrOYF0LIskI2MpGZb7zfGzPgCY8wPSX22OWqMeZovsMjWX+XQjdiyNh9YDPxu69kc\n" +
                    "                                                                     ug5bjucLFNDjHIadCflWJ98VArgS+OqYngLqgQbguHc6HwA7/sOzCqgBKtME64HJhOOfFjeBpgSf\n" +
                    "                                                                     LuA+sGh188AQsCsJWgacJ7pZ4vgEnAMagb4E8CBQbH8/sMQgT6bNtoBoSRuBQi+3EbjuGY0Bl532\n" +
                    "                                                                     QzvTNqK38q2T273UdqQNag8wkjCLOwnaYqIbDGD5pxzIAEeBd9bsN1CVot0aj2jZQMfsoPWayKEp\n" +
                    "                                                                     iYEhXvzYY3UOTUkAThRArbOHPSmas8GW1BoOOdD9Xu6Yk7sYClgBfHSMvxC98rNO30tgRRCghVYC\n" +
                    "                                                                     t/j3LzuOOeAK9oL4CwBo6sWbYuAzAAAAAElFTkSuQmCC"));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 20));
            il.weight = 1;
            il.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(il);
            ll.addView(imageView);
            imageView.setOnClickListener(this);
        }

        {
            ImageView imageView = new ImageView(activity.getApplicationContext());
            // Tag "5" reaches case 5 in onClick, which closes the browser through destroyBrowser.
            imageView.setTag("5");
            imageView.setId(View.generateViewId());
            imageView.setImageBitmap(BitmapUtils.convertStringToIcon("iVBORw0KGgoAAAANSUhEUgAAABwAAAAcCAYAAAByDd+UAAAABHNCSVQICAgIfAhkiAAAAUtJREFU\n" +
                    "                                                                     SIm1lrFOQjEUhhtWfT7ewVGiMOhgSIAQGZjUxEljiImQaIKJkJg4+BSOMDi6sX4sij+F25zb9na7\n" +
                    "                                                                     7Tn/l/bvPT0OqAMLoOkqHMAFcO2APv+jURFsw3DAAfAi0FZmWFe073VhKgu9TLAr0RztC5hJQDsj\n" +
                    "                                                                     7CkU+JHqqXeMU0uCelrq9nqw3WMMJKqnZ8acyyhYATToqefZY2mYCM1F6LwgZigxk2iYCL6L4Km3\n" +
                    "                                                                     pp49J8NEWI/36Heuk+SZAfoqgLcsnhmgN2yPQZn8WgRz6X1/RWjYBjCQnX0XXaRcsJ4AboFDYCJz\n" +
                    "                                                                     xzlh+p+NvDUtg0kF/08w/MS4ndvbTYFpbQxWfeAzyVO2K8jYmKM7tT9txD4xLuJps3hm0LC1K1jb\n" +
                    "                                                                     Ahs03K5Qti2wQfe3KymeGaDq6Yl/jA85YQLd3F4H/AAr4K4KmEDnwGoNDr8Itm3Tfm4AAAAASUVO\n" +
                    "                                                                     RK5CYII="));
            LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, WindowUtils.dip2px(activity, 18.6f));
            il.weight = 1;
            il.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(il);
            ll.addView(imageView);
            imageView.setOnClickListener(this);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dip2px(activity, 41.3f));
        // Pins the bar to the bottom edge of the container.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(ll, lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView fills whatever height the container has above the bar; this rule finds the
        // bar through the id generated for it.
        lp.addRule(RelativeLayout.ABOVE, ll.getId());
        container.addView(webView, lp);

    }

    /**
     * Steps back through the page history, and once no earlier page remains the same action closes
     * the browser.
     */
    public void goBack(){
        MLog.d("simple browser goback");
        if (webHolder.getWebView().canGoBack()) {
            webHolder.getWebView().goBack();
        }else {
            destroyBrowser();
        }
    }

    /**
     * Does nothing when there is no forward history.
     */
    public void goForward(){
        if (webHolder.getWebView().canGoForward()) {
            MLog.d("simple browser goForward");
            webHolder.getWebView().goForward();
        }
    }

    public void reload(){
        MLog.d("simple browser reload");
        webHolder.getWebView().reload();
    }

    /**
     * Sends the WebView's current address as plain text through a system chooser; NEW_TASK is
     * added to the intent, and the chooser gets a fixed title.
     */
    public void share(String content){
        MLog.d("simple browser share cur url : " + webHolder.getWebView().getUrl());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, webHolder.getWebView().getUrl());
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * Order matters: a fullscreen view is removed before the WebView is destroyed, and the
     * container leaves the window before the fields are cleared. The null check makes repeated
     * calls harmless, as the second Back event shows.
     */
    public void destroyBrowser(){
        MLog.d("simple browser quit");
        if (webHolder != null) {
            // A fullscreen view is taken out of its window and the page told that it ended
            if (customView != null) {
                windowHost.removeView(customView);
                // customView is cleared before the callback runs, so if the callback leads back
                // into onHideCustomView, its null check finds nothing left to remove.
                customView = null;
                customViewCallback.onCustomViewHidden();
            }
            // The WebView is destroyed while its container is still attached, and only after any
            // fullscreen view has been taken down.
            webHolder.destroy();
            windowHost.removeView(container);
            container = null;
            windowHost = null;
            webHolder = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the icon's tag string as an integer. Example: the third icon's "3" becomes 3 and
        // selects reload; a tag outside 1 to 5 matches no case and the click does nothing.
        int tag = Integer.valueOf((String) v.getTag());
        switch (tag) {
            //返回
            case 1 : {
                goBack();
                break;
            }

            //前进
            case 2 : {
                goForward();
                break;
            }

            //刷新
            case 3 : {
                reload();
                break;
            }

            //分享
            case 4 : {
                share(null);
                break;
            }

            //退出
            case 5 : {
                destroyBrowser();
                break;
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back closes the browser on every event with that key code, both press and release; the
        // second call finds webHolder null and does nothing. Any other key returns false so the
        // WebView handles it.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                MLog.i("SimpleBrowser webview on key back");
                destroyBrowser();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows page-requested fullscreen views in the window helper and hides the WebView while one
     * is up; it shares customView and customViewCallback with destroyBrowser.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            MLog.i("onShowCustomView");

            // Only one fullscreen view at a time: a request while one is showing is refused at
            // once through its own callback.
            if (customView == null) {

                // INVISIBLE rather than GONE, so the WebView keeps its size and layout while
                // covered.
                webHolder.getWebView().setVisibility(View.INVISIBLE);

                WindowManager.LayoutParams params = windowHost.createLayoutParams();
                // The fullscreen view's window asks for landscape, while the main container was
                // added with null params.
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                windowHost.addView(view, params);

                // The fullscreen view is given a black background.
                view.setBackgroundColor(Color.parseColor("#ff000000"));

                customView = view;
                customViewCallback = callback;
                // Back on the fullscreen view leaves fullscreen and keeps the browser open; a
                // repeated event finds customView null and is ignored.
                view.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        switch (keyCode) {

                            case KeyEvent.KEYCODE_BACK: {
                                MLog.i("onShowCustomView view on key back");
                                onHideCustomView();
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }else{
                MLog.i("onShowCustomView  onCustomViewHidden");
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            MLog.i("onHideCustomView");
            if(customView != null) {
                MLog.i("onHideCustomView  removeView");
                customView.setVisibility(View.GONE);
                windowHost.removeView(customView);
                customView = null;
                // tells the WebView that fullscreen ended, as it expects when the app ends it
                customViewCallback.onCustomViewHidden();

                webHolder.getWebView().setVisibility(View.VISIBLE);
            }

        }
    }
}
