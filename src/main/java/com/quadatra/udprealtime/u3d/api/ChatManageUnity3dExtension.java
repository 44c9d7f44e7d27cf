/*
 * Exposes a voice and chat SDK to Unity through one shared instance. Unity calls the public
 * methods, which build SDK messages or voice-service calls from the appId, env, roomId and userId
 * kept in a single Info object. Results come back asynchronously, either through per-call record
 * and play callbacks or through the MessageCallback and VolumeCallback methods this object
 * registers with QuadaTraLib. Each result is formatted as a JSON string and pushed to a Unity
 * object by UnitySendMessage. The code relies on the order ChatSDKInit, then ChatSDKLogin, then
 * mic, message and pull calls that reuse the stored ids, then logout and Release.
 */
package com.quadatra.udprealtime.u3d.api;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.quadatra.udprealtime.u3d.api.mode.Info;
import com.quadatra.udprealtime.u3d.api.mode.MicQueryListResp;
import com.quadatra.udprealtime.u3d.api.mode.UnityMessageNotity;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicQueryList;
import com.quadatra.voice.lib.model.msg.MicQueryListRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.norletix.audio.interfaces.VolumeCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Bridges QuadaTraLib to Unity. Every SDK result is turned into a JSON string and delivered with
 * UnitySendMessage to the Unity method named by one of the constants below.
 */
public class ChatManageUnity3dExtension implements MessageCallback, VolumeCallback {

    /**
     * Holds the single instance created by Instance(); the same object is registered as the SDK's
     * message and volume callback, so Unity and the SDK share its state.
     */
    private static ChatManageUnity3dExtension chatManageUnity3dExtension;

    /**
     * Each RESP_METHOD constant is the name of a Unity script method that UnitySendMessage invokes
     * on the target object; renaming one requires renaming the matching C# method.
     */
    private final String RESP_METHOD_METHOD_onSDKInitDidFinish = "onSDKInitDidFinish"; //参数： String

    private final String RESP_METHOD_METHOD_onLoginResp = "onLoginResp"; //参数：String

    private final String RESP_METHOD_METHOD_onLogoutResp = "onLogoutResp"; //参数：String

    private final String RESP_METHOD_METHOD_onChatMicResp = "onChatMicResp"; //参数：String

    private final String RESP_METHOD_METHOD_onSendRealTimeVoiceMessageError = "onSendRealTimeVoiceMessageError"; //参数：String

    private final String RESP_METHOD_METHOD_onSendTextMessageResp = "onSendTextMessageResp"; //参数：String

    private final String RESP_METHOD_METHOD_onTextMessageNotify = "onTextMessageNotify"; //参数：String

    private final String RESP_METHOD_METHOD_onUploadVoiceResp = "onUploadVoiceResp"; //参数：String

    private final String RESP_METHOD_METHOD_onRecognizeResp = "onRecognizeResp"; //参数：String

    private final String RESP_METHOD_METHOD_onRecordCompleteNotify = "onRecordCompleteNotify"; //参数：String

    private final String RESP_METHOD_METHOD_onPlayAudioCompleteNotify = "onPlayAudioCompleteNotify"; //参数：String

    private final String RESP_METHOD_METHOD_onReconnectSuccess = "onReconnectSuccess";

    private final String RESP_METHOD_METHOD_onLoginNotify = "onLoginNotify"; //参数：String

    private final String RESP_METHOD_METHOD_onLogoutNotify = "onLogoutNotify"; //参数：String

    private final String RESP_METHOD_METHOD_PlayMeteringPeakPower = "AudioToolsPlayMeteringPeakPowerNotify";

    private final String RESP_METHOD_METHOD_RecorderMeteringPeakPower = "AudioToolsRecorderMeteringPeakPowerNotify";

    private final String RESP_METHOD_METHOD_onMicQueryListResp = "onMicQueryListResp"; //参数：String

    /**
     * ChatSDKInit resets this to the same value on every call.
     */
    private String TAG = "Unity_android";

    /**
     * Target Unity GameObject for every callback; it is set by SetGameObjectName or the
     * four-argument ChatSDKInit, and sendUnityCallback fills in a default when it is still null.
     */
    private String gameObjectName;

    /**
     * Session identity shared by every outgoing message: appId and env are set at init, roomId and
     * userId at login, and logout, micAtion, sendMessage and onVolumeLevel read them back.
     */
    private Info info = new Info();

    /**
     * Built in ChatSDKInit and passed to the SDK's init; it holds the audio stream type and the
     * env value.
     */
    private VoiceParam voiceParam;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily created on first call, so the one instance registered with QuadaTraLib is always
     * the one Unity talks to.
     */
    public static ChatManageUnity3dExtension Instance() {//单例模式
        // The check and the assignment are not synchronized, so the first call is expected to come
        // from a single thread.
        if (chatManageUnity3dExtension == null) {
            chatManageUnity3dExtension = new ChatManageUnity3dExtension();
        }
        return chatManageUnity3dExtension;
    }

    /**
     * Common exit for every result: all JSON strings built in this class reach Unity only through
     * this method.
     */
    private void sendUnityCallback(String respMethod, String jsonParams) {

        try {
            // A null name falls back to a fixed default object, so callbacks still have a target
            // when Unity never set one.
            if (gameObjectName == null) {
                gameObjectName = "YvSingleton of QuadaTraVideoTroops.VideoTroopsAPI";
            }
            // Null params become an empty string, so the Unity method always receives a non-null
            // argument.
            if (jsonParams == null) {
                jsonParams = "";
            }
            // Any exception here, for example when no Unity player is available, is caught, and
            // only the target, the method and the payload are logged; the result is then lost.
            UnityPlayer.UnitySendMessage(gameObjectName, respMethod, jsonParams);
        } catch (Exception e) {
            Log.d(TAG, "msg:gameObjectName=" + gameObjectName + ",respMethod=" + respMethod + ",jsonParams=" + jsonParams);
        }
    }


    /**
     * Returns true only when RECORD_AUDIO is already granted or the OS is older than Android 6.0,
     * which grants permissions at install time; a false result means either that a request dialog
     * was just shown, with the answer delivered later to the activity, or that an exception
     * occurred.
     */
    public boolean MyRequetPermission() {/*申请权限*/
        try {
            // Runtime permission checks exist only from API 23 (M), so older versions skip
            // straight to true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 identifies this request in the activity's permission result
                    // callback.
                    UnityPlayer.currentActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);//1代表录音权限
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "RequetPermission error!");
            return false;
        }
    }

    /**
     * Changes the target of all later callbacks; a call made before init lets the init status
     * reach the right object.
     */
    public void SetGameObjectName(String gameObjectName) {

        Log.i(TAG, "SetGameObjectName =" + gameObjectName);
        this.gameObjectName = gameObjectName;
    }


    /**
     * Initializes the SDK without setting the target object, so callbacks go to whatever name is
     * already set, or to the default.
     */
    public void ChatSDKInit(int env, String appId,int streamMode) {

        TAG = "Unity_android";
        // Swaps the two env codes Unity sends: 0 becomes 1 and 1 becomes 0, while any other value
        // passes through unchanged; for example env 0 from Unity is stored and sent to the SDK as
        // 1.
        if (env == 0) {
            env = 1;
        } else if (env == 1) {
            env = 0;
        }
        info.setAppId(appId);
        info.setEnv(env);

        // streamMode 0 plays through the voice-call stream, and every other value plays through
        // the music stream.
        VoiceParam.Builder builder = VoiceParam.create();

        if (streamMode == 0){
            builder.setStreamType(AudioManager.STREAM_VOICE_CALL);
        }else {
            builder.setStreamType(AudioManager.STREAM_MUSIC);
        }


        voiceParam = builder
                .setEnv(info.getEnv())
                .builder();


        // Registering before init means this object is already listening when init starts
        // reporting status, which onStatus turns into onSDKInitDidFinish.
        QuadaTraLib.getInstance().addMessageCallback(this);
        QuadaTraLib.getInstance().init(UnityPlayer.currentActivity.getApplicationContext(), appId, voiceParam);
    }

    /**
     * Same as the three-argument overload, but it first stores the Unity target object, so the
     * init result is delivered to it.
     */
    public void ChatSDKInit(int env, String appId,int streamMode, String gameObjectName) {

        TAG = "Unity_android";

        // Set before any SDK call, so even the earliest callback targets this object.
        this.gameObjectName = gameObjectName;
        if (env == 0) {
            env = 1;
        } else if (env == 1) {
            env = 0;
        }

        Log.i(TAG, "ChatSDKInit: env=" + env + ",appId=" + appId+ ", mPlayModeV=" + streamMode  + ", gameObjectName=" + gameObjectName);
        info.setAppId(appId);
        info.setEnv(env);

        VoiceParam.Builder builder = VoiceParam.create();
        if (streamMode == 0){
            builder.setStreamType(AudioManager.STREAM_VOICE_CALL);
        }else {
            builder.setStreamType(AudioManager.STREAM_MUSIC);
        }


        voiceParam = builder
                .setEnv(info.getEnv())
                .builder();

        QuadaTraLib.getInstance().addMessageCallback(this);
        QuadaTraLib.getInstance().init(UnityPlayer.currentActivity.getApplicationContext(), appId, voiceParam);
    }



    /**
     * 登录
     */
    public void ChatSDKLogin(String userId, String roomId) {

        // The ids are saved in info before sending, because logout, mic requests, messages and the
        // volume filter all read them from there.
        info.setRoomId(roomId);
        info.setUserId(userId);
        Login login = new Login();
        login.setAppId(info.getAppId());
        login.setRoomId(roomId);
        login.setUserId(userId);
        QuadaTraLib.getInstance().sendMessage(login);
        // Volume reports are hooked up only at login, after the login request is sent, and Release
        // clears them again.
        QuadaTraLib.getInstance().setVolumeCallback(this);


    }

    /**
     * Uses the ids stored by the last ChatSDKLogin; without a prior login they are whatever info
     * holds, possibly null.
     */
    public void logout() {
        Logout logout = new Logout();
        logout.setAppId(info.getAppId());
        logout.setRoomId(info.getRoomId());
        logout.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(logout);


    }

    /**
     * Unhooks both callbacks before releasing the SDK, so no late SDK event reaches Unity
     * afterwards; a new ChatSDKInit registers them again.
     */
    public void Release() {

        Log.i(TAG, "Release");
        // null removes the volume listener that ChatSDKLogin installed.
        QuadaTraLib.getInstance().setVolumeCallback(null);
        QuadaTraLib.getInstance().removeMessageCallback(this);
        QuadaTraLib.getInstance().release();
    }


    /**
     * 开始录音
     */
    public void startRecord(int recordMode, boolean genderRecognitionFlag, String ext1) {

        // Unity 录音模式映射为 SDK 模式：其它值 -> 1，1 -> 2，2 -> 3
        int mode = 1;
        if (recordMode == 1) {
            mode = 2;
        } else if (recordMode == 2) {
            mode = 3;
        }

        // The file id is the current time in milliseconds as a decimal string, so two recordings
        // started in the same millisecond share an id.
        RecordParam recordParam = RecordParam
                .create()
                .setMode(mode)
                .setFileId(String.valueOf(System.currentTimeMillis()))
                .setGenderRecognitionFlag(genderRecognitionFlag)
                .setExt1(ext1)
                .builder();

        // One recording produces several Unity callbacks: onRecordCompleteNotify,
        // onUploadVoiceResp and onRecognizeResp on success, only onRecordCompleteNotify on error,
        // and meter updates while recording.
        QuadaTraLib.getInstance().getVoiceFileService().startVoiceRecord(recordParam, new RecordCallback() {
            @Override
            public void onStart(RecordParam recordParam) {

            }

            @Override
            public void onFinish(VoiceFileInfo voiceFileInfo) {

                // Null strings from the SDK become empty before escaping; the duration is cast to
                // int, which drops any fractional part, so 3.9 becomes 3.
                String recordCompleteNotify = "{\"result\":0,\"msg\":\" \",\"filePath\":\"" + escapeJson(getCvString(voiceFileInfo.getFilePath())) + "\",\"voiceDuration\":" + (int) voiceFileInfo.getDuration() + ",\"ext1\":\"" + escapeJson(getCvString(voiceFileInfo.getExt1())) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onRecordCompleteNotify,recordCompleteNotify);

                // The upload result is sent from the same onFinish, right after the record notice,
                // with the URL from the finished file info; gender is written as an unquoted
                // number.
                String uploadVoiceResp = "{\"result\":0,\"msg\":\" \",\"voiceUrl\":\"" + escapeJson(getCvString(voiceFileInfo.getUrl())) + "\",\"ext1\":\"" + escapeJson(getCvString(voiceFileInfo.getExt1())) + "\",\"gender\":" + voiceFileInfo.getGender() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onUploadVoiceResp,uploadVoiceResp);


                // The recognition result repeats the URL, ext1 and gender and adds the recognized
                // text, so Unity can handle it without the two earlier messages.
                String onRecognizeResp = "{\"result\":0,\"msg\":\" \",\"text\":\"" + escapeJson(getCvString(voiceFileInfo.getText())) + "\",\"voiceUrl\":\"" + escapeJson(getCvString(voiceFileInfo.getUrl())) + "\",\"ext1\":\"" + escapeJson(getCvString(voiceFileInfo.getExt1())) + "\",\"gender\":" + voiceFileInfo.getGender() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onRecognizeResp,onRecognizeResp);

            }

            @Override
            public void onError(int errorCode, String errorMsg, RecordParam recordParam) {

                // On failure the SDK's error code becomes "result", and the path and ext1 come
                // from the request parameters, since no file info exists.
                String recordCompleteNotify = "{\"result\":" + errorCode + ",\"msg\":\"" + escapeJson(errorMsg) + "\",\"filePath\":\"" + escapeJson(getCvString(
                        recordParam.getFilePath())) + "\",\"ext1\":\"" + escapeJson(getCvString(recordParam.getExt1())) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onRecordCompleteNotify,recordCompleteNotify);
            }

            @Override
            public void onVolume(int level, float avgPower) {

                // Both JSON fields carry avgPower, and the level argument is not forwarded.
                String audioToolsRecorderMeteringPeakPowerNotify = "{\"peakPower\":" + avgPower + ",\"avgPower\":" + avgPower + "}";
                sendUnityCallback(RESP_METHOD_METHOD_RecorderMeteringPeakPower,audioToolsRecorderMeteringPeakPowerNotify);

            }
        });

    }


    /**
     * 结束录音
     */
    public void stopRecord() {

        // Ends the recording started by startRecord; its outcome comes back through that call's
        // RecordCallback.
        QuadaTraLib.getInstance().getVoiceFileService().stopVoiceRecord();
    }


    /**
     * Both queries are passed straight through to the SDK's voice file service and are answered
     * synchronously.
     */
    public boolean isPlaying() {
       return QuadaTraLib.getInstance().getVoiceFileService().isPlaying();
    }

    public boolean isRecording() {
        return QuadaTraLib.getInstance().getVoiceFileService().isRecording();
    }


    /**
     * Playback of a local file; finish and error both go to onPlayAudioCompleteNotify, and Unity
     * tells them apart by the result field, 0 or the error code.
     */
    public void startPlayVoice(String filePath) {

        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoice(filePath, new PlayCallback() {
            @Override
            public void onStart() {
                //开始播放语音
            }

            @Override
            public void onFinish() {
                //播放结束
                String playAudioCompleteNotify = "{\"result\":0,\"msg\":\" \",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                // playSequenceId is the current time cast to int, which keeps only the low 32 bits
                // of the millisecond count, so the number can be negative and does not match any
                // id given when playback started.
                sendUnityCallback(RESP_METHOD_METHOD_onPlayAudioCompleteNotify,playAudioCompleteNotify);

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                //播放异常
                String playAudioCompleteNotify = "{\"result\":" + errorCode + ",\"msg\":\"" + escapeJson(errorMsg) + "\",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onPlayAudioCompleteNotify,playAudioCompleteNotify);

            }

            @Override
            public void onVolume(int level, float avgPower) {
                //当前声音大小
                String audioToolsPlayMeteringPeakPowerNotify = "{\"peakPower\":" + avgPower + ",\"avgPower\":" + avgPower + "}";
                sendUnityCallback(RESP_METHOD_METHOD_PlayMeteringPeakPower,audioToolsPlayMeteringPeakPowerNotify);

            }
        });

    }

    /**
     * Package-private, unlike startPlayVoice; it plays a remote URL, passes null as the second
     * argument to the SDK, and reports to the same Unity methods and in the same JSON shape as
     * local playback.
     */
    void startPlayVoiceByUrl(String fileUrl) {

        // The callbacks duplicate those of startPlayVoice, so Unity cannot tell from the payload
        // whether a file or a URL was played.
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoiceByUrl(fileUrl, null, new PlayCallback() {
            @Override
            public void onStart() {
                //开始播放语音
            }

            @Override
            public void onFinish() {
                //播放结束
                String playAudioCompleteNotify = "{\"result\":0,\"msg\":\" \",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onPlayAudioCompleteNotify,playAudioCompleteNotify);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                //播放异常
                String playAudioCompleteNotify = "{\"result\":" + errorCode + ",\"msg\":\"" + escapeJson(errorMsg) + "\",\"playSequenceId\":" + (int) System.currentTimeMillis() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onPlayAudioCompleteNotify,playAudioCompleteNotify);

            }

            @Override
            public void onVolume(int level, float avgPower) {
                //当前声音大小
                String audioToolsPlayMeteringPeakPowerNotify = "{\"peakPower\":" + avgPower + ",\"avgPower\":" + avgPower + "}";
                sendUnityCallback(RESP_METHOD_METHOD_PlayMeteringPeakPower,audioToolsPlayMeteringPeakPowerNotify);

            }
        });
    }

    public void stopPlayVoice() {
        QuadaTraLib.getInstance().getVoiceFileService().stopPlayVoice();

    }

    /**
     * msgType picks which content is sent: 1 is text only, 2 is voice URL only, and 3 is both; the
     * unused field is sent as an empty string. The delivery result comes back later through
     * onSend, not from this method.
     */
    public void sendMessage(String textMsg, String voiceUrl, int msgType, String ext2) {

        MultiMessage multiMessage = new MultiMessage();
        multiMessage.setRoomId(info.getRoomId());
        multiMessage.setUserId(info.getUserId());
        multiMessage.setAppId(info.getAppId());
        multiMessage.setExt2(getCvString(ext2));
        // Any msgType other than 1, 2 or 3 falls through the switch, so the message is built but
        // never sent and no callback follows.
        switch (msgType) {
            case 1: {
                multiMessage.setMsgType((byte) 1);
                multiMessage.setTextMsg(getCvString(textMsg));
                multiMessage.setVoiceUrl("");
                QuadaTraLib.getInstance().sendMessage(multiMessage);
            }
            break;
            case 2: {
                multiMessage.setMsgType((byte) 2);
                multiMessage.setTextMsg("");
                multiMessage.setVoiceUrl(getCvString(voiceUrl));
                QuadaTraLib.getInstance().sendMessage(multiMessage);
            }
            break;
            case 3: {
                multiMessage.setMsgType((byte) 3);
                multiMessage.setTextMsg(getCvString(textMsg));
                multiMessage.setVoiceUrl(getCvString(voiceUrl));
                QuadaTraLib.getInstance().sendMessage(multiMessage);
            }
            break;
        }
    }


    /**
     * 麦克风管理
     *
     * @param onoff true: on
     *              false: off
     */
    public void ChatMic(boolean onoff) {


        // Exactly one of the two checks is true, so true sends mic type 1 and false sends mic type
        // 0.
        if (onoff) micAtion((byte) 1);
        if (!onoff) micAtion((byte) 0);

    }

    /**
     * The reply arrives in onMessage as type 6 and is forwarded as onChatMicResp with the mic type
     * echoed in "onoff".
     */
    private void micAtion(byte onoff) {
        MicReq mic = new MicReq();
        mic.setMicType(onoff);
        mic.setAppId(info.getAppId());
        mic.setRoomId(info.getRoomId());
        mic.setUserId(info.getUserId());
        QuadaTraLib.getInstance().sendMessage(mic);
    }


    /**
     * The flag is inverted relative to the SDK calls: true stops pulling the remote audio, which
     * pauses it, and false starts pulling again.
     */
    public void setPausePlayRealAudio(boolean open) {
        if (open) {
            QuadaTraLib.getInstance().stopPull();
        }

        if (!open) {
            QuadaTraLib.getInstance().startPull();
        }
    }

    /**
     * 播放当前发言用户
     *
     * @param userId
     */
    public void startPull(String userId) {

        QuadaTraLib.getInstance().startPull(userId);

    }

    /**
     * 收回当前发言用户
     *
     * @param userId
     */
    public void stopPull(String userId) {
        QuadaTraLib.getInstance().stopPull(userId);
    }

    /**
     * The request carries no ids; the reply arrives in onMessage as type 16.
     */
    public void micQueryList() {
        MicQueryList micQueryList = new MicQueryList();
        QuadaTraLib.getInstance().sendMessage(micQueryList);
    }


    @Override
    public void onMessage(int messageType, Object object) {

        // Type codes are SDK message ids: 2 login reply, 20 login notice, 4 logout reply, 21
        // logout notice, 6 mic reply, 18 multimodal message and 16 mic list. Other codes are
        // ignored, and each case casts object to the class that code implies.
        switch (messageType) {
            case 2: // 登录响应

                LoginRes loginRes = (LoginRes) object;
                String onLoginRes = "{\"result\":" + loginRes.getResult() + ",\"msg\":\"" + escapeJson(loginRes.getMsg()) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onLoginResp,onLoginRes);
                break;

            case 20: // 登录通知

                LoginNotify loginNotify = (LoginNotify) object;
                String onLoginNotify = "{\"appId\":\"" + escapeJson(loginNotify.getAppId()) + "\",\"roomId\":\"" + escapeJson(loginNotify.getRoomId()) + "\",\"userId\":\"" + escapeJson(loginNotify.getUserId()) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onLoginNotify, onLoginNotify);

                break;

            case 4: // 登出响应

                LogoutRes logoutRes = (LogoutRes) object;
                String onLogoutRes = "{\"result\":" + logoutRes.getResult() + ",\"msg\":\"" + escapeJson(logoutRes.getMsg()) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onLogoutResp, onLogoutRes);

                break;

            case 21: // 登出通知

                LogoutNotify logoutNotify = (LogoutNotify) object;
                String onLogoutNotify = "{\"appId\":\"" + escapeJson(logoutNotify.getAppId()) + "\",\"roomId\":\"" + escapeJson(logoutNotify.getRoomId()) + "\",\"userId\":\"" + escapeJson(logoutNotify.getUserId()) + "\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onLogoutNotify,onLogoutNotify);
                break;

            case 6: // 开关麦响应

                MicReqRes micReqRes = (MicReqRes) object;

                String onChatMicResp = "{\"result\":" + micReqRes.getResult() + ",\"msg\":\"" + escapeJson(micReqRes.getMsg()) + "\",\"onoff\":" + micReqRes.getMicType() + "}";
                sendUnityCallback(RESP_METHOD_METHOD_onChatMicResp, onChatMicResp);
                break;

            case 18: // 多模消息

                // An incoming message is copied field by field into the Unity notify model, with
                // nulls turned into empty strings, and is then serialized rather than built by
                // hand.
                MultiMessage multiMessage = (MultiMessage) object;
                UnityMessageNotity unityMessageNotity = new UnityMessageNotity();
                unityMessageNotity.setAppId(getCvString(multiMessage.getAppId()));
                unityMessageNotity.setRoomId(getCvString(multiMessage.getRoomId()));
                unityMessageNotity.setUserId(getCvString(multiMessage.getUserId()));
                // msgType is read as a Byte object and unboxed here, so a message without a type
                // would throw a NullPointerException on this line.
                unityMessageNotity.setMsgType(multiMessage.getMsgType().byteValue());
                // msgBody and ext1 are always empty for chat messages, while onVolumeLevel reuses
                // the same model and Unity method with msgType 0.
                unityMessageNotity.setMsgBody("");
                unityMessageNotity.setTextMsg(getCvString(multiMessage.getTextMsg()));
                unityMessageNotity.setVoiceUrl(getCvString(multiMessage.getVoiceUrl()));
                unityMessageNotity.setExt1("");
                unityMessageNotity.setExt2(getCvString(multiMessage.getExt2()));

                String notity = DataJsonTranslation.objectToJson(unityMessageNotity);

                sendUnityCallback(RESP_METHOD_METHOD_onTextMessageNotify, notity);
                break;

            case 16: // 麦序列表响应

                MicQueryListRes micQueryListRes = (MicQueryListRes) object;

                // The SDK's MicInfo list is wrapped unchanged in the Unity response model and
                // serialized as a whole.
                List<MicInfo> micInfoList = micQueryListRes.getMicInfoList();
                MicQueryListResp micQueryListResp = new MicQueryListResp();
                micQueryListResp.setUserMicInfos(micInfoList);
                String toJson = DataJsonTranslation.objectToJson(micQueryListResp);

                sendUnityCallback(RESP_METHOD_METHOD_onMicQueryListResp, toJson);
                break;
        }


    }

    @Override
    public void onError(int messageType, Object object) {


    }

    @Override
    public void onSend(boolean success, int messageType, Object object) {
        // Only send results for type 18, the multimodal messages from sendMessage, reach Unity;
        // sends of other types are ignored.
        switch (messageType) {
            case 18:
                //根据success值判断发送是否成功

                MultiMessage multiMessage = (MultiMessage) object;
                if (success) {
                    // "expand" is the time of the send result in milliseconds as a string, not an
                    // id of the message that was sent.
                    String onSendTextMessageResp = "{\"result\":0,\"msg\":\" \",\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";
                    sendUnityCallback(RESP_METHOD_METHOD_onSendTextMessageResp, onSendTextMessageResp);
                } else {

                    String onSendTextMessageResp = "{\"result\":-1,\"msg\":\"send message fail\",\"expand\":\"" + String.valueOf(System.currentTimeMillis()) + "\"}";
                    sendUnityCallback(RESP_METHOD_METHOD_onSendTextMessageResp, onSendTextMessageResp);
                }

                break;

        }
    }

    @Override
    public void onStatus(int status, Object object) {

        // Status 1 is reported to Unity as a failed init with result -1, and status 3 as a
        // successful init with result 0; other statuses produce no callback.
        switch (status) {
            case 1:
                String notInit = "{\"result\":-1,\"msg\":\"not init\"}";
                sendUnityCallback(RESP_METHOD_METHOD_onSDKInitDidFinish, notInit);
                break;
            case 3:
                String onSDKInitDidFinish = "{\"result\":0,\"msg\":\" \"}";
                sendUnityCallback(RESP_METHOD_METHOD_onSDKInitDidFinish, onSDKInitDidFinish);
                break;

        }

    }

    @Override
    public void onVolumeLevel(String userId, int volumeLevel) {

        // Volume reports for the logged-in user are dropped, so only other speakers reach Unity.
        if (!TextUtils.equals(userId, info.getUserId())) {
            UnityMessageNotity unityMessageNotity = new UnityMessageNotity();
            unityMessageNotity.setAppId(getCvString(info.getAppId()));
            unityMessageNotity.setRoomId(getCvString(info.getRoomId()));
            unityMessageNotity.setUserId(getCvString(userId));
            unityMessageNotity.setMsgType((byte) 0);
            unityMessageNotity.setMsgBody("");
            unityMessageNotity.setTextMsg("");
            unityMessageNotity.setVoiceUrl("");
            unityMessageNotity.setExt1("");
            unityMessageNotity.setExt2("");
            // The level is divided by 10 and sent as a string, so a level of 35 arrives as "3.5".
            unityMessageNotity.setAvgPower(String.valueOf(volumeLevel / 10.0f));

            String notity = DataJsonTranslation.objectToJson(unityMessageNotity);
            sendUnityCallback(RESP_METHOD_METHOD_onTextMessageNotify, notity);
        }
    }

    /**
     * Maps null to an empty string, so built JSON never holds a bare null inside quotes and
     * setters always get a string.
     */
    private String getCvString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Escapes a value for the inside of a quoted JSON string, as the JSON serializer does (quotes,
     * backslashes, line breaks), so text and ext1 can't break the string-built JSON. null gives
     * "null", as the concatenation did.
     */
    private String escapeJson(String value) {
        // String.valueOf turns null into the text "null" before serializing.
        String json = DataJsonTranslation.objectToJson(String.valueOf(value));
        // The substring drops the first and last characters, the quotes around the serialized
        // string, leaving only the escaped body, which callers wrap in their own quotes.
        return json.substring(1, json.length() - 1);
    }
}
