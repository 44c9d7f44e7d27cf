/*
 * Connects a WebView page and the QuadaTraLib voice library in both directions. Methods marked
 * @JavascriptInterface take calls from page script, turn JSON strings into model objects and pass
 * them to the library or its voice-file service. Events coming back from the registered message
 * callback and from the record and play callbacks are serialized to JSON and delivered by callJs,
 * which evaluates a named global page function. attach must run before any page call, because
 * every page call dereferences voiceLib. detach stops delivery to the page but keeps the library
 * reference, and the login request is remembered in lastLogin between calls.
 */
package com.quadatra.voice.lib.bridge;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.Info;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.GetTroopsListReq;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;

public class JsBridge {

    private WebView webView;
    private QuadaTraLib voiceLib;
    /**
     * The last login request from the page; cleared on logout and on detach. It is not sent again
     * on status 3: V1 reports 3 after its own (re)connect, when it has already sent the login.
     */
    private Login lastLogin;

    /**
     * Library events arrive untyped: info is cast to String and message objects to BaseMessage, so
     * any other type passed here throws a ClassCastException before anything reaches the page.
     */
    private MessageCallback messageCallback = new MessageCallback() {

        @Override
        public void onStatus(int status, Object info) {
            notifyStatus(status, (String) info);
        }

        @Override
        public void onError(int code, Object info) {
            notifyError(code, (String) info);
        }

        @Override
        public void onMessage(int type, Object object) {
            notifyMessage(type, (BaseMessage) object);
        }

        @Override
        public void onSend(boolean isSuccess, int type, Object object) {
            notifySend(isSuccess, type, (BaseMessage) object);
        }
    };

    /**
     * Expects a non-null quadaTraLib. Once the callback is registered, library events reach the
     * page until detach removes it.
     */
    public void attach(WebView webView, QuadaTraLib quadaTraLib) {
        MLog.d("config webview");
        // Replacing webView sends all later callJs output to the new view; events raised before
        // any attach are only logged, because callJs finds no view.
        this.webView = webView;
        this.voiceLib = quadaTraLib;
        voiceLib.addMessageCallback(messageCallback);
    }

    /**
     * After detach, callJs only logs, since webView is null, but voiceLib is kept, so page calls
     * that still arrive keep reaching the library.
     */
    public void detach() {
        webView = null;
        lastLogin = null;
        if (voiceLib != null) {
            voiceLib.removeMessageCallback(messageCallback);
        }
    }

    @JavascriptInterface
    public void init(String appId, String jsonParam) {
        MLog.d("appid : " + appId + ", init  param : " + jsonParam);
        // The page's JSON supplies the rest of VoiceParam, but the three setters after it override
        // whatever the page sent: version is always 1, audio format 1 and sample size 8000.
        VoiceParam param = DataJsonTranslation.jsonToObject(jsonParam, VoiceParam.class);
        param.setVersion(1);
        param.setAudioFormat((byte) 1);
        param.setSampleSize(8000);
        voiceLib.init(CommonLib.getInstance().getContext(), appId, param);
    }

    @JavascriptInterface
    public void sendMessage(String messageId, String jsonMessage) {
        MLog.d("messageId : " + messageId + ", jsonMessage : " + jsonMessage);
        // An empty or null body returns before messageId is parsed, so an empty message is logged
        // and dropped whatever its id.
        if (TextUtils.isEmpty(jsonMessage)) {
            MLog.d("jsonMessage is empty");
            return;
        }
        // messageId must be a decimal integer string; a value like "abc" makes Integer.valueOf
        // throw NumberFormatException back into the JavaScript call. Ids other than 1, 3, 5, 7, 18
        // and 22 fall through without sending anything.
        switch (Integer.valueOf(messageId)) {
            case 3:  //退出
                // lastLogin is cleared before the logout is handed to the library, so the
                // remembered login is gone whatever happens to the send.
                lastLogin = null;
                voiceLib.sendMessage(DataJsonTranslation.jsonToObject(jsonMessage, Logout.class));
                break;
            case 1:  //登录
                lastLogin = DataJsonTranslation.jsonToObject(jsonMessage, Login.class);
                // The room id from the login JSON becomes the config token before the login is
                // handed to the library.
                AppConfig2.getInstance().setToken(lastLogin.getRoomId());
                voiceLib.sendMessage(lastLogin);
                break;
            case 18://发送文本、语音消息
                MultiMessage multiMessage = DataJsonTranslation.jsonToObject(jsonMessage, MultiMessage.class);
                voiceLib.sendMessage(multiMessage);
                break;
            case 5://麦序，上麦、下麦消息
                MicReq micReq = DataJsonTranslation.jsonToObject(jsonMessage, MicReq.class);
                voiceLib.sendMessage(micReq);
                break;
            case 7://获取区域列表请求
                GetTroopsListReq getTroopsListReq = DataJsonTranslation.jsonToObject(jsonMessage, GetTroopsListReq.class);
                voiceLib.sendMessage(getTroopsListReq);
                break;
            case 22:
                ModeSettingReq modeSettingReq = DataJsonTranslation.jsonToObject(jsonMessage, ModeSettingReq.class);
                // Leader mode is derived from mic mode rather than taken from the page: modes 0
                // and 1 both give 0 and mode 2 gives 1, while any other mic mode keeps the leader
                // mode the JSON carried.
                switch (modeSettingReq.getMicMode()) {
                    case 1://非自由模式
                        modeSettingReq.setLeaderMode((byte) 0);
                        break;
                    case 0://自由模式
                        modeSettingReq.setLeaderMode((byte) 0);
                        break;
                    case 2://领导模式
                        modeSettingReq.setLeaderMode((byte) 1);
                        break;
                }
                voiceLib.sendMessage(modeSettingReq);
                break;
        }
    }


    @JavascriptInterface
    public void startPush() {
        voiceLib.startPush();
    }

    @JavascriptInterface
    public void stopPush() {
        voiceLib.stopPush();
    }


    @JavascriptInterface
    public void startPull() {
        voiceLib.startPull();
    }

    @JavascriptInterface
    public void stopPull() {
        voiceLib.stopPull();
    }

    @JavascriptInterface
    public void startPull(String userId) {
        MLog.d("startPull userId : " + userId);
        voiceLib.startPull(userId);
    }

    @JavascriptInterface
    public void stopPull(String userId) {
        MLog.d("stopPull userId : " + userId);
        voiceLib.stopPull(userId);
    }

    @JavascriptInterface
    public void startVoiceRecord(String jsonRecordParam) {
        MLog.d("jsonRecordParam : " + jsonRecordParam);
        RecordParam param;
        if (TextUtils.isEmpty(jsonRecordParam)) {
            // With no JSON, recording uses a default parameter set built with mode 3; otherwise
            // every field comes from the page's JSON.
            param = RecordParam.create().setMode(3).builder();
        } else {
            param = DataJsonTranslation.jsonToObject(jsonRecordParam, RecordParam.class);
        }

        voiceLib.getVoiceFileService().startVoiceRecord(param, new RecordCallback() {

            @Override
            public void onStart(RecordParam recordParam) {
                notifyRecordStart();
            }

            // Volume updates are ignored, so the page only hears start, finish and error for a
            // recording, and the same holds for the players below.
            @Override
            public void onVolume(int level, float avgPower) {
            }

            @Override
            public void onFinish(VoiceFileInfo voiceFileInfo) {
                notifyRecordFinish(voiceFileInfo);
            }

            @Override
            public void onError(int code, String description, RecordParam recordParam) {
                notifyRecordError(code, description);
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
            public void onVolume(int level, float avgPower) {
            }

            @Override
            public void onFinish() {
                notifyPlayStop();
            }

            @Override
            public void onError(int code, String description) {
                notifyPlayError(code, description);
            }
        });
    }

    @JavascriptInterface
    public void startPlayVoiceByUrl(String voiceFileUrl) {
        MLog.d("voiceFileUrl : " + voiceFileUrl);
        voiceLib.getVoiceFileService().startPlayVoiceByUrl(voiceFileUrl, null, new PlayCallback() {

            @Override
            public void onStart() {
                notifyPlayStart();
            }

            @Override
            public void onVolume(int level, float avgPower) {
            }

            @Override
            public void onFinish() {
                notifyPlayStop();
            }

            @Override
            public void onError(int code, String description) {
                notifyPlayError(code, description);
            }
        });
    }

    @JavascriptInterface
    public void stopPlayVoice() {
        voiceLib.getVoiceFileService().stopPlayVoice();
    }

    /**
     * Calls a global page function by name: with no data it evaluates function(), and with data
     * the text is escaped into a single-quoted string literal passed as the only argument. Values
     * returned by the page are ignored. Below KitKat neither branch runs, so nothing is delivered,
     * and with no WebView attached it only logs.
     */
    private void callJs(final String function, final String dataJson) {
        if (webView != null) {
            if (dataJson == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript("javascript:" + function + "()", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String value) {
                        onResult(value);
                    }

                    public void onResult(String mString) {
                    }
                });

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 转义为 JS 单引号字符串字面量，防止数据内容被当作脚本执行
                String escapedData = dataJson.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // Backslashes are escaped first so that the backslashes added for quotes are not
                // doubled again. For example, {"n":"it's"} becomes the script
                // (onRecordFinish)('{"n":"it\'s"}'), where the parentheses around the name make
                // the function value the callee. U+2028 and U+2029 are escaped because older
                // JavaScript treats them as line ends inside string literals.
                webView.evaluateJavascript("javascript:(" + function + ")('" + escapedData + "')", new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String value) {
                        onResult(value);
                    }

                    public void onResult(String mString) {
                    }
                });
            }
        } else {
            MLog.d("mWebView  null");
        }
    }


    private void notifyPlayStart() {
        callJs("onPlayStart", null);
    }

    private void notifyPlayStop() {
        callJs("onPlayStop", null);
    }

    private void notifyPlayError(int code, String message) {
        // Play errors reach the page through onPlayStop, the same function as a normal stop, but
        // with a plain string argument of the form code, space, colon, space, message: code 2 with
        // "busy" gives "2 : busy", not JSON.
        callJs("onPlayStop", code + " : " + message);
    }

    void notifyRecordStart() {
        callJs("onRecordStart", null);
    }

    void notifyRecordFinish(VoiceFileInfo voiceFileInfo) {
        callJs("onRecordFinish", DataJsonTranslation.objectToJson(voiceFileInfo));
    }

    void notifyRecordError(int code, String message) {
        // Record errors, status and library errors all reach the page as an Info object serialized
        // to JSON, carrying the code and the message.
        callJs("onRecordError", DataJsonTranslation.objectToJson(new Info(code, message)));
    }

    /**
     * 通知JS状态信息
     */
    public void notifyStatus(int code, String message) {
        callJs("onStatus", DataJsonTranslation.objectToJson(new Info(code, message)));
    }

    /**
     * 通知JS错误信息
     */
    public void notifyError(int code, String message) {
        callJs("onError", DataJsonTranslation.objectToJson(new Info(code, message)));
    }

    /**
     * 通知接收的消息
     */
    public <Msg extends BaseMessage> void notifyMessage(int type, Msg message) {
        // Only the message itself is serialized; the type argument, and in notifySend the success
        // flag, are not passed to the page.
        callJs("onMessage", DataJsonTranslation.objectToJson(message));
    }

    /**
     * 通知发送的消息
     */
    public <Msg extends BaseMessage> void notifySend(boolean success, int type, Msg message) {
        callJs("onSend", DataJsonTranslation.objectToJson(message));
    }
}
