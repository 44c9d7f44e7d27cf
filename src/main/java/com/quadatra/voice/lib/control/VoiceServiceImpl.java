/*
 * Runs a real-time voice room client. A TCP session carries signalling: login, mic requests,
 * logout and room notifications. A UDP link, opened from the address in a successful login
 * response, carries audio frames and other datagram messages. Public calls mostly post their work
 * onto a background handler created in init, so setup, sending, signal handling and teardown run
 * there one after another. The flags initialized, loggedIn and micUp decide which steps proceed.
 * Results and failures reach the app through MessageDispatch. The required order is init, then
 * login, then mic-up or pull, and release last.
 */
package com.quadatra.voice.lib.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadatra.voice.lib.audio2.VoiceAudioManager;
import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.common.DelayedMessageHandler;
import com.quadatra.voice.lib.common.ServiceLauncher;
import com.quadatra.voice.lib.config.ReleaseServerConfig;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.config.TestServerConfig;
import com.quadatra.voice.lib.connection.ProtocolConnection;
import com.quadatra.voice.lib.connection.SessionConnection;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.interfaces.MessageQueue;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;
import com.smart.audio.SmartCodecJni;

/**
 * Holds every connection, audio and session field. Connection callbacks, audio engine callbacks
 * and worker-thread runnables all read and write these same fields.
 */
public class VoiceServiceImpl implements VoiceService
{
    /**
     * Datagram link for audio frames and for any message whose signal header type is 5. It is
     * created in initComponents and only connected in onLoginRoomResp, so it stays null until
     * init's posted task has run.
     */
    private ProtocolConnection udpService;
    /**
     * Signalling session. It connects lazily: on the first login, after a connection-failure
     * retry, or when the network returns while a login is cached.
     */
    private SessionConnection tcpService;

    /**
     * Tracks login and mic-up requests, keyed by message id, until their responses arrive. If a
     * response does not come in time, timeoutListener is called with the original message.
     */
    private MessageQueue requestManager;
    /**
     * Converts app messages to TLV signals and back, and routes send acknowledgements by header
     * message id.
     */
    private MessageConverter messageCodec;
    private VoiceAudioManager audioEngine;
    private AudioParam audioParam;
    /**
     * The last login that passed validation. It is replayed when TCP reports state 0, and network
     * recovery checks it to decide whether to reconnect. Logout, release and an invalid login
     * clear it.
     */
    private Login cachedLogin;
    private VoiceParam voiceParam;
    private Handler workHandler;
    private Handler mainHandler;
    private LogStorage logStorage;

    /**
     * Makes the format-mismatch status go out once per run of mismatched frames. The next matching
     * frame clears it.
     */
    private volatile boolean formatMismatchReported = false;
    /**
     * Set synchronously inside init, before the components exist, so a second init call is refused
     * at once. Reconnect paths check it so they stop after release.
     */
    private boolean initialized = false;
    /**
     * Not cleared by resetConnections. That lets a reconnect followed by a successful login
     * restore the mic-up state.
     */
    private volatile boolean micUp = false;
    /**
     * True only between a login response with result 0 and the next resetConnections or release.
     * Mic requests and startPull require it.
     */
    private volatile boolean loggedIn = false;
    /**
     * App callbacks. They are read only when a runnable posted to the main thread runs, so setting
     * them to null also silences posts already queued.
     */
    private VolumeCallback userVolumeCallback;
    private VolumeSizeCallback userVolumeSizeCallback;
    /**
     * Users known to be on the mic. Entries are added from sent and received audio frames and
     * removed on a logout notify or a local mic-down. Message id 9 queries the store.
     */
    private MicInfoCache micInfoStore;
    private NetworkStatusReceiver netStatusReceiver;
    private NetStatusListener netStatusListener;


    /**
     * Receives captured audio from the engine. A single SendMessageReq is created once and its
     * fields are overwritten for every frame.
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object data, int level) {
            // Only encoded frames (type 4) are sent. Frames are silently dropped while UDP is not
            // connected.
            if (type == 4) {
                ByteAudioData byteAudioData = (ByteAudioData) data;
                if (sendRequest == null) {
                    sendRequest = MessageBuilder.builderSendMessageReq();
                }
                // The room id of each audio frame comes from the app token; sendMicRequest uses
                // the same value.
                sendRequest.setRoomId(AppConfig2.getInstance().getToken());
                sendRequest.setUserId(AppConfig2.getInstance().getUserId());
                sendRequest.setMsgType((byte) 0);
                sendRequest.setMsgBody(byteAudioData.getData());
                sendRequest.setSampleRate(byteAudioData.getSampleRate());
                sendRequest.setVoiceEncodeType(byteAudioData.getVoiceEncodeType());
                sendRequest.setTimestemp(byteAudioData.getTimeStamp());
                // Average power travels as a string. The receiving side parses it with
                // Float.valueOf in handleAudioData.
                sendRequest.setAgvPower(String.valueOf(byteAudioData.getAgvPower()));
                sendRequest.setExt1(null);
                sendRequest.setExt2("");
                if (udpService != null && udpService.isConnected()) {
                    udpService.sendSignal(sendRequest);
                    // Adds the local sender to micInfoStore, so the mic query lists the local user
                    // once frames actually go out.
                    recordMicUser(sendRequest);
                }
            }
        }
    };

    /**
     * Created lazily by audioDataCallback and reused for every outgoing frame.
     */
    private SendMessageReq sendRequest;

    /**
     * Kept as one instance so cancelReconnect can remove the queued retry by identity.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnectTcp();
        }
    };

    /**
     * Turns an unanswered request into a failure response with result 10001 and the request's
     * serial number, so the caller can match it to what it sent.
     */
    private MessageQueue.Listener timeoutListener = new MessageQueue.Listener() {
        @Override
        public <Msg extends BaseMessage> void onTimeout(int msgId, Msg message) {
            MLog.i("time out message : " + message.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(message));
            int messageId = message.getMessageId();
            switch (messageId) {
                case 1:
                    MLog.i("login time out");
                    Login login = (Login) message;
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(login.getMessageSerialNum());
                    loginRes.setResult(10001);
                    loginRes.setMsg("login time out, login again");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    // After reporting the timeout, the login is sent again. If TCP is connected,
                    // sendSignal adds it back to requestManager, so the retries repeat until a
                    // response arrives or the pending requests are cleared.
                    sendMessage(message);
                    break;
                case 5:
                    MLog.i("mic req time out");
                    MicReq micReq = (MicReq) message;
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setMicType(micReq.getMicType());
                    micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                    micReqRes.setResult(10001);
                    micReqRes.setMsg("mic req time out");
                    MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                    // Timeouts for any other message id are only logged.
                    break;
            }
        }
    };

    // UDP connection callbacks
    private class UdpCallBack implements IConnectCallBack {
        @Override
        public void onReceive(Object data) {
            // Every received datagram is treated as a TlvSignal.
            handleAudioData((TlvSignal) data);
        }

        @Override
        public void onSend(boolean ok, Object data) {
            onSendAck(ok, (TlvSignal) data);
        }

        /**
         * Ignores any signal whose message code is not 5 and treats the rest as SendMessageReq.
         * Message type 0 is audio and goes to the audio engine; any other type is converted and
         * dispatched as an app message.
         */
        public void handleAudioData(TlvSignal tlvData) {
            if (tlvData == null ||
                    tlvData.getHeader().getMsgCode().intValue() != 5) {
                return;
            }

            SendMessageReq request = (SendMessageReq) tlvData;
            int type = request.getMsgType();
            if (type == 0) {
                // A frame is dropped when its sample rate or codec differs from the local
                // audioParam. For example, with local 16000 Hz AMR, a frame at 8000 Hz is
                // discarded, and status 5 is dispatched only for the first frame of that run.
                if (request.getSampleRate().intValue() != audioParam.sampleSizeInHz ||
                        request.getVoiceEncodeType().byteValue() != audioParam.audioCodeFormat) {
                    if (!formatMismatchReported) {
                        MLog.i("audio simaple rate or format not match");
                        MessageDispatch.getInstance().dispatchStatus(5, "audio simaple rate or format not match");
                    }
                    formatMismatchReported = true;
                    return;
                }

                // Takes a data object from the engine's audio buffer instead of allocating a new
                // one per frame.
                ByteAudioData audioData = (ByteAudioData) audioEngine.getAudioBuffer().obtain();
                audioData.setData(request.getMsgBody());
                // Attaches the sender's user id to the frame as its context.
                audioData.setContext(request.getUserId());
                audioData.setTimeStamp(request.getTimestemp());

                if (request.getAgvPower() != null) {
                    try {
                        audioData.setAgvPower(Float.valueOf(request.getAgvPower()));
                    } catch (NumberFormatException e) {
                        // an unparsable power value is ignored
                    }
                    // The level is ten times the average power, truncated to an int. For example,
                    // "0.35" gives 0.35 * 10 = 3.5, which becomes 3.
                    audioData.setLevel((int) (audioData.getAgvPower() * 10));
                }
                audioData.setSampleRate(request.getSampleRate());
                audioData.setVoiceEncodeType(request.getVoiceEncodeType());
                audioEngine.addData(audioData);
                // Adds remote talkers to micInfoStore the first time their audio arrives.
                recordMicUser(request);

                // A matching frame re-arms the mismatch report, so a later mismatch is announced
                // again.
                formatMismatchReported = false;
            } else {
                dispatchReceived(tlvData);
            }
        }

        /**
         * Acknowledgements are forwarded only for non-audio SendMessageReq signals. Audio frames
         * and any other UDP signal types produce no send result.
         */
        public void onSendAck(boolean ok, TlvSignal data) {
            if (data instanceof SendMessageReq) {
                SendMessageReq request = (SendMessageReq) data;
                // Without a header message id, messageCodec has no key to match the
                // acknowledgement against.
                if (request == null || request.getHeader() == null || request.getHeader().getMsgId() == null) {
                    return;
                }

                if (request.getMsgType().byteValue() != 0) {
                    messageCodec.dispatchResponse(request.getHeader().getMsgId().longValue(), ok);
                }
            }
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            // State 2 or 5 makes the UDP link close and reopen at once, but only while
            // initialized. Other states are ignored.
            int udpState = state.connectionState;
            if (udpState == 2 || udpState == 5) {
                if (initialized) {
                    MLog.i("Udp reconnect");
                    udpService.disConnect();
                    udpService.connect();
                }
            }
        }
    }

    /**
     * Moves per-user volume levels from the audio engine onto the main thread for the app
     * callback.
     */
    private VolumeCallback engineVolumeCallback = new VolumeCallback() {
        @Override
        public void onVolumeLevel(String userId, final int volume) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userVolumeCallback != null) {
                            userVolumeCallback.onVolumeLevel(userId, volume);
                        }
                    }
                });
            } else {
                MLog.i("mainHandler is null");
            }
        }
    };


    // TCP connection callbacks
    private class TcpCallBack implements IConnectCallBack {
        @Override
        public void onReceive(Object data) {
            handleSignal((TlvSignal) data);
        }

        @Override
        public void onSend(boolean ok, Object data) {
            onSendAck(ok, (TlvSignal) data);
        }

        /**
         * All handling runs on workHandler, in order with sendMessage work. Login responses, join
         * and leave notifications, logout acknowledgements and mic responses update local state
         * first. Logout acknowledgements and mic-down responses stop there; everything else,
         * including unknown codes, is converted and dispatched to the app.
         */
        public void handleSignal(final TlvSignal tlvSignal) {

            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tlvSignal == null) {
                            return;
                        }
                        int code = tlvSignal.getHeader().getMsgCode();
                        switch (code) {
                            case 2:
                                // Key 0x01 equals the Login message id that sendSignal used when
                                // adding the request, so the login timeout is cancelled.
                                requestManager.remove(0x01);
                                onLoginRoomResp((LoginRoomResp) tlvSignal);
                                break;
                            case 7:
                                LoginRoomNotify loginRoomNotify = (LoginRoomNotify) tlvSignal;
                                // A user who joined gets an audio buffer enabled under that user's
                                // id.
                                startPull(loginRoomNotify.getUserId());
                                break;
                            case 9:
                                LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) tlvSignal;
                                stopPull(logoutRoomNotify.getUserId());
                                // A user who left loses both the audio buffer and the mic entry.
                                micInfoStore.removeMicInfo(logoutRoomNotify.getUserId());
                                break;
                            case 4:
                                MLog.i("logout success");
                                return;
                            case 22:
                                OnMicResp onMicResp = (OnMicResp) tlvSignal;
                                // Key 0x05 equals the MicReq message id, which cancels the mic-up
                                // timeout.
                                requestManager.remove(0x05);
                                int micType = onMicResp.getMicType();
                                if (micType == 1) {
                                    // micUp is set before startPush because startPush refuses to
                                    // capture unless the flag is true.
                                    micUp = true;
                                    startPush();
                                } else {
                                    MLog.i("receive server OnMicResp  mic down");
                                    return;
                                }
                                break;
                        }
                        dispatchReceived(tlvSignal);
                    } catch (Exception e) {
                        MLog.e("voice service error", e);
                    }
                }

            });
        }

        public void onSendAck(boolean ok, TlvSignal data) {
            if (data == null || data.getHeader() == null || data.getHeader().getMsgId() == null) {
                return;
            }

            // Every TCP send acknowledgement that carries a message id is passed to messageCodec.
            messageCodec.dispatchResponse(data.getHeader().getMsgId().longValue(), ok);
        }

        @Override
        public void onConnectionStatus(ConnectionState state) {
            MLog.i(" Connection State : " + state.connectionState);
            int tcpState = state.connectionState;
            switch (tcpState) {
                // On state 0, a cached login is sent; with no login cached, status 3 is dispatched
                // instead.
                case 0:
                    if (cachedLogin != null) {
                        MLog.i("cacheLogin != null, login");
                        // 最开始进来没连接上 缓存了做登录操作
                        sendMessage(cachedLogin);
                    } else {
                        MLog.i("cacheLogin == null, callback connect server success");
                        MessageDispatch.getInstance()
                                .dispatchStatus(3, "connect server success");
                    }
                    break;
                // On states 2, 5 and 8 while initialized, both links are closed, pending requests
                // and loggedIn are cleared, and TCP is retried after 5 s. micUp and cachedLogin
                // survive, so the chain is: reconnect, state 0, cached login replayed, login
                // response, mic-up restored.
                case 2:
                case 5:
                case 8:
                    if (initialized) {
                        resetConnections();
                        // This delayed runnable is a new instance rather than reconnectTask, so
                        // cancelReconnect cannot remove it. reconnectTcp checks initialized when
                        // it runs.
                        workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnectTcp();
                            }
                        }, 5 * 1000);
                    } else {
                        MLog.i("no init,not reconnect");
                    }

                    break;

            }
        }
    }

    /**
     * Audio errors are reported with error code 10006, the same code startPush and stopPush use
     * when record permission is missing.
     */
    private AudioErrorCallback audioErrorCallback = new AudioErrorCallback() {
        @Override
        public void onError(int code, String msg) {
            MLog.e("audioErrorCallback : " + msg);
            MessageDispatch.getInstance().dispatchError(10006, msg);
        }
    };

    /**
     * Works like engineVolumeCallback, but carries a float volume to userVolumeSizeCallback.
     */
    private VolumeSizeCallback engineVolumeSizeCallback = new VolumeSizeCallback() {
        @Override
        public void onVolumeLevel(String userId, final float volume) {
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userVolumeSizeCallback != null) {
                            userVolumeSizeCallback.onVolumeLevel(userId, volume);
                        }
                    }
                });
            } else {
                MLog.i("mainHandler is null");
            }
        }
    };

    /**
     * Runs once, on the worker thread, from init; voiceParam must already be set. TLV type
     * metadata is registered before any connection decodes. CodecManager is configured and
     * initialized before the audio engine, and engine callbacks are set before engine init.
     */
    private void initComponents() {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        tcpService = new SessionConnection();
        tcpService.setTcpClient(new DefaultTcpClient());
        tcpService.setConnectCallBack(new TcpCallBack());
        tcpService.setHandler(workHandler);

        udpService = new ProtocolConnection();
        udpService.setClient(new DefaultUdpClient());
        udpService.setConnectCallBack(new UdpCallBack());

        requestManager = new DelayedMessageHandler();
        requestManager.setListener(timeoutListener);
        // Started before any message can be sent, so timeouts are tracked from the first login on.
        requestManager.start();

        messageCodec = new MessageConverter();
        messageCodec.init();

        audioParam = new AudioParam();
        audioParam.audioCodeFormat = voiceParam.getAudioFormat();
        audioParam.sampleSizeInHz = voiceParam.getSampleSize();
        audioParam.setStreamType(voiceParam.getStreamType());

        // 16 kHz AMR selects 320-frame buffers and two echo-cancellation loops; any other
        // combination selects 160 frames and one loop. FRAMES_PER_BUFFER is a static field, so
        // this choice applies to the AudioParam class as a whole.
        if (voiceParam.getSampleSize() == AudioParam.SAMPLE_SIZE_IN_HZ_16000 && voiceParam.getAudioFormat() == AudioParam.AUDIO_FORMAT_AMR) {
            AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_320;
            audioParam.aecLoopCount = 2;
        } else {
            audioParam.aecLoopCount = 1;
            AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        }

        MLog.i("cpu type : " + TelephonyUtil.getCpuType() + " , cpu Name : " + TelephonyUtil.getCpuName()
                + " ,  cpu Name 2 : " + TelephonyUtil.getCpuName2() + "_");

        // The instance value is copied from the static field only after the branch above has
        // chosen it.
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        audioParam.setJniPlayRecordFlag(true);

        if(!TextUtils.isEmpty(TelephonyUtil.getCpuName2())){
            if(TelephonyUtil.getCpuName2().equals("MT6753")){
                MLog.i("Rtv  jni record");
                audioParam.setJniPlayRecordFlag(true);
            }
        }

        // The codec settings mirror the audio parameters, so encoding, capture and playback use
        // the same rate, format, buffer size and loop count.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = voiceParam.getSampleSize();
        codecParam.audioCodeFormat = voiceParam.getAudioFormat();
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        codecParam.jniPlayRecordFlag = audioParam.getJniPlayRecordFlag();
        CodecManager.getInstance().setCodecParam(codecParam);


        // The native library name and JNI implementation must be set before CodecManager.init.
        CodecManager.getInstance().setJniSoName("smartvoice");
        CodecManager.getInstance().setCodecJni(new SmartCodecJni());

        CodecManager.getInstance().init();

        audioEngine = VoiceAudioManager.getInstance();
        audioEngine.setAudioParam(audioParam);
        audioEngine.setAudioDataCallback(audioDataCallback);
        audioEngine.setVolumeCallback(engineVolumeCallback);
        audioEngine.setVolumeSizeCallback(engineVolumeSizeCallback);
        audioEngine.init();

        // The recorder is only available from the engine after init, so the error callback is
        // attached last.
        audioEngine.getAudioRecord().setAudioErrorCallback(audioErrorCallback);

        netStatusReceiver = new NetworkStatusReceiver();
        netStatusListener = new NetStatusListener();
        netStatusReceiver.setNetStatusCallback(netStatusListener);
        netStatusReceiver.setEnable(true);
        // Network changes are handled by NetStatusListener from this point until release
        // unregisters it.
        netStatusReceiver.register(CommonLib.getInstance().getContext());

        micInfoStore = new MicInfoCache();
        // Periodic cleanup runs until release calls stopCleanup.
        micInfoStore.startCleanup();

        MLog.setLogTag( "RealTimeVoice");

        //sdk开关
        if (MLog.logSaveToFileFlag) {
            // Log storage is created only when logs are saved to file; release checks it for null
            // for that reason.
            logStorage = new LogStorage();
            MLog.i("debug version , open log save file ");
            logStorage.setContext(CommonLib.getInstance().getContext());
            logStorage.setLogFilePath("Log");
            logStorage.setLogTag("RealTimeVoice");
            logStorage.start();
        }
    }

    /**
     * Returns at once if already initialized. It sets initialized synchronously, picks the server
     * config by env (0 test, 1 release, any other value leaves the delegate unchanged), starts the
     * handler thread and posts initComponents. Calls such as startPush made before that task runs
     * see a null audioEngine and do nothing. sendMessage posts are queued behind the task, so they
     * run after it.
     */
    @Override
    public void init(Context context, String appId, VoiceParam voiceParam) {

        if (initialized) {
            MLog.i("VoiceServiceImpl  is not init");
            return;
        }
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(voiceParam));

        initialized = true;
        this.voiceParam = voiceParam;
        AppConfig2.getInstance().setAppId(appId);

        switch (voiceParam.getEnv()) {
            case 0:
                ServerConfigManager.getInstance().setDelegate(new TestServerConfig());
                break;
            case 1:
                ServerConfigManager.getInstance().setDelegate(new ReleaseServerConfig());
                break;
            default:
                break;
        }

        MLog.i("sdk build time : 20190518");
        ServiceLauncher.startPackage("com.auro.core.common.Init", context, appId);

        // The handler thread must exist before getBackLooper can supply a looper for workHandler.
        CommonLib.getInstance().initHandlerThread();
        workHandler = new Handler(CommonLib.getInstance().getBackLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("initAction");
                initComponents();
                MessageDispatch.getInstance().dispatchStatus(3, "init finish");
            }
        });

    }

    /**
     * Takes host and port from the server config chosen in init. The outcome arrives in
     * TcpCallBack.onConnectionStatus, where state 0 sends any cached login.
     */
    private void connectTcp() {
        ConnectionParam param = ConnectionParam.create()
                .setAddress(ServerConfigManager.getInstance().getHost(), ServerConfigManager.getInstance().getPort())
                .setType("TCP").build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(param));
        tcpService.setConfigParam(param);
        tcpService.connect();
    }

    /**
     * Does nothing unless initialized. It clears initialized and the app callbacks right away, so
     * reconnect paths and queued volume posts stop. Teardown is posted to the worker: cleanup,
     * network receiver, audio, connections, pending requests, codec and logging, then the session
     * flags.
     */
    @Override
    public void release() {

        MLog.i("voice service release");
        if (initialized) {
            initialized = false;
            userVolumeCallback = null;
            userVolumeSizeCallback = null;

            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("---------------------voice service release  start--------------------");
                    micInfoStore.stopCleanup();
                    cancelReconnect();
                    netStatusReceiver.unRegister();
                    micUp = false;
                    // The engine's volume callbacks are set to null after release, so the engine
                    // no longer reports levels to this instance.
                    audioEngine.release();
                    audioEngine.setVolumeCallback(null);
                    audioEngine.setVolumeSizeCallback(null);
                    // Closes both links, clears pending requests and resets loggedIn.
                    resetConnections();
                    requestManager.release();
                    messageCodec.clearPending();
                    CodecManager.getInstance().release();

                    if (logStorage != null){
                        logStorage.stop();
                    }

                    cachedLogin = null;
                    loggedIn = false;
                    micUp = false;
                    MLog.i("--------------------voice service release  finish----------------------");

                }
            });
            CommonLib.getInstance().releaseHandlerThread();
        }
    }

    /**
     * All sends are serialized on the worker. Signals whose header type is 5 go over UDP; when UDP
     * is down, the message is dispatched back with a false result. Everything else goes through
     * sendSignal, which chooses per message id.
     */
    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg message) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (message == null) {
                        return;
                    }
                    TlvSignal tlvData = messageCodec.toSignal(message);
                    if (tlvData != null && tlvData.getHeader().getMsgType().byteValue() == 5) {
                        if (udpService != null && udpService.isConnected()) {
                            MLog.d("udp sendMessage :  " + message.getClass().getSimpleName() + " : "
                                    + DataJsonTranslation.objectToJson(message));
                            udpService.sendSignal(tlvData);

                        } else {
                            MLog.i("udp Net is not connect,seng fail : " + DataJsonTranslation.objectToJson(message));
                            MessageDispatch.getInstance().dispatchMessage(false, message.getMessageId(), message);
                        }
                    } else {
                        // Message id 9 is answered locally and sent very often, so it is left out
                        // of the send log.
                        if (message != null && 9 != message.getMessageId()) {
                            MLog.d("tcp sendMessage :  " + message.getClass().getSimpleName() + " : "
                                    + DataJsonTranslation.objectToJson(message));
                        }


                        sendSignal(message, tlvData);

                    }
                } catch (Exception e) {
                    MLog.e("sendMessage error", e);
                }
            }

        });
    }

    /**
     * Handles login (1), mic request (5), logout (3) and the local mic query (9) specially. Any
     * other id goes straight to TCP.
     */
    private void sendSignal(BaseMessage message, TlvSignal tlvData) {
        int messageId = message.getMessageId();
        switch (messageId) {
            case 1:
                MLog.i("login");
                // Cached before validation so that a valid login can be replayed once TCP
                // connects. An empty room or user id clears the cache again and reports result
                // 10000.
                cachedLogin = (Login) message;
                if (TextUtils.isEmpty(cachedLogin.getRoomId())
                        || TextUtils.isEmpty(cachedLogin.getUserId())) {
                    MLog.i("useId and roomId can not be null");
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(cachedLogin.getMessageSerialNum());
                    loginRes.setResult(10000);
                    loginRes.setMsg("useId and roomId can not be null");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    cachedLogin = null;
                } else {
                    // When TCP is down, the login is only cached and a connection is started;
                    // state 0 later sends it through sendMessage. Only a login actually sent is
                    // tracked for timeout.
                    if (tcpService.isConnected()) {
                        tcpService.sendSignal(tlvData);
                        requestManager.add(message.getMessageId(), message);
                    } else {
                        MLog.i("login , not connect ,connect first");
                        connectTcp();
                    }
                }
                break;
            case 5:
                MicReq micReq = (MicReq) message;
                if (loggedIn) {
                    byte micType = micReq.getMicType();
                    // For mic-up (any non-zero type), the request is tracked for timeout, and
                    // micUp and capture wait for the server's mic response. Mic-down takes effect
                    // locally at once, with an immediate success result of 0. The request is still
                    // sent to the server in both cases.
                    if (micType != 0) {
                        requestManager.add(message.getMessageId(), message);
                    } else {
                        MLog.i("mic down");
                        micUp = false;
                        stopPush();
                        micInfoStore.removeMicInfo(micReq.getUserId());

                        MicReqRes micReqRes = new MicReqRes();
                        micReqRes.setMicType((byte) 0);
                        micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                        micReqRes.setResult(0);
                        micReqRes.setMsg("mic down success");
                        MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                    }
                    tcpService.sendSignal(tlvData);
                } else {
                    // Without a login, nothing is sent and the caller receives result 10004.
                    MLog.i("have not login,please login first");
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setMicType(micReq.getMicType());
                    micReqRes.setMessageSerialNum(micReq.getMessageSerialNum());
                    micReqRes.setResult(10004);
                    micReqRes.setMsg("have not login,please login first");
                    MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                }
                break;
            case 3:
                Logout logout = (Logout) message;
                MLog.i("logout  disconnect net");

                // Logout clears local state and sends the request if TCP is connected. It then
                // drops pending requests, stops playback and capture, closes the links and reports
                // success without waiting for the server; the server's acknowledgement is only
                // logged.
                micUp = false;
                cachedLogin = null;
                if (tcpService.isConnected()) {
                    tcpService.sendSignal(tlvData);
                }
                requestManager.clear();
                stopPull();
                stopPush();
                resetConnections();

                LogoutRes logoutRes = new LogoutRes();
                logoutRes.setResult(0);
                logoutRes.setMessageSerialNum(logout.getMessageSerialNum());
                logoutRes.setMsg("logout success");
                MessageDispatch.getInstance().dispatchMessage(logoutRes.getMessageId(), logoutRes);

                break;
            case 9:
                // The mic query is answered from micInfoStore under message id 16, and nothing
                // goes to the server.
                MessageDispatch.getInstance().dispatchMessage(16, micInfoStore.buildQueryRes());
                break;
            default:
                tcpService.sendSignal(tlvData);
                break;
        }
    }

    /**
     * Requires the audio engine, record permission and micUp. The recorder start is posted to the
     * worker, and captured frames then reach audioDataCallback. Missing permission dispatches
     * error 10006.
     */
    @Override
    public void startPush() {

        if (audioEngine != null) {
            audioEngine.setUserId(AppConfig2.getInstance().getUserId());

            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                if (micUp) {
                    MLog.i("startPush");
                    workHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioEngine.getAudioRecord().start();

                        }
                    });
                } else {
                    MLog.i("not mic up,cannot start push");
                }

            } else {
                MLog.i("had not recrord aduio permission,please request first");

                MessageDispatch.getInstance().dispatchError(10006, "had not recrord audio permission,please request first");

            }

        }
    }


    //=============================Public Method==============

    @Override
    public void stopPush() {

        // Stopping also requires record permission; without it the recorder is left running and
        // error 10006 is dispatched.
        if (audioEngine != null) {
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                MLog.i("stopPush");

                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        audioEngine.getAudioRecord().stop();

                    }
                });
            } else {
                MLog.i("had not recrord aduio permission,please request first");

                MessageDispatch.getInstance().dispatchError(10006, "had not recrord audio permission,please request first");
            }


        }
    }

    @Override
    public void startPull() {
        // Playback starts only after a successful login. Otherwise the call just logs.
        if (audioEngine != null && loggedIn) {
            MLog.i("startPull");
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    audioEngine.startPlay();

                }
            });
        } else {
            MLog.i("no login, not start pull");
        }

    }

    @Override
    public void stopPull() {
        // Unlike startPull, this has no login check.
        if (audioEngine != null) {
            MLog.i("stopPull");
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    audioEngine.stopPlay();
                }
            });
        }
    }

    @Override
    public void startPull(String targetId) {
        // Enables the engine buffer for one user, on the caller's thread. handleSignal also calls
        // this when a join notify arrives.
        if (audioEngine != null) {
            MLog.i("start pull : " + targetId);
            audioEngine.enableBuffer(targetId);
        }
    }

    @Override
    public void stopPull(String targetId) {
        if (audioEngine != null) {
            MLog.i("stop pull : " + targetId);
            audioEngine.disableBuffer(targetId);
        }
    }

    @Override
    public void adjustUserVolume(String userId, float volume) {
        // Ignored before init or after release.
        if (initialized && audioEngine != null) {
            audioEngine.setUserVolume(userId, volume);
        }
    }

    @Override
    public void setVolumeCallback(VolumeCallback callback) {
        userVolumeCallback = callback;
    }

    @Override
    public void setVolumeSizeCallback(VolumeSizeCallback callback) {
        userVolumeSizeCallback = callback;
    }

    //=============================event handler===============

    private void onLoginRoomResp(LoginRoomResp response) {
        // With result 0, the client marks itself logged in, starts playback, starts the TCP
        // heartbeat and opens UDP to the host, port and session id in the response. Any other
        // result only clears loggedIn; handleSignal still dispatches the response to the app.
        if (response.getResult().intValue() == 0) {
            loggedIn = true;
            MLog.i("login success ,start play");
            audioEngine.startPlay();
            // Clearing buffers right after starting playback drops audio queued before this
            // session.
            audioEngine.clearBuffers();
            tcpService.startHeartbeat();
            ConnectionParam param = ConnectionParam.create()
                    .setAddress(response.getUdpHost(), response.getUdpPort())
                    .setType("UDP")
                    .setSessionId(response.getSessionId())
                    .build();
            MLog.d("Udp Param : " + DataJsonTranslation.objectToJson(param));
            udpService.setConfigParam(param);
            // UDP is opened only here, so no audio is sent or received before a successful login.
            udpService.connect();


            // micUp survives a reconnect. Because loggedIn is already true, the restored mic-up
            // request passes the check in sendSignal.
            if (micUp) {
                MLog.i("forward is mic up status, recover mic up");
                sendMicRequest((byte) 1);
            }

        } else {
            loggedIn = false;
            MLog.i("login fail : " + response.getMsg());
        }

    }

    /**
     * Fills the request from AppConfig2, using the token as the room id, the same value audio
     * frames carry, and sends it through the normal queued path.
     */
    private void sendMicRequest(byte micType) {
        MicReq micReq = new MicReq();
        micReq.setMicType(micType);
        micReq.setAppId(AppConfig2.getInstance().getAppId());
        micReq.setRoomId(AppConfig2.getInstance().getToken());
        micReq.setUserId(AppConfig2.getInstance().getUserId());
        sendMessage(micReq);
    }

    //===============Other Method===========================
    private void reconnectTcp() {
        // Stops after release. With network, it reconnects using the address set by the last
        // connectTcp; without network, it retries every 10 s until the network returns or release
        // cancels the retry.
        if (!initialized) {
            MLog.i("no init,not reconnect");
            return;
        }

        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
            MLog.i("tcp reconnect");
            tcpService.connect();
        } else {
            MLog.i("net is not connected ,not reconnect");
            scheduleReconnect();
        }

    }

    private void scheduleReconnect() {
        MLog.i("delayConnect");
        // Posts the shared reconnectTask so that cancelReconnect can remove it.
        workHandler.postDelayed(reconnectTask, 10000L);
    }

    private void cancelReconnect() {
        MLog.i("cancerDelayConnect");
        // Removes only queued reconnectTask posts; the 5 s retry in TcpCallBack is a different
        // runnable.
        workHandler.removeCallbacks(reconnectTask);
    }

    private void dispatchReceived(TlvSignal tlvData) {
        // Before init finishes messageCodec is null, and signals that do not convert to a message
        // are dropped.
        if (messageCodec != null) {
            BaseMessage message = messageCodec.toMessage(tlvData);
            if (message != null) {
                MLog.d("receive message :  " + message.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(message));
                MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
            }
        }
    }

    private void recordMicUser(SendMessageReq sendMessageReq) {
        // An entry with status 1 is added only when the user is absent. Existing entries are left
        // unchanged, so each repeated frame costs one lookup.
        if (micInfoStore.getMicInfo(sendMessageReq.getUserId()) == null) {
            MicInfo micInfo = new MicInfo();
            micInfo.setMicStatus(1);
            micInfo.setRoomId(sendMessageReq.getRoomId());
            micInfo.setUserId(sendMessageReq.getUserId());
            micInfoStore.putMicInfo(micInfo);
        }
    }

    /**
     * Clearing pending requests first keeps timeouts from firing for abandoned requests. Only
     * loggedIn is reset; micUp and cachedLogin are kept so that a reconnect can log in again and
     * restore the mic.
     */
    private void resetConnections() {

        requestManager.clear();

        loggedIn = false;

        if (tcpService.isConnected()) {
            tcpService.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }

        if (udpService.isConnected()) {
            udpService.disConnect();
        } else {
            MLog.i("udpNetService is not connected");
        }
    }


    /**
     * Reacts to network changes on the worker thread, in order with all other session work.
     */
    private class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {

        @Override
        public void onStatus(final int status) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("cur net status : " + status);

                    switch (status) {

                        case NetworkUtil.NETWORK_NONE:
                            // Losing the network closes both links. Recovery then waits for a
                            // Wi-Fi or mobile status.
                            resetConnections();
                            break;
                        case NetworkUtil.NETWORK_WIFI:
                        case NetworkUtil.NETWORK_MOBILE:
                            // A returning network reconnects only when a login is cached. A
                            // successful connect then replays that login through state 0.
                            if (!tcpService.isConnected() && cachedLogin != null) {
                                connectTcp();
                            } else {
                                MLog.i("tcpNetService.isConnected()");
                            }
                            break;
                    }

                }
            });


        }
    }
}
