/*
 * Provides one process-wide voice library object that hides which voice backend is in use. init
 * picks the backend from the VoiceParam version. Later calls are forwarded to that backend only
 * while initFlag is set; otherwise most calls report a status through MessageDispatch instead of
 * throwing. The object also owns a VoiceManager for recording and playback, registers the JS
 * bridges on WebViews, and opens the robot chat controller for version 2. Call init first; release
 * undoes it and clears the flag so init can run again.
 */
package com.quadatra.voice.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quadatra.voice.lib.browser.RobotChartController;
import com.quadatra.voice.lib.bridge.JsBridge;
import com.quadatra.voice.lib.bridge.LegacyVoiceService;
import com.quadatra.voice.lib.control.VoiceServiceImpl;
import com.quadatra.voice.lib.control.VoiceManager;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.WebviewParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;

/**
 * @function: voice service ：登录 上下麦、语音控制 等服务
 */
public class QuadaTraLib implements VoiceService {

    /**
     * 单例
     */
    private static volatile QuadaTraLib instance = null;

    /**
     * Gates every forwarding call. init sets it last, so an exception earlier in init leaves it
     * false. It is package-private because VoiceJsInterface reads it to decide whether to keep a
     * login.
     */
    boolean initFlag = false;

    /**
     * 用于语言录制与播放
     */
    private VoiceFileService voiceFileService;

    /**
     * Backend chosen in init. release does not clear it; the next init replaces it.
     */
    private VoiceService mVoiceService;

    /**
     * Configuration used to choose the backend, to build the VoiceManager, and later by
     * intoRobotChartUi to decide whether chat is supported.
     */
    private VoiceParam mVoiceParam;

    /**
     * Bridge objects are created lazily by configWebView, exposed to JS as voiceLib and
     * voiceLibV1, and detached on release. They are kept afterwards, so a later configWebView
     * reattaches the same object.
     */
    private VoiceJsInterface voiceJsInterfaces;
    private JsBridge voiceJsInterfacesV1;

    /**
     * Created on the first intoRobotChartUi call with version 2, then reused.
     */
    private RobotChartController robotChartUiManager;

    private QuadaTraLib() {
    }

    /**
     * 这个类为单例类，获取实例使用这个方法
     *
     * @return QuadaTraLib
     */
    public static QuadaTraLib getInstance() {
        // Double-checked locking: the outer test skips the lock once the object exists. Because
        // the field is volatile, other threads never see a half-built object.
        if (instance == null) {
            synchronized (QuadaTraLib.class) {
                if (instance == null) {
                    instance = new QuadaTraLib();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化，前置赋值工作
     *
     * @param context    context
     * @param appId      appId，必传，且不能为空
     * @param voiceParam 配置类
     */
    @Override
    public void init(Context context, String appId, VoiceParam voiceParam) {

        // A second init is ignored, even with a different appId or param. Call release first to
        // re-initialize.
        if (initFlag) return;

        // 必传，且不能为空
        if (context == null || TextUtils.isEmpty(appId)) {
            // An empty appId is also caught here, under the context message, before any state
            // changes.
            throw new NullPointerException("applicationContext context is null");
        }

        // Stores the context globally. VoiceJsInterface.init later reads it back from CommonLib.
        CommonLib.getInstance().setContext(context);

        // appId 必传，且不能为空
        if (TextUtils.isEmpty(appId)) {
            throw new NullPointerException("appId is null");
        }

        MLog.i("voice service config");

        // A null param falls back to the builder's defaults.
        if (voiceParam == null) {
            mVoiceParam = VoiceParam.create().builder();
        } else {
            mVoiceParam = voiceParam;
        }

        // 按版本选择语音服务实现
        switch (mVoiceParam.getVersion()) {
            // Version 1 selects LegacyVoiceService and version 2 selects VoiceServiceImpl.
            case 1: { // V1
                mVoiceService = new LegacyVoiceService();
                break;
            }
            case 2: { // V2
                mVoiceService = new VoiceServiceImpl();
                break;
            }
            default:
                break;
        }

        // 初始化语音服务
        mVoiceService.init(context, appId, mVoiceParam);

        // Each init builds a fresh VoiceManager from the same param the backend received.
        voiceFileService = new VoiceManager(mVoiceParam);

        // Set only after the backend's init has returned without throwing.
        initFlag = true;
    }

    /**
     * 不需要用语音时，必须调用 release 释放资源
     */
    @Override
    public void release() {
        // Teardown order: stop the backend, then detach the bridges so they unregister their
        // MessageDispatch listeners, then stop recording and playback, then close chat. The file
        // service is dropped so the next init builds a new one.
        if (initFlag) {
            mVoiceService.release();

            if (voiceJsInterfaces != null) voiceJsInterfaces.detach();
            if (voiceJsInterfacesV1 != null) voiceJsInterfacesV1.detach();

            if (voiceFileService != null) {
                voiceFileService.stopVoiceRecord();
                voiceFileService.stopPlayVoice();
                voiceFileService = null;
            }

            if(robotChartUiManager != null) {
                robotChartUiManager.closeRobotChart();
            }

            // Clearing the flag lets a later init run again and makes forwarding calls report a
            // status until then.
            initFlag = false;
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 添加消息监听
     *
     * @param callback callback
     */
    public void addMessageCallback(MessageCallback callback) {
        // Listeners are held by the shared MessageDispatch, so they can be added before init and
        // survive release. The JS bridges register themselves here.
        MessageDispatch.getInstance().addMessageCallback(callback);
    }

    /**
     *移除消息监听
     *
     * @param callback callback
     */
    public void removeMessageCallback(MessageCallback callback) {
        MessageDispatch.getInstance().removeMessageCallback(callback);
    }

    /**
     * 语音发送相关命令
     */
    @Override
    public <Msg extends BaseMessage> void sendMessage(Msg msg) {
        // Same pattern as the other forwarding methods: before init, nothing reaches a backend.
        // Instead, status 1 with the text "voice service have not config" goes to every
        // MessageDispatch listener, which the JS bridge turns into an onStatus call.
        if (initFlag) {
            mVoiceService.sendMessage(msg);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * Push audio flow
     */
    @Override
    public void startPush() {
        if (initFlag) {
            mVoiceService.startPush();
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * Stop push audio flow
     *
     */
    @Override
    public void stopPush() {
        if (initFlag) {
            mVoiceService.stopPush();
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 接收所有人的语音流
     */
    @Override
    public void startPull() {
        if (initFlag) {
            mVoiceService.startPull();
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 关闭所有人的语音流
     */
    @Override
    public void stopPull() {
        if (initFlag) {
            mVoiceService.stopPull();
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 接收 userId 发起的语音流
     *
     * @param userId userId
     */
    @Override
    public void startPull(String userId) {
        if (initFlag) {
            mVoiceService.startPull(userId);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 关闭 userId 发起的语音流
     *
     * @param userId userId
     */
    @Override
    public void stopPull(String userId) {
        if (initFlag) {
            mVoiceService.stopPull(userId);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 音量监听
     *
     * @param volumeCallback :音量监听回调
     */
    @Override
    public void setVolumeCallback(VolumeCallback volumeCallback) {
        if (initFlag) {
            mVoiceService.setVolumeCallback(volumeCallback);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }

    /**
     * 录制与播放语音
     *
     * @return VoiceFileService
     */
    public VoiceFileService getVoiceFileService() {
        // Unlike the forwarding methods, this throws before init. A JS record or play call made
        // too early therefore fails with a RuntimeException rather than a status.
        if (!initFlag)
            throw new RuntimeException("voice service have not config");
        if (voiceFileService == null) {
            voiceFileService = new VoiceManager(mVoiceParam);
        }
        return voiceFileService;
    }

    /**
     * 为webView 添加 js 与 android 通信接口
     *
     * @param context context
     * @param webView WebView
     */
    public void configWebView(Context context, WebView webView) {
        // 必传，且不能为空
        if (context == null) {
            // Only the context is required here; a null WebView is just logged.
            throw new NullPointerException("applicationContext context is null");
        }
        // Replaces any context stored earlier by init.
        CommonLib.getInstance().setContext(context);

        // The else branch logs the API-level message both for old devices and for a null WebView.
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // js 为了控制 Android 的消息，Android 为了某些状态，回调 js

            if (voiceJsInterfaces == null) voiceJsInterfaces = new VoiceJsInterface();
            // JS reaches the @JavascriptInterface methods as window.voiceLib. One bridge object is
            // shared, so attaching to another WebView redirects all callbacks to that newest
            // WebView.
            webView.addJavascriptInterface(voiceJsInterfaces, "voiceLib");
            voiceJsInterfaces.attach(webView, instance);
        } else
            MLog.i("cur api < 19, can not use");

    }

    /**
     * 为webView 添加 js 与 android 通信接口
     *
     * @param context      context
     * @param webviewParam WebviewParam，js与android交互桥梁 版本选择
     * @param webView WebView
     */
    public void configWebView(Context context, WebviewParam webviewParam, WebView webView) {

        // The API check comes first here, so on old devices even a null context does not throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 必传，且不能为空
            if (context == null) {
                throw new NullPointerException("applicationContext context is null");
            }
            CommonLib.getInstance().setContext(context);

            // A null param uses the default version. Version 1 attaches JsBridge as voiceLibV1,
            // version 2 attaches VoiceJsInterface as voiceLib, and any other value attaches
            // nothing.
            if (webviewParam == null) {
                webviewParam = WebviewParam.create().builder();
            }
            switch (webviewParam.getVersion()) {
                case 1: {
                    if (webView != null) {
                        if (voiceJsInterfacesV1 == null)
                            voiceJsInterfacesV1 = new JsBridge();
                        // js 为了控制 Android 的消息，Android 为了某些状态，回调 js
                        webView.addJavascriptInterface(voiceJsInterfacesV1, "voiceLibV1");
                        voiceJsInterfacesV1.attach(webView, instance);
                    }
                    break;
                }
                case 2: {
                    if (webView != null) {
                        if (voiceJsInterfaces == null)
                            voiceJsInterfaces = new VoiceJsInterface();
                        // js 为了控制 Android 的消息，Android 为了某些状态，回调 js
                        webView.addJavascriptInterface(voiceJsInterfaces, "voiceLib");
                        voiceJsInterfaces.attach(webView, instance);
                    }
                    break;
                }
                default:
                    break;
            }
        } else
            MLog.i("cur api < 19, can not use");

    }

    /**
     * 进入聊天列表
     *
     * @param activity Activity
     */
    public void intoRobotChartUi(Activity activity) {
        // Does nothing before init and only logs on version 1.
        if (initFlag) {
            switch (mVoiceParam.getVersion()) {
                case 1: { // V1
                    MLog.i("cur verison not support robot chart");
                    break;
                }
                case 2: { // V2
                    // The controller is reused across opens and gets this object as its voice
                    // service.
                    if (robotChartUiManager == null) robotChartUiManager = new RobotChartController();
                    robotChartUiManager.openRobotChart(activity, this);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 退出聊天列表
     */
    public void quitRobotChartUi() {
        // Does nothing if chat was never opened; the controller is kept for reuse.
        if (robotChartUiManager != null) {
            robotChartUiManager.closeRobotChart();
        }
    }

    /**
     * 音量大小监听
     *
     * @param volumeSizeCallback VolumeSizeCallback
     */
    @Override
    public void setVolumeSizeCallback(VolumeSizeCallback volumeSizeCallback) {
        // Before init the callback is not stored; listeners get the "not config" status instead.
        if(initFlag) {
            mVoiceService.setVolumeSizeCallback(volumeSizeCallback);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");

    }

    /**
     * 调节某个用户说话音量
     *
     * @param userId userId 某个用户id
     * @param volume volume 音量大小
     */
    @Override
    public void adjustUserVolume(String userId, float volume) {
        // The volume is passed through unchanged to the backend.
        if(initFlag) {
            mVoiceService.adjustUserVolume(userId, volume);
        } else MessageDispatch.getInstance().dispatchStatus(1, " voice service have not config");
    }
}
