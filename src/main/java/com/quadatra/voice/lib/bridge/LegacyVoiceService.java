/*
 * Implements the voice service over the TLV v1 protocol: it registers the user over HTTP, connects
 * to the returned host by TCP, logs in, and then streams encoded microphone frames out and
 * incoming voice frames into playback. Init must run first: it builds the config, codec, audio
 * manager, connection, network receiver and log storage, and creates the background and main
 * handlers. sendMessage, network changes, registration retries and received-message dispatch all
 * run as tasks on the background handler. Those tasks share loginInfo, troopsInfo and the login
 * and mic flags. Login is a chain: register, then handleTroopsInfo, then connect (or reuse the
 * connection), then the LoginReq is sent on connection state 0, and a successful LoginRes starts
 * the heartbeat and playback. Release clears the queued tasks, tears the components down, and
 * makes any late callbacks stop on the initialized flag.
 */
package com.quadatra.voice.lib.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.common.ServiceLauncher;
import com.quadatra.voice.lib.audio2.VoiceAudioManager;
import com.quadatra.voice.lib.config.ReleaseServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.config.TestServerConfig;
import com.quadatra.voice.lib.connection.TlvV1Connection;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.IpUtils;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.buffer.AudioBufferJavaImplNew;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;
import com.smart.audio.SmartCodecJni;

/**
 * 实时语音服务实现（TLV v1 协议）
 *
 */
public class LegacyVoiceService implements VoiceService{

    // config
    private VoiceParam voiceParam;
    /**
     * Set true only at the very end of init and false at the start of release; register results,
     * retryRegister and the reconnect path check it so that work arriving after release stops.
     */
    private boolean initialized = false;
    private volatile boolean running = false;

    /**
     * Written from a successful login reply and from each id-25 notify; nothing in this class
     * reads it back.
     */
    private int mode = 0;
    /**
     * A null leader mode in the login reply is stored as 0, but the id-25 notify stores its value
     * as given, so this can become null.
     */
    private Byte leaderMode = 0;
    /**
     * Cleared on a local mic-down request and on release; volatile because it is written from the
     * background thread.
     */
    private volatile boolean micOn = false;
    /**
     * Becomes true only after a LoginRes with result 0, through onLoginSuccess; mic requests and
     * the no-argument startPull are refused while it is false.
     */
    private volatile boolean loggedIn = false;

    // core component
    private Handler backHandler;
    /**
     * Bound to the main looper so volume levels reach the caller's listener on the UI thread.
     */
    private Handler mainHandler;
    /**
     * Created lazily on the first registration and then reused for every retry.
     */
    private LoginHttpClient loginHttpClient;
    private VoiceAudioManager audioManager;
    /**
     * Its callbacks go to ConnectListener; it is given the background handler during init.
     */
    private TlvV1Connection tlvConnection;

    // 消息转换器
    private SignalConverter signalConverter;
    /**
     * Builds outgoing signals from messages and keeps the pending state that handleSent reports
     * send results into; the pending state is set up in init and cleared in release.
     */
    private MessageConverter messageConverter;

    // 数据缓存
    private Login loginInfo;
    /**
     * Cached from the last successful registration; sendLoginMessage takes the troops id and token
     * for the LoginReq from it.
     */
    private GetTroopsInfoResp troopsInfo;
    private AudioParam audioParam;

    /**
     * Built once, on the first captured frame, and then overwritten in place for every later
     * frame.
     */
    private VoiceMessageReq voiceMessageReq;
    private VolumeCallback volumeCallback;
    private NetworkStatusReceiver networkReceiver;
    private NetStatusListener netStatusListener;
    private LogStorage logStorage;

    private String leaderUserId;
    // V1 voice frames carry no timestamp; the sorted cache gets their arrival order instead
    private long receivedFrames;

    /**
     * 音频数据回调
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        // Only type 4 is handled; every other callback type is ignored.
        @Override
        public void onData(int type, Object data, int level) {
            if(type == 4) {
                ByteAudioData byteAudioData = (ByteAudioData) data;

                // 生成语音包
                if(voiceMessageReq == null){
                    voiceMessageReq = MessageBuilderV1.buildVoiceMessageReq();
                }
                // The frame's encoded bytes become the payload. The troops id comes from the
                // region that register stored from the troops reply.
                voiceMessageReq.setMsg(byteAudioData.getData());
                voiceMessageReq.setTroopsId(AppConfig2.getInstance().getRegion());
                // Long.valueOf throws NumberFormatException if the stored id is null or not
                // numeric, and the frame is then not sent.
                voiceMessageReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                voiceMessageReq.setExpand("");

                // 发送
                if(tlvConnection.isConnected()) {
                    // Frames captured while the connection is down are dropped, not queued.
                    tlvConnection.sendSignal(voiceMessageReq);
                }
            }
        }
    };

    /**
     * volume level
     */
    private VolumeCallback internalVolumeCallback = new VolumeCallback() {
        @Override
        public void onVolumeLevel(final String userId, final int volume) {
            // The listener is read when the task runs on the main thread, so a callback cleared
            // after the post is not called.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // setVolumeCallback may store null, so the listener is checked before each
                    // call.
                    if(volumeCallback != null) {
                        volumeCallback.onVolumeLevel(userId, volume);
                    }
                }
            });
        }
    };

    /**
     * 初始化
     */
    @Override
    public void init(Context context, String appId, VoiceParam params) {
        // Logs the whole parameter object as JSON before anything is set up.
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(params));
        this.voiceParam = params;
        // 1. config
        AppConfig2.getInstance().setAppId(appId);

        // message build
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());

        // app server config
        switch (params.getEnv()) {
            // Env 0 selects the test server config and env 1 the release config; any other value
            // leaves the current delegate unchanged.
            case 0:
                ServerConfigManager.getInstance().setDelegate(new TestServerConfig());
                break;
            case 1:
                ServerConfigManager.getInstance().setDelegate(new ReleaseServerConfig());
                break;
            default:
                break;
        }

        // Runs before the handler thread is started below. CommonLib's context, which later code
        // reads, is used only after this call.
        ServiceLauncher.initCore(context, appId);

        // 3. core
        CommonLib.getInstance().initHandlerThread();
        // initHandlerThread must come first, since the back looper is taken from the thread it
        // starts.
        backHandler = new Handler(CommonLib.getInstance().getBackLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // 4. init component
        initComponents();

        // Set only after every component exists, so release never finds half-built fields.
        initialized = true;
        // Status 2 with "init finish" tells listeners the service can now be used.
        MessageDispatch.getInstance().dispatchStatus(2, "init finish");
    }

    /**
     * 初始化所有组件
     */
    private void initComponents() {
        // init param
        audioParam = new AudioParam();
        // AMR at 8000 Hz; incoming voice frames are tagged with these same two values in
        // handleReceive.
        audioParam.audioCodeFormat = AudioParam.AUDIO_FORMAT_AMR;
        audioParam.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
        audioParam.setStreamType(voiceParam.getStreamType());
        audioParam.aecLoopCount = 1;
        // Sets the static default first and then copies it into this instance, so other users of
        // AudioParam also see 160.
        AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        // init codec
        // 设置CodecParam
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        // The codec parameters are copied from audioParam so the encoder and the audio manager
        // agree on format, rate, buffer size and AEC loop count.
        codecParam.sampleSizeInHz = audioParam.sampleSizeInHz;
        codecParam.audioCodeFormat = audioParam.audioCodeFormat;
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        // 设置库名字
        CodecManager.getInstance().setJniSoName("smartvoice");
        // 设置jni实现类
        CodecManager.getInstance().setCodecJni(new SmartCodecJni());
        // Called only after the library name and the JNI implementation are set, which it needs to
        // load the codec.
        CodecManager.getInstance().init();

        // init audio
        audioManager = VoiceAudioManager.getInstance();
        audioManager.setAudioParam(audioParam);
        // The data and volume callbacks and the buffer are attached before audioManager.init runs
        // below.
        audioManager.setAudioDataCallback(audioDataCallback);
        audioManager.setVolumeCallback(internalVolumeCallback);
        audioManager.setAudioBuffer(new AudioBufferJavaImplNew());
        // 初始化，AudioRecord/AudioPlayer
        audioManager.init();

        // message converter
        signalConverter = new SignalConverter();
        messageConverter = new MessageConverter();
        // Starts the pending-message tracking that handleSent later reports send results to.
        messageConverter.initPending();

        // init connection
        tlvConnection = new TlvV1Connection();
        tlvConnection.setTcpClient(new DefaultTcpClient());
        // Every receive, send result and connection state change of this connection is routed to
        // ConnectListener.
        tlvConnection.setConnectCallBack(new ConnectListener());
        // set backgroud looper for connection
        tlvConnection.setHandler(backHandler);

        // init network monitor
        networkReceiver = new NetworkStatusReceiver();
        netStatusListener = new NetStatusListener();
        networkReceiver.setNetStatusCallback(netStatusListener);
        // Enabled and registered here; release unregisters it.
        networkReceiver.setEnable(true);
        networkReceiver.register(CommonLib.getInstance().getContext());

        // Log
        MLog.setLogTag("RealTimeVoice");
        // The log storage gets the same tag as MLog and writes under the "Log" path in the app
        // context.
        logStorage = new LogStorage();
        logStorage.setContext(CommonLib.getInstance().getContext());
        logStorage.setLogFilePath("Log");
        logStorage.setLogTag("RealTimeVoice");
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Calling release twice, or before init, does nothing because of this guard.
        if(initialized) {
            // Cleared first, so a registration reply or a connection state change that arrives
            // during teardown sees false and does not reconnect or retry.
            initialized = false;

            // stop looper
            backHandler.removeCallbacksAndMessages(null);
            // Drops queued work on both threads, including any registration retry still waiting
            // out its 4000 ms delay.
            mainHandler.removeCallbacksAndMessages(null);
            // unregister broadcast
            networkReceiver.unRegister();

            // release
            // AudioRecord / AudioTrack release
            audioManager.release();
            // Cleared so the audio manager no longer reports volume levels to this service.
            audioManager.setVolumeCallback(null);
            // disconnect tcp
            tlvConnection.disConnect();
            // message cache
            messageConverter.clearPending();
            // stop log store
            logStorage.stop();

            // Reset so that, after a later init, mic requests and startPull are refused until a
            // new login succeeds.
            loggedIn = false;
            micOn = false;

            // stop codec thread
            CodecManager.getInstance().release();

            // Stopped last, after its handler's queue has been emptied above.
            CommonLib.getInstance().releaseHandlerThread();
        }
    }

    /**
     * 发送消息
     * @param message
     */
    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg message) {
        // All handling runs on the background thread, so it is serialized with retries, network
        // changes and received-message dispatch that touch the same fields.
        backHandler.post(new Runnable() {
            @Override
            public void run() {
                // Id 5 is handled as a MicReq and id 1 as a Login; id 3 has no break, so it stops
                // capture and then falls into the default path.
                switch (message.getMessageId()) {
                    case 5:
                        MicReq micReq = (MicReq) message;
                        if(loggedIn) {
                            // Mic type 0 stops capture at once and answers locally with result 0,
                            // echoing the serial number, and the request is still forwarded at the
                            // sendSignal below. Any other type is only forwarded, and capture
                            // starts when the server's id-6 reply carries result 0 and type 1.
                            if(micReq.getMicType().byteValue() == 0) {
                                MLog.i("mic down");
                                // 麦下来，本地就停止推语音
                                micOn = false;
                                stopPush();
                                // 模拟服务器响应
                                MicReqRes micReqRes = new MicReqRes();
                                micReqRes.setMicType((byte) 0);
                                micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                                micReqRes.setResult(0);
                                micReqRes.setMsg("mic down success");
                                MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                            }

                            tlvConnection.sendSignal(messageConverter.buildSignal(message));
                        } else {
                            // Before login succeeds, nothing is sent; the caller gets result 10004
                            // with its own serial number and mic type.
                            MLog.i("have not login,please login first");
                            MicReqRes micReqRes = new MicReqRes();
                            micReqRes.setMicType(micReq.getMicType());
                            micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                            micReqRes.setResult(10004);
                            micReqRes.setMsg("have not login,please login first");
                            MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                        }
                        break;
                    case 1:
                        // Each login message replaces loginInfo. An invalid one sets it back to
                        // null below, which also makes any later retry or network-triggered
                        // re-register skip.
                        loginInfo = (Login) message;
                        // TextUtils.isEmpty treats null and "" alike, so either field missing
                        // gives result 10000.
                        if (TextUtils.isEmpty(loginInfo.getRoomId())
                                || TextUtils.isEmpty(loginInfo.getUserId())) {
                            MLog.i("useId and roomId can not be null");
                            LoginRes loginRes = new LoginRes();
                            loginRes.setMessageSerialNum(loginInfo.getMessageSerialNum());
                            loginRes.setResult(10000);
                            loginRes.setMsg("useId and roomId can not be null");
                            // 结果回调
                            MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                            loginInfo = null;
                        } else {
                            // the room id is the token (LoginReq.seq, roomId of notifies), as JsBridge stores it
                            AppConfig2.getInstance().setToken(loginInfo.getRoomId());
                            // 判断是否连接网路正常
                            if(NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                                register(loginInfo);
                            } else {
                                MLog.i("net is not connected, login fail");
                                MessageDispatch.getInstance().dispatchStatus(7, "net is not connected, login fail");
                            }
                        }
                        break;
                    case 3:
                        stopPush();
                    default:
                        // Any other message id is converted and sent as a signal without checking
                        // loggedIn.
                        TlvSignal signal = messageConverter.buildSignal(message);
                        MLog.i("Name :" + message.getClass().getSimpleName() +", sendMessage  : " + DataJsonTranslation.objectToJson(message));
                        tlvConnection.sendSignal(signal);
                        break;
                }
            }
        });
    }

    /**
     * 注册，获取troops信息，失败后延迟重试
     */
    private void register(Login login) {
        // Every caller passes loginInfo, so the object changed in the failure branch below is the
        // cached login.
        MLog.d("doRegister");
        if(loginHttpClient == null) {
            loginHttpClient = new LoginHttpClient();
        }

        loginHttpClient.login(login, new HttpRequestCallback() {
            @Override
            public void onResult(Object result) {
                MLog.d("doRegister  onResult : " + DataJsonTranslation.objectToJson(result));
                // A LoginRes reply is dispatched as id 2 and retried, but only while a login is
                // cached and the service is initialized.
                if (result instanceof LoginRes) {
                    // 注册失败，回调给上层，报错
                    MessageDispatch.getInstance().dispatchMessage(2, result);
                    if (loginInfo != null && initialized) {
                        MLog.i("login fail ,clear userId and password,login again");
                        // The retry sends loginInfo again, so unless a new login replaces it, its
                        // user id and password are null on the resend.
                        login.setPassword(null);
                        login.setUserId(null);
                        retryRegister();
                    }
                } else if (result instanceof GetTroopsInfoResp && initialized) {
                    // A reply that comes after release is dropped: nothing would close its connection.
                    GetTroopsInfoResp response = (GetTroopsInfoResp) result;
                    // The troops id becomes the region that every outgoing voice frame is tagged
                    // with.
                    AppConfig2.getInstance().setRegion(response.getTroopsId());
                    // Cached before handleTroopsInfo, because sendLoginMessage, which it may call,
                    // reads troopsInfo.
                    troopsInfo = response;
                    // get troopsinfo success
                    handleTroopsInfo(response);
                }
            }

            @Override
            public void onError(Exception exception) {
                MLog.e("doRegister onError ", exception);
                LoginRes loginRes = new LoginRes();
                loginRes.setResult(-1);
                loginRes.setMsg(exception.getMessage());
                MessageDispatch.getInstance().dispatchMessage(2, loginRes);
                // retry
                retryRegister();
            }
        });
    }

    /**
     * Schedules one attempt 4000 ms later on the background thread. Because every failed attempt
     * schedules the next, retries repeat about every 4 s until one succeeds, the login is cleared,
     * release empties the queue, or the network is down when the attempt runs, which ends the
     * chain after status 7.
     */
    private void retryRegister() {
        // 执行延迟任务
        if (loginInfo != null && initialized) {
            backHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                        MLog.i(" delayDoRegisterAgain");
                        register(loginInfo);
                    } else {
                        MLog.i("net is not connected, can not register");
                        MessageDispatch.getInstance().dispatchStatus(7, "net is not connected, can not register");
                    }
                }
            }, 4000);
        }
    }

    /**
     * 处理ip/ip修改
     */
    private void handleTroopsInfo(GetTroopsInfoResp troopsResult) {
        // 清空之前所有数据
        audioManager.clearBuffers();

        // An empty host is reported as error 2 and ends the login chain; no retry is scheduled.
        if(TextUtils.isEmpty(troopsResult.getHost())) {
            // host为空
            MessageDispatch.getInstance().dispatchError(2, "ip address is empty");
            return;
        }

        // Only a dotted IPv4 literal passes, so a host name is rejected with the same error code.
        if(!IpUtils.checkIsIpv4(troopsResult.getHost())) {
            MessageDispatch.getInstance().dispatchError(2, "ip address format error");
            return;
        }

        // A host change drops the old connection so that the connect below targets the new
        // address; a change of port alone keeps the existing connection.
        if(tlvConnection.getConnectionParam() != null
                && !troopsResult.getHost().equals(tlvConnection.getConnectionParam().getHost())) {
            MLog.i("ip address change,  disconnect");
            tlvConnection.disConnect();
        }

        // If the connection survives, the LoginReq goes out at once. Otherwise it is sent later
        // from the connection-state-0 callback.
        if(tlvConnection.isConnected()) {
            // 已经连接成功,不需要重复连接
            sendLoginMessage();
        } else {
            // 连接socket
            connectTcp(troopsResult.getHost(), troopsResult.getPort());
        }
    }

    /**
     * 发送登录消息，需要在注册成功,连接成功，才能调用
     */
    private void sendLoginMessage() {
        // 发送登陆消息之前，需要注册成功和tcp连接成功
        MLog.d("sendLoginMessage");
        // Both the cached login and the troops reply are needed. The troops id and token come from
        // the server's reply, and the user details travel as a JSON string with actionType left
        // null.
        if (loginInfo != null && troopsInfo != null) {
            LoginReq loginReq = MessageBuilderV1.buildLoginReq();
            loginReq.setTroopsId(troopsInfo.getTroopsId());
            loginReq.setToken(troopsInfo.getToken());
            // 封装userInfo
            UserMicInfo userMicInfo = new UserMicInfo();
            userMicInfo.setActionType(null);
            userMicInfo.setYunvaId(loginInfo.getUserId());
            // The third-party user is optional; without it, uid and nickname stay unset.
            if(loginInfo.getThirdUser() != null) {
                userMicInfo.setUid(loginInfo.getThirdUser().getUid());
                userMicInfo.setNickname(loginInfo.getThirdUser().getNickname());
            }
            loginReq.setUserInfo(DataJsonTranslation.objectToJson(userMicInfo));
            tlvConnection.sendSignal(loginReq);
        } else {
            MLog.i("have not register");
        }
    }

    /**
     * 连接tcp
     * @param host
     * @param port
     */
    private void connectTcp(String host, int port) {
        // setConfigParam replaces the previous parameters, and handleTroopsInfo compares against
        // them to detect a host change.
        ConnectionParam connectionParam = ConnectionParam.create()
                .setAddress(host, port).setType("TCP").build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(connectionParam));
        tlvConnection.setConfigParam(connectionParam);
        tlvConnection.connect();
    }

    /**
     * 开始录制语音,打开麦克风
     */
    @Override
    public void startPush() {
        // The null check makes this a no-op before init. The record permission is checked on every
        // call and, if it is missing, status 6 is reported instead.
        if(audioManager != null) {
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                // The user id is set before recording starts.
                audioManager.setUserId(AppConfig2.getInstance().getYunvaId());
                audioManager.getAudioRecord().start();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchStatus(6,
                        "had not recrord aduio permission,please request first");
            }
        }
    }

    /**
     * 停止录制语音,关闭麦克风
     */
    @Override
    public void stopPush() {
        // Safe to call more than once; a mic-down request and an id-3 message both reach it.
        if(audioManager != null) {
            audioManager.getAudioRecord().stop();
        }
    }

    @Override
    public void startPull(String userId) {
        // Enables the buffer for this user's audio; stopPull with the same id disables it.
        if(audioManager != null) {
            MLog.i("start pull : " + userId);
            audioManager.enableBuffer(userId);
        }
    }

    @Override
    public void stopPull(String userId) {
        if(audioManager != null) {
            MLog.i("stop pull : " + userId);
            audioManager.disableBuffer(userId);
        }
    }

    @Override
    public void adjustUserVolume(String userId, float volume) {
        // 没有实现
    }

    /**
     * 打开扬声器
     */
    @Override
    public void startPull() {
        // Playback starts only after login succeeds; onLoginSuccess calls this once loggedIn is
        // true. Start is done on the background thread.
        if(audioManager != null && loggedIn) {
            MLog.i("startPull");
            // 放在后台线程中
            backHandler.post(new Runnable() {
                @Override
                public void run() {
                    audioManager.startPlay();
                }
            });
        } else {
            MLog.i("no login, not start pull");
        }
    }

    /**
     * 关闭扬声器
     */
    @Override
    public void stopPull() {
        if(audioManager != null) {
            audioManager.getAudioPlayer().stop();
        }
    }

    @Override
    public void setVolumeCallback(VolumeCallback callback) {
        this.volumeCallback = callback;
    }

    @Override
    public void setVolumeSizeCallback(VolumeSizeCallback listener) {
        // 没有实现
    }

    /**
     * 登录 成功回调
     */
    private void onLoginSuccess(LoginRes loginRes) {
        // The heartbeat starts first, and loggedIn must be set before startPull, which refuses to
        // run while it is false.
        tlvConnection.startHeartbeat();
        loggedIn = true;
        // 开启语音播放
        startPull();
    }

    /**
     * 断开TCP连接
     */
    private void disconnectTcp() {
        // Only disconnects a live connection; otherwise it just logs.
        if(tlvConnection.isConnected()) {
            tlvConnection.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }
    }



    /**
     * 网络状态监听
     */
    private class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {

        /**
         * Each status change is handled on the background thread, in order with the other service
         * work.
         */
        @Override
        public void onStatus(final int status) {
            backHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("cur net status : " + status);
                    // 网络状态发生变化
                    switch (status) {
                        // Losing the network closes the TCP connection.
                        case NetworkUtil.NETWORK_NONE:
                            // 断开连接
                            disconnectTcp();
                            break;
                        case NetworkUtil.NETWORK_WIFI:
                        case NetworkUtil.NETWORK_MOBILE:
                            // 如果不存在socket连接,需要重新注册
                            if (!tlvConnection.isConnected()) {
                                if (loginInfo != null) {
                                    register(loginInfo);
                                }
                            } else {
                                MLog.i("onStatus tcpNetService isConnected");
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * TCP 连接回调
     */
    private class ConnectListener implements IConnectCallBack {

        @Override
        public void onReceive(Object message) {
            // 收到的消息
            handleReceive((TlvSignal) message);
        }

        @Override
        public void onSend(boolean isSuccess, Object message) {
            // 消息发送状态反馈
            handleSent(isSuccess, (TlvSignal) message);
        }

        /**
         * A null signal is logged and dropped.
         */
        public void handleReceive(TlvSignal messageReceived) {
            if (messageReceived == null) {
                MLog.i("onReceive messageReceived == null");
                return;
            }

            // Code 4104 is ignored entirely. Every other code is either a voice frame or a message
            // converted and dispatched below.
            switch (messageReceived.getHeader().getMsgCode()) {
                case 4104:
                    break;
                default:
                    if(messageReceived instanceof VoiceMessageNotify) {
                        VoiceMessageNotify voiceMessageNotify = (VoiceMessageNotify) messageReceived;
                        // The audio data object is obtained from the audio manager's buffer and
                        // filled in. The sender's id, as a string, becomes its context, so
                        // playback is keyed per user.
                        ByteAudioData audioData = (ByteAudioData) audioManager.getAudioBuffer().obtain();
                        audioData.setData(voiceMessageNotify.getMsg());
                        audioData.setVoiceEncodeType(AudioParam.AUDIO_FORMAT_AMR);
                        audioData.setContext(String.valueOf(voiceMessageNotify.getYunvaId()));
                        audioData.setSampleRate(AudioParam.SAMPLE_SIZE_IN_HZ_8000);
                        // One counter across all senders, never reset, stands in for the missing
                        // timestamp; the first frame gets 1.
                        audioData.setTimeStamp(++receivedFrames);

                        // 解码播放
                        audioManager.addData(audioData);
                    } else {
                        MLog.d(messageReceived.getClass().getSimpleName() +" onReceive \uff1a " + DataJsonTranslation.objectToJson(messageReceived));
                        // Signals that cannot be converted yield null and are dropped in the
                        // posted task.
                        final BaseMessage message = signalConverter.convert(messageReceived);
                        MLog.d("onReceive message : " + DataJsonTranslation.objectToJson(message));

                        // 分发消息，在后台线程中
                        backHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // After the switch, every non-null message is dispatched to
                                // listeners, including those the switch already handled.
                                if (message != null) {
                                    // 分发响应的status code
                                    switch (message.getMessageId()) {
                                        case 2:
                                            // 登录成功,开启扬声器
                                            LoginRes loginRes = (LoginRes) message;
                                            // A non-zero result changes no state here; it is only
                                            // dispatched.
                                            if(loginRes.getResult() == 0) {
                                                MLog.i("login success");
                                                // 做一些登录成功需要处理的事情
                                                onLoginSuccess(loginRes);
                                                // These are set after onLoginSuccess, which has
                                                // already started playback.
                                                mode = loginRes.getMode();
                                                leaderMode = loginRes.getLeaderMode() == null ? 0 : loginRes.getLeaderMode();
                                                leaderUserId = String.valueOf(loginRes.getLeaderId());
                                            }
                                            break;
                                        case 4:
                                            LogoutRes res = (LogoutRes) message;
                                            if(res.getResult() == 0) {
                                                MLog.i("logout success");
                                            }
                                            break;
                                        case 6:
                                            // 麦上、麦下
                                            MicReqRes micReqRes = (MicReqRes) message;
                                            // On result 0, mic type 1 starts capture and any other
                                            // type stops it; a failed result leaves capture as it
                                            // is.
                                            if(micReqRes.getResult() == 0) {
                                                if(micReqRes.getMicType().byteValue() == 1) {
                                                    // 开启麦克风发送
                                                    startPush();
                                                } else {
                                                    stopPush();
                                                }
                                            }
                                            break;
                                        case 25:
                                            // 更换模式通知
                                            ModeChangeNotify modeChangeNotify = (ModeChangeNotify) message;
                                            mode = modeChangeNotify.getMode();
                                            leaderMode = modeChangeNotify.getLeaderMode();
                                            // The leader id is kept only while leader mode is 1;
                                            // otherwise it is cleared to null.
                                            if(modeChangeNotify.getLeaderMode() != null
                                                    && modeChangeNotify.getLeaderMode() == 1) {
                                                leaderUserId = modeChangeNotify.getUserId();
                                            } else {
                                                leaderUserId = null;
                                            }
                                    }

                                    // 回调给上层
                                    MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
                                }
                            }
                        });
                    }
                    break;
            }
        }

        public void handleSent(boolean isSuccess, TlvSignal message) {
            // Signals without a header or a header message id are skipped, so nothing is reported
            // for them.
            if(message != null && message.getHeader() != null && message.getHeader().getMessageId() != null) {
                messageConverter.dispatchResult(message.getHeader().getMessageId(),  isSuccess);
            }
        }

        @Override
        public void onConnectionStatus(ConnectionState connectionState) {
            // 连接状态
            MLog.i(" Connection State : " + connectionState.connectionState);
            // States 2, 5 and 8 share the reconnect path; state 0 triggers login; every other
            // state is only logged.
            switch (connectionState.connectionState) {

                case 2:
                case 5:
                case 8:
                    // 如果已经销毁,不需要在重连
                    if(!initialized) {
                        break;
                    }
                    // 断开
                    disconnectTcp();
                    // 重连
                    if(NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                        MLog.i("tcp reconnect");
                        // Reconnects at once, with no delay, using the config param kept from the
                        // last connectTcp.
                        tlvConnection.connect();
                    } else {
                        MLog.i("net is not connected ,not reconnect");
                    }
                    break;
                case 0:
                    // Sends the LoginReq, which only logs if registration has not yet cached both
                    // the login and the troops info, and then reports status 3.
                    sendLoginMessage();
                    MessageDispatch.getInstance().dispatchStatus(3, "connect server success");
                    break;
            }
        }
    }
}
