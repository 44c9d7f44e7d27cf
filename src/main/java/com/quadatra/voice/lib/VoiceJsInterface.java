/*
 * Exposes QuadaTraLib to page JavaScript. Each @JavascriptInterface method turns its string
 * arguments, usually JSON, into param or message objects and forwards them to the library. Results
 * and events go back to the page by evaluating global JS functions such as onStatus, onMessage and
 * onRecordFinish in the attached WebView. attach must run before any JS call, because voiceLib is
 * null until then; attach also registers messageCallback with MessageDispatch, and detach removes
 * it. A login sent before init is held and sent again when status 3 arrives.
 */
package com.quadatra.voice.lib;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.Info;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;

import org.json.JSONObject;

public class VoiceJsInterface{

    /**
     * Target of evaluateJs. It is null after detach, so later events are only logged.
     */
    private WebView webView;

    /**
     * Set by attach and left in place by detach, so JS calls after detach still reach the library.
     */
    private QuadaTraLib voiceLib;

    /**
     * Login kept only when it was sent before init; it is resent on status 3.
     */
    private Login login;

    public void attach(WebView webView, QuadaTraLib voiceLib) {

        MLog.d("config webview");
        // 持有 webView
        this.webView = webView;

        // 持有 voiceLib
        this.voiceLib = voiceLib;
        // Every attach registers the same listener object again.
        this.voiceLib.addMessageCallback(messageCallback);

    }

    public void detach() {

        this.webView = null;
        // Clearing the pending login stops a later status 3 from resending it.
        this.login = null;
        if (this.voiceLib != null){
            this.voiceLib.removeMessageCallback(messageCallback);
        }

    }

    /**
     * Android calls bridge methods on a WebView background thread, not the UI thread. The context
     * comes from CommonLib, where configWebView stored it, and a repeated init is ignored by the
     * library.
     */
    @JavascriptInterface
    public void init(String appId, String jsonString) {

        MLog.d("appid : " + appId + ", init  param : " + jsonString);

        VoiceParam param = DataJsonTranslation.jsonToObject(jsonString, VoiceParam.class);

        this.voiceLib.init(CommonLib.getInstance().getContext(), appId, param);
    }


    /**
     * 语音发送相关命令
     * <p>
     * 1: Login
     * 3: Logout
     * 5: MicReq
     * 18: MultiMessage
     *
     * @param messageId  type
     * @param jsonString msg content
     */
    @JavascriptInterface
    public void sendMessage(String messageId, String jsonString) {
        MLog.d("messageId : " + messageId + ", jsonMessage : " + jsonString);

        // 参数为空
        if (TextUtils.isEmpty(jsonString)) {
            // Empty JSON drops the command entirely, Logout included.
            MLog.d("jsonMessage is empty");
            return;
        }
        // 解析参数
        int type = Integer.valueOf(messageId);
        // Ids other than 1, 3, 5 and 18 are silently ignored.
        switch (type) {
            case 1: {
                Login login = DataJsonTranslation.jsonToObject(jsonString, Login.class);
                // The room id is stored as the token before sending, whether or not init has run.
                AppConfig2.getInstance().setToken(login.getRoomId());
                // Only a login refused before init is kept for status 3 (init finish); a login the
                // service got is sent again by the service itself when it reconnects.
                this.login = voiceLib.initFlag ? null : login;
                // Before init the library does not send this login; it only reports the "not
                // config" status.
                voiceLib.sendMessage(login);
                break;
            }
            case 3: {
                // A logout discards any pending login so it is not resent later.
                this.login = null;
                voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonString, Logout.class));
                break;
            }
            case 5: {
                voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonString, MicReq.class));
                break;
            }

            case 18: {
                voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonString, MultiMessage.class));
                break;
            }
        }
    }

    /**
     * Push audio flow
     */
    @JavascriptInterface
    public void startPush() {
        // Like the other stream calls, this only forwards. Before init, the page gets an onStatus
        // call instead.
        voiceLib.startPush();
    }

    /**
     * Stop push audio flow
     */
    @JavascriptInterface
    public void stopPush() {
        voiceLib.stopPush();
    }

    /**
     * 接收所有人的语音流
     */
    @JavascriptInterface
    public void startPull() {
        voiceLib.startPull();
    }

    /**
     * 关闭所有人的语音流
     */
    @JavascriptInterface
    public void stopPull() {
        voiceLib.stopPull();
    }

    /**
     * 接收 userId 发起的语音流
     *
     * @param userId userId
     */
    @JavascriptInterface
    public void startPull(String userId) {
        MLog.d("startPull userId : " + userId);
        voiceLib.startPull(userId);
    }

    /**
     * 关闭 userId 发起的语音流
     *
     * @param userId userId
     */
    @JavascriptInterface
    public void stopPull(String userId) {
        MLog.d("stopPull userId : " + userId);
        voiceLib.stopPull(userId);
    }

    /*
     **************************** 录音 与 播放 **************************************
     */
    @JavascriptInterface
    public void startVoiceRecord(String jsonRecordParam) {
        MLog.d("jsonRecordParam : " + jsonRecordParam);
        RecordParam recordParam;
        // 参数二选一
        if (TextUtils.isEmpty(jsonRecordParam)) {
            // 默认参数录音
            recordParam = RecordParam.create()
                    .setMode(3)
                    .builder();
        } else {
            // 自定义参数录音
            recordParam = DataJsonTranslation.jsonToObject(jsonRecordParam, RecordParam.class);
        }

        // getVoiceFileService throws if init has not run. Record events are passed to JS through
        // the notify methods.
        voiceLib.getVoiceFileService().startVoiceRecord(recordParam, new RecordCallback() {

            @Override
            public void onStart(RecordParam recordParam) {
                notifyRecordStart();
            }

            @Override
            public void onFinish(VoiceFileInfo voiceFileInfo) {
                notifyRecordFinish(voiceFileInfo);
            }

            @Override
            public void onError(int code, String msg, RecordParam recordParam) {
                notifyRecordError(code, msg);
            }

            // Volume updates are not passed to JS.
            @Override
            public void onVolume(int level, float avgPower) {

            }
        });

    }

    @JavascriptInterface
    public void stopVoiceRecord() {
        voiceLib.getVoiceFileService().stopVoiceRecord();
    }

    @JavascriptInterface
    public void startPlayVoice(String voiceFilePath) {
        MLog.d("voiceFilePath : " + voiceFilePath);
        voiceLib.getVoiceFileService().startPlayVoice(voiceFilePath, new PlayCallback() {
            @Override
            public void onStart() {
                notifyPlayStart();
            }

            @Override
            public void onFinish() {
                notifyPlayStop();
            }

            @Override
            public void onError(int code, String msg) {
                notifyPlayError(code, msg);
            }

            @Override
            public void onVolume(int level, float avgPower) {

            }
        });
    }

    /**
     * 根据 url 播放语音
     */
    @JavascriptInterface
    public void startPlayVoiceByUrl(String voiceFileUrl) {
        MLog.d("voiceFileUrl : " + voiceFileUrl);
        // The second argument is passed as null to startPlayVoiceByUrl.
        voiceLib.getVoiceFileService().startPlayVoiceByUrl(voiceFileUrl, null, new PlayCallback() {
            @Override
            public void onStart() {
                notifyPlayStart();
            }

            @Override
            public void onFinish() {
                notifyPlayStop();
            }

            @Override
            public void onError(int code, String msg) {
                notifyPlayError(code, msg);
            }

            @Override
            public void onVolume(int level, float avgPower) {

            }
        });
    }

    @JavascriptInterface
    public void stopPlayVoice() {
        voiceLib.getVoiceFileService().stopPlayVoice();
    }

    /*
     **************************** callback **************************************
     */

    private void evaluateJs(String function, String param) {
        // Without an attached WebView, events are dropped after a log line.
        if (webView != null) {
            // With no parameter, the call is function(). With one, the function name is wrapped in
            // parentheses and the parameter is passed as a single quoted JS string. For example,
            // param {"a":1} becomes the literal "{\"a\":1}", so the page must parse the JSON
            // itself. Below API 19 neither branch runs and nothing is sent.
            if (param == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:" + function + "()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handleResult(value);
                    }

                    // Return values from the page are received and ignored.
                    public void handleResult(String result) {
                        // result即js方法返回的值
                    }
                });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 参数作为转义后的 JS 字符串字面量传入，避免脚本注入
                webView.evaluateJavascript("javascript:(" + function + ")(" + JSONObject.quote(param) + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handleResult(value);
                    }

                    public void handleResult(String result) {
                        // result即js方法返回的值
                    }
                });
            }
        } else
            MLog.d("mWebView  null");
    }

    private void notifyPlayStart() {
        evaluateJs("onPlayStart", null);
    }

    private void notifyPlayStop() {
        evaluateJs("onPlayStop", null);
    }

    private void notifyPlayError(int errorCode, String errorInfo) {
        // The page gets one text argument, for example code 2 and info "busy" become "2 : busy".
        evaluateJs("onPlayStop", errorCode + " : " + errorInfo);
    }

    void notifyRecordStart() {
        evaluateJs("onRecordStart", null);
    }

    void notifyRecordFinish(VoiceFileInfo voiceFileInfo) {
        // The recorded file's info is serialized to JSON for the page.
        evaluateJs("onRecordFinish", DataJsonTranslation.objectToJson(voiceFileInfo));
    }

    void notifyRecordError(int errorCode, String errorInfo) {
        evaluateJs("onRecordError", DataJsonTranslation.objectToJson(new Info(errorCode, errorInfo)));
    }

    /**
     * Status and text are wrapped in an Info object and serialized, so JS receives one JSON
     * string.
     */
    public void notifyStatus(int status, String info) {
        evaluateJs("onStatus", DataJsonTranslation.objectToJson(new Info(status, info)));
    }

    public void notifyError(int errCode, String errInfo) {
        evaluateJs("onError", DataJsonTranslation.objectToJson(new Info(errCode, errInfo)));
    }

    /**
     * Only the serialized message reaches JS.
     */
    public <Msg extends BaseMessage> void notifyMessage(int cmd, Msg msg) {
        evaluateJs("onMessage", DataJsonTranslation.objectToJson(msg));
    }

    /**
     * JS receives only the serialized message.
     */
    public <Msg extends BaseMessage> void notifySend(boolean success, int cmd, Msg msg) {
        // 消息回调
        evaluateJs("onSend", DataJsonTranslation.objectToJson(msg));
    }

    /*
     * *****************消息回调、状态回调、错误回调*****************
     */
    private MessageCallback messageCallback = new MessageCallback() {
        // The pending login is resent before the page hears about status 3. It is not cleared
        // afterwards, so each later status 3 resends it until a logout or a login sent after init.
        // The status info must be a String, or the cast throws.
        @Override
        public void onStatus(int status, Object info) {
            // 状态为 3 时重新发送已保存的登录消息 (the login refused before init)
            if (status == 3 && login != null && voiceLib != null) {
                voiceLib.sendMessage(login);
            }
            notifyStatus(status, (String) info);
        }

        @Override
        public void onError(int errId, Object error) {
            // The error info is expected to be a String.
            notifyError(errId, (String) error);
        }

        @Override
        public void onMessage(int cmd, Object msg) {
            // Messages from MessageDispatch are expected to be BaseMessage instances.
            notifyMessage(cmd, (BaseMessage) msg);
        }

        @Override
        public void onSend(boolean success, int cmd, Object msg) {
            // The sent message is forwarded the same way as received ones.
            notifySend(success, cmd, (BaseMessage) msg);
        }
    };

}
