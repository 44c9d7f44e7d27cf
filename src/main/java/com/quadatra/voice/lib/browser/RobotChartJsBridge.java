/*
 * Gives the robot chart page's JavaScript its calls into the app: jumps, closing the UI, network
 * queries and voice recording. Recording events are pushed back by evaluating the page's global
 * functions onRecordStart, onRecordFinish and onRecordError. configure must run before the page
 * calls in, because controller and voiceLib are used without null checks. @JavascriptInterface
 * methods run on a WebView background thread, so calls that touch views are posted to the
 * main-looper handler.
 */
package com.quadatra.voice.lib.browser;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.Info;
import com.quadatra.voice.lib.model.JumpParam;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.network.NetworkUtil;

public class RobotChartJsBridge {
    private RobotChartController controller;
    private WebView webView;
    private QuadaTraLib voiceLib;

    public RobotChartJsBridge() {
    }

    public void configure(WebView webView, QuadaTraLib voiceLib, RobotChartController controller) {
        MLog.d("config webview");
        this.webView = webView;
        this.voiceLib = voiceLib;
        this.controller = controller;
    }

    /**
     * Runs controller calls on the main thread, since the interface methods are invoked off it and
     * the controller changes views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * js跳转
     *
     * @param jsonJumpParam 跳转信息，见 {@link JumpParam
     *                      }
     */
    @JavascriptInterface
    public void jumpTo(String jsonJumpParam) {
        // The JSON is parsed on the calling thread and only handleJump is posted; if parsing
        // yields null, handleJump just logs it.
        MLog.i("jsonJumpParam : " + jsonJumpParam);
        if (!TextUtils.isEmpty(jsonJumpParam)) {
            final JumpParam param = DataJsonTranslation.jsonToObject(jsonJumpParam, JumpParam.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    controller.handleJump(param);
                }
            });
        } else {
            MLog.i("jsonJumpParam cannot be null");
        }
    }

    /**
     * js退出机器人详情界面
     */
    @JavascriptInterface
    public void quitRobotChartUi() {
        // Posted because closing the chart destroys the WebView and removes views, which must
        // happen on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("robot chart ui quit");
                controller.closeRobotChart();
            }
        });
    }

    /**
     * 返回当前网络状态数据
     *
     * @return 网络状态数据  true代表有网络连接  false代表无网络连接
     */
    @JavascriptInterface
    public String getNetStatus() {
        // Returns the boolean as the text "true" or "false".
        return String.valueOf(NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext()));
    }

    /**
     * 客户app端返回当前网络类型
     *
     * @return 网络类型 "4G"|"WiFi"，其他情况返回空字符串
     */
    @JavascriptInterface
    public String currentNetworkStatus() {
        // Maps the utility's labels to the page's: "4G" stays, "WIFI" becomes "WiFi", and any
        // other value gives an empty string.
        String netType = NetworkUtil.getNetworkType(CommonLib.getInstance().getContext());
        if ("4G".equals(netType)) {
            return "4G";
        } else if ("WIFI".equals(netType)) {
            return "WiFi";
        }
        return "";
    }


    /**
     * js开始语音录制
     *
     * @param jsonRecordParam 录音参数，见 {@link RecordParam}
     */
    @JavascriptInterface
    public void startVoiceRecord(String jsonRecordParam) {
        MLog.d("jsonRecordParam : " + jsonRecordParam);
        // An empty argument falls back to a RecordParam built with mode 3; otherwise the JSON is
        // parsed into one.
        RecordParam recordParam = TextUtils.isEmpty(jsonRecordParam) ? RecordParam.create().setMode(3).builder() : DataJsonTranslation.jsonToObject(jsonRecordParam, RecordParam.class);
        // Start, finish and error events are forwarded to the page through callJs; volume updates
        // are dropped.
        voiceLib.getVoiceFileService().startVoiceRecord(
                recordParam,
                new RecordCallback() {
                    @Override
                    public void onStart(RecordParam recordParam) {
                        notifyRecordStart();
                    }

                    @Override
                    public void onFinish(VoiceFileInfo voiceFileInfo) {
                        notifyRecordFinish(voiceFileInfo);
                    }

                    @Override
                    public void onError(int code, String info, RecordParam recordParam) {
                        notifyRecordError(code, info);
                    }

                    @Override
                    public void onVolume(int level, float avgPower) {

                    }
                });
    }

    /**
     * js结束语音录制
     */
    @JavascriptInterface
    public void stopVoiceRecord() {
        voiceLib.getVoiceFileService().stopVoiceRecord();
    }

    void notifyRecordStart() {
        callJs("onRecordStart", null);
    }

    void notifyRecordFinish(VoiceFileInfo voiceFileInfo) {
        callJs("onRecordFinish", DataJsonTranslation.objectToJson(voiceFileInfo));
    }

    void notifyRecordError(int code, String info) {
        callJs("onRecordError", DataJsonTranslation.objectToJson(new Info(code, info)));
    }

    /**
     * With no payload this calls fun(); otherwise it calls (fun)('payload') with the JSON as a
     * single-quoted string. Backslashes must be escaped before quotes, or the backslashes added
     * for quotes would be doubled. For example, {"a":"it's"} becomes ('{"a":"it\'s"}'). The values
     * the scripts return are ignored.
     */
    private void callJs(String fun, String jsonInfo) {
        if (null != webView) {
            if (null == jsonInfo) {
                webView.evaluateJavascript("javascript:" + fun + "()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        handleResult(s);
                    }

                    public void handleResult(String value) {
                    }
                });
            } else {
                // escape for a single-quoted JS string literal
                String escapedInfo = jsonInfo.replace("\\", "\\\\").replace("'", "\\'");
                webView.evaluateJavascript("javascript:(" + fun + ")('" + escapedInfo + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        handleResult(s);
                    }

                    public void handleResult(String value) {

                    }
                });
            }
        } else {
            MLog.d("mWebView  null");
        }
    }
}
