/*
 * Builds the request objects of the v1 protocol and lists the classes that protocol uses. Each
 * build method creates a new request and fills it from AppConfig2 (app id, yunva id, token,
 * region), from ServerConfigManager (SDK app id and product id), from TelephonyUtil and
 * NetworkUtil device data, and from its own arguments. It then attaches a header from
 * TlvManagerV1. Values are read at call time, so a request reflects the configuration current when
 * it is built. The heartbeat, logout, text, voice, mic, mode setting and troops list builders set
 * only the header.
 */
package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.config.ServerConfigManager;
import com.quadatra.voice.lib.model.msgv1.ThirdUser;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicReq;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingResp;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupReq;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupResp;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsKickOutNotify;
import com.quadatra.voice.lib.tlv.protocolv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.ThirdAuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.ThirdAuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.init.GetModelParamReq;
import com.quadatra.voice.lib.tlv.protocolv1.init.GetModelParamResp;
import com.quadatra.voice.lib.tlv.protocolv1.init.Param;
import com.quadatra.voice.lib.tlv.protocolv1.message.MixVoiceMessage;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageResp;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.renvatec.tlv.v1.TlvManagerV1;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders for the v1 protocol. Each request gets a new header from TlvManagerV1, built from its
 * message code and module id (the two arguments shown, in that order; the @TlvMsg of its class).
 */
public class MessageBuilderV1 {

    /**
     * Returns a new list of 40 classes on each call. It covers the requests, responses and
     * notifications built or received by this protocol, plus Param.
     */
    public static List<Class> builderMessageClassList() {
        List<Class> classList = new ArrayList<>();
        classList.add(AuthReq.class);
        classList.add(AuthResp.class);
        classList.add(GetGmgcUserInfoReq.class);
        classList.add(GetGmgcUserInfoResp.class);
        classList.add(GetTroopsInfoReq.class);
        classList.add(GetTroopsInfoResp.class);
        classList.add(GetTroopsListReq.class);
        classList.add(GetTroopsListResp.class);
        classList.add(RegisterReq.class);
        classList.add(RegisterResp.class);
        classList.add(ThirdAuthReq.class);
        classList.add(ThirdAuthResp.class);
        classList.add(GetModelParamReq.class);
        classList.add(GetModelParamResp.class);
        classList.add(Param.class);
        classList.add(MixVoiceMessage.class);
        classList.add(TextMessageNotify.class);
        classList.add(TextMessageReq.class);
        classList.add(TextMessageResp.class);
        classList.add(VoiceMessageReq.class);
        classList.add(VoiceMessageNotify.class);
        classList.add(VoiceMessageResp.class);
        classList.add(HeartbeatReq.class);
        classList.add(HeartbeatResp.class);
        classList.add(LoginReq.class);
        classList.add(LoginResp.class);
        classList.add(LogoutReq.class);
        classList.add(LogoutResp.class);
        classList.add(MicReq.class);
        classList.add(MicResp.class);
        classList.add(MicStateNotify.class);
        classList.add(ModeChangeNotify.class);
        classList.add(ModeSettingReq.class);
        classList.add(ModeSettingResp.class);
        classList.add(TroopsChangeNotify.class);
        classList.add(TroopsKickOutNotify.class);
        classList.add(UserStateNotify.class);
        classList.add(ShutupReq.class);
        classList.add(ShutupResp.class);
        classList.add(ShutupNotify.class);
        return classList;
    }

    /**
     * 心跳信息
     */
    public static HeartbeatReq buildHeartbeatRep() {
        HeartbeatReq heartbeatReq = new HeartbeatReq();
        // Produces the same object as buildHeartbeatReq: no body fields and a header with code 1
        // in module 46080.
        heartbeatReq.setHeader(TlvManagerV1.getInstance().buildHeader(1, 46080));
        return heartbeatReq;
    }

    /**
     * 游戏平台用户注册
     */
    public static RegisterReq buildRegisterReq() {
        RegisterReq registerReq = new RegisterReq();
        registerReq.setAppId(AppConfig2.getInstance().getAppId());
        // Device details are read fresh on every call through the context held by CommonLib, so
        // each request reflects the device state at build time.
        registerReq.setAppVersion(TelephonyUtil.getAppVersion(CommonLib.getInstance().getContext()));
        registerReq.setChannelId(TelephonyUtil.getChannelId(CommonLib.getInstance().getContext()));
        registerReq.setCpuType(TelephonyUtil.getCpuType());
        registerReq.setDisplay(TelephonyUtil.getDisplay(CommonLib.getInstance().getContext()));
        registerReq.setFactory(TelephonyUtil.getManufacturer());
        registerReq.setImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        registerReq.setImsi(TelephonyUtil.getImsi(CommonLib.getInstance().getContext()));
        registerReq.setMac(TelephonyUtil.getMac(CommonLib.getInstance().getContext()));
        registerReq.setModel(TelephonyUtil.getTelephonyModel());
        registerReq.setOsType(TelephonyUtil.getOsType());
        // The OS version is sent as the numeric system version code converted to a string, whereas
        // buildLoginReq sends the version name.
        registerReq.setOsVersion(String.valueOf(TelephonyUtil.getSystemVersionCode()));
        // The SDK app id and SDK version come from ServerConfigManager, while appId above comes
        // from AppConfig2, so a request carries ids from both sources.
        registerReq.setSdkAppId(ServerConfigManager.getInstance().getAppId());
        registerReq.setSdkVersion(ServerConfigManager.getInstance().getProductId());
        // Register, third auth and auth share module 8192 and are distinguished by codes 1, 81 and
        // 3.
        registerReq.setHeader(TlvManagerV1.getInstance().buildHeader(1, 8192));
        return registerReq;
    }

    /**
     * 获取gmgc相关的信息
     */
    public static GetGmgcUserInfoReq buildGetGmgcUserInfoReq(String tt) {
        GetGmgcUserInfoReq getGmgcUserInfoReq = new GetGmgcUserInfoReq();
        // tt is stored exactly as given, with no null or empty check.
        getGmgcUserInfoReq.setTt(tt);
        getGmgcUserInfoReq.setAppId(AppConfig2.getInstance().getAppId());
        getGmgcUserInfoReq.setImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        getGmgcUserInfoReq.setImsi(TelephonyUtil.getImsi(CommonLib.getInstance().getContext()));
        getGmgcUserInfoReq.setMac(TelephonyUtil.getMac(CommonLib.getInstance().getContext()));
        getGmgcUserInfoReq.setChannelId(TelephonyUtil.getChannelId(CommonLib.getInstance().getContext()));
        getGmgcUserInfoReq.setAppVersion(TelephonyUtil.getAppVersion(CommonLib.getInstance().getContext()));
        getGmgcUserInfoReq.setOsType(TelephonyUtil.getOsType());
        getGmgcUserInfoReq.setOsVersion(String.valueOf(TelephonyUtil.getSystemVersionCode()));
        getGmgcUserInfoReq.setSdkAppId(ServerConfigManager.getInstance().getAppId());
        getGmgcUserInfoReq.setSdkAppVersion(ServerConfigManager.getInstance().getProductId());
        // Code 25 also appears in buildGetTroopsListReq, but with module 46080 instead of 10496. A
        // header is therefore identified by its code and module together, not by the code alone.
        getGmgcUserInfoReq.setHeader(TlvManagerV1.getInstance().buildHeader(25, 10496));
        return getGmgcUserInfoReq;
    }

    /**
     * 第三方获取用户信息
     */
    public static ThirdAuthReq buildThirdAuthReq(long yunvaId, String t, ThirdUser thirdUser) {
        ThirdAuthReq thirdAuthReq = new ThirdAuthReq();
        thirdAuthReq.setYunvaId(yunvaId);
        thirdAuthReq.setT(t);
        // thirdUser must be non-null, because its uid and nickname are read directly and a null
        // reference throws a NullPointerException.
        thirdAuthReq.setThirdId(thirdUser.getUid());
        thirdAuthReq.setThirdUserName(thirdUser.getNickname());
        thirdAuthReq.setImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        thirdAuthReq.setImsi(TelephonyUtil.getImsi(CommonLib.getInstance().getContext()));
        thirdAuthReq.setMac(TelephonyUtil.getMac(CommonLib.getInstance().getContext()));
        thirdAuthReq.setAppId(AppConfig2.getInstance().getAppId());
        thirdAuthReq.setOsType(TelephonyUtil.getOsType());
        // The network type is turned into a string by concatenating it with an empty string, so a
        // value of 1 becomes "1".
        thirdAuthReq.setNetworkType(NetworkUtil.getNetWorkType(CommonLib.getInstance().getContext()) + "");
        thirdAuthReq.setHeader(TlvManagerV1.getInstance().buildHeader(81, 8192));
        return thirdAuthReq;
    }

    /**
     * 用户认证
     */
    public static AuthReq buildAuthReq(long yunvaId, String password) {
        AuthReq authReq = new AuthReq();
        authReq.setYunvaId(yunvaId);
        // The password is placed into the request as given; no transformation happens here.
        authReq.setPassword(password);
        authReq.setImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        authReq.setImsi(TelephonyUtil.getImsi(CommonLib.getInstance().getContext()));
        authReq.setMac(TelephonyUtil.getMac(CommonLib.getInstance().getContext()));
        authReq.setAppId(AppConfig2.getInstance().getAppId());
        authReq.setOsType(TelephonyUtil.getOsType());
        authReq.setAppVersion(TelephonyUtil.getAppVersion(CommonLib.getInstance().getContext()));
        // Auth sends the app version and network type, which buildThirdAuthReq does not both send,
        // so the two requests carry different device sets.
        authReq.setNetworkType(NetworkUtil.getNetWorkType(CommonLib.getInstance().getContext()) + "");
        authReq.setHeader(TlvManagerV1.getInstance().buildHeader(3, 8192));
        return authReq;
    }

    /**
     * 获取房间的信息
     */
    public static GetTroopsInfoReq buildGetTroopsInfoReq(String region) {
        GetTroopsInfoReq getTroopsInfoReq = new GetTroopsInfoReq();
        getTroopsInfoReq.setAppId(AppConfig2.getInstance().getAppId());
        // The region argument goes into the seq field, whereas buildLoginReq fills seq from the
        // AppConfig2 token.
        getTroopsInfoReq.setSeq(region);
        getTroopsInfoReq.setSdkAppId(ServerConfigManager.getInstance().getAppId());
        getTroopsInfoReq.setSdkAppVersion(ServerConfigManager.getInstance().getProductId());
        getTroopsInfoReq.setImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        getTroopsInfoReq.setImsi(TelephonyUtil.getImsi(CommonLib.getInstance().getContext()));
        getTroopsInfoReq.setMac(TelephonyUtil.getMac(CommonLib.getInstance().getContext()));
        getTroopsInfoReq.setOsType(TelephonyUtil.getOsType());
        getTroopsInfoReq.setOsVersion(String.valueOf(TelephonyUtil.getSystemVersionCode()));
        // Troops info and model param share module 45824 and are told apart by codes 1 and 19.
        getTroopsInfoReq.setHeader(TlvManagerV1.getInstance().buildHeader(1, 45824));
        return getTroopsInfoReq;
    }

    /**
     * 根据机型获取语音参数
     */
    public static GetModelParamReq buildGetModelParamReq() {
        GetModelParamReq getModelParamReq = new GetModelParamReq();
        getModelParamReq.setAppId(AppConfig2.getInstance().getAppId());
        getModelParamReq.setFactory(TelephonyUtil.getManufacturer());
        getModelParamReq.setModel(TelephonyUtil.getTelephonyModel());
        getModelParamReq.setSdkAppId(ServerConfigManager.getInstance().getAppId());
        getModelParamReq.setSdkVersion(ServerConfigManager.getInstance().getProductId());
        getModelParamReq.setOsVersion(String.valueOf(TelephonyUtil.getSystemVersionCode()));
        // This request sends only model, factory, SDK ids and OS version from the device, with no
        // IMEI, IMSI or MAC.
        getModelParamReq.setHeader(TlvManagerV1.getInstance().buildHeader(19, 45824));
        return getModelParamReq;
    }

    /**
     * 心跳协议
     */
    public static HeartbeatReq buildHeartbeatReq() {
        HeartbeatReq heartbeatReq = new HeartbeatReq();
        heartbeatReq.setHeader(TlvManagerV1.getInstance().buildHeader(1, 46080));
        return heartbeatReq;
    }

    /**
     * 登录
     */
    public static LoginReq buildLoginReq() {
        LoginReq loginReq = new LoginReq();
        // The yunva id from AppConfig2 is converted with Long.valueOf because LoginReq stores it
        // as a Long, unlike the AppConfig2 value used elsewhere.
        loginReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
        loginReq.setAppId(AppConfig2.getInstance().getAppId());
        loginReq.setSdkAppId(ServerConfigManager.getInstance().getAppId());
        loginReq.setSdkAppVersion(ServerConfigManager.getInstance().getProductId());
        // The remark is set explicitly to null rather than left at its default.
        loginReq.setRemark(null);
        loginReq.setSeq(AppConfig2.getInstance().getToken());
        loginReq.setOsType(TelephonyUtil.getOsType());
        loginReq.setOsVersion(TelephonyUtil.getSystemVersionName());
        // The product id is used both as the SDK app version and, through Integer.valueOf, as the
        // numeric app version.
        loginReq.setAppVersion(Integer.valueOf(ServerConfigManager.getInstance().getProductId()));

        // Code 3 under module 46080 is login here, while code 3 under module 8192 is auth, which
        // shows again that the module is part of the key.
        loginReq.setHeader(TlvManagerV1.getInstance().buildHeader(3, 46080));
        return loginReq;
    }

    /**
     * 退出
     */
    public static LogoutReq buildLogoutReq() {
        LogoutReq logoutReq = new LogoutReq();
        // Only the header is set; no ids are copied into the logout body.
        logoutReq.setHeader(TlvManagerV1.getInstance().buildHeader(5, 46080));
        return logoutReq;
    }

    public static TextMessageReq buildTextMessageReq() {
        TextMessageReq textMessageReq = new TextMessageReq();

        // Only the header is set, so the body fields keep the defaults of TextMessageReq. Text
        // uses code 4101 and voice uses 4103, both under module 46080.
        textMessageReq.setHeader(TlvManagerV1.getInstance().buildHeader(4101, 46080));
        return textMessageReq;
    }

    public static VoiceMessageReq buildVoiceMessageReq() {
        VoiceMessageReq voiceMessageReq = new VoiceMessageReq();

        voiceMessageReq.setHeader(TlvManagerV1.getInstance().buildHeader(4103, 46080));
        return voiceMessageReq;
    }

    public static MicReq buildMicReq() {
        MicReq micReq = new MicReq();
        // Mic (9), mode setting (21), troops list (25) and shutup (36) all use module 46080, and
        // only the shutup builder fills any body fields.
        micReq.setHeader(TlvManagerV1.getInstance().buildHeader(9, 46080));
        return micReq;
    }

    public static ModeSettingReq buildModeSettingReq() {
        ModeSettingReq modeSettingReq = new ModeSettingReq();
        modeSettingReq.setHeader(TlvManagerV1.getInstance().buildHeader(21, 46080));
        return modeSettingReq;
    }

    public static GetTroopsListReq buildGetTroopsListReq() {
        GetTroopsListReq getTroopsListReq = new GetTroopsListReq();
        getTroopsListReq.setHeader(TlvManagerV1.getInstance().buildHeader(25, 46080));
        return getTroopsListReq;
    }

    /**
     * 禁言
     */
    public static ShutupReq buildShutupReq() {
        ShutupReq shutupReq = new ShutupReq();
        shutupReq.setAppId(AppConfig2.getInstance().getAppId());
        // The troops id is filled from the region stored in AppConfig2; only the app id and troops
        // id are set in the body.
        shutupReq.setTroopsId(AppConfig2.getInstance().getRegion());
        shutupReq.setHeader(TlvManagerV1.getInstance().buildHeader(36, 46080));
        return shutupReq;
    }
}
