/*
 * Builds requests for the room protocol and lists the message classes it uses. Each builder
 * creates a new request and attaches a header from TlvManager.buildHeader with a code specific to
 * that request, then overrides the header's message type. The room builders copy the app id, the
 * user id (yunva id) and the room id (token) from AppConfig2 at call time, so each request
 * reflects the configuration as it is when built. The heartbeat builder stamps the current time
 * instead of using any AppConfig2 values.
 */
package com.quadatra.voice.lib.tlv;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.SendMessageResp;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.network.TelephonyUtil;
import com.lib.commonlib.uuid.UUIDGenerator;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.header.TlvAccessHeader;

import java.util.ArrayList;
import java.util.List;

public class MessageBuilder {

    /**
     * Returns a new list of twelve request, response and notify classes on every call, so a caller
     * can modify its copy without affecting later calls.
     */
    public static List<Class> builderMessageClassList(){
        List<Class> classList = new ArrayList<>();
        classList.add(HeartbeatReq.class);
        classList.add(HeartbeatResp.class);
        classList.add(LogoutRoomReq.class);
        classList.add(LogoutRoomResp.class);
        classList.add(LoginRoomReq.class);
        classList.add(LoginRoomResp.class);
        classList.add(SendMessageReq.class);
        classList.add(SendMessageResp.class);
        classList.add(LogoutRoomNotify.class);
        classList.add(LoginRoomNotify.class);
        classList.add(OnMicResp.class);
        classList.add(OnMicReq.class);
        return classList;
    }


    /**
     * Because the literal is the receiver of equals, a null network does not throw. Null,
     * lowercase "udp" or any other value takes the else branch with message type 1.
     */
    public static HeartbeatReq builderHeartbeatReq(String network){
        HeartbeatReq heartbeatReq = new HeartbeatReq();
        // The timestamp is set before the branch because the UDP session id is derived from it: a
        // timestamp of 12345 yields the session id "12345".
        heartbeatReq.setTimestamp(System.currentTimeMillis());
        heartbeatReq.setHeader(TlvManager.getInstance().buildHeader(153));
        if ("UDP".equals(network)){
            // The session id is set only on the UDP path; on the other path it keeps whatever
            // default HeartbeatReq gives it.
            heartbeatReq.setSessionId(String.valueOf(heartbeatReq.getTimestamp()));
            heartbeatReq.getHeader().setMsgType((byte) 6);
        }else {
            heartbeatReq.getHeader().setMsgType((byte) 1);
        }
        return heartbeatReq;
    }


    public static SendMessageReq  builderSendMessageReq(){
        SendMessageReq sendMessageReq = new SendMessageReq();
        sendMessageReq.setAppId(AppConfig2.getInstance().getAppId());
        // The room id is filled from the AppConfig2 token, the same source used by the login,
        // logout and mic builders.
        sendMessageReq.setRoomId(AppConfig2.getInstance().getToken());
        sendMessageReq.setUserId(AppConfig2.getInstance().getYunvaId());
        TlvAccessHeader tlvHeader = TlvManager.getInstance().buildHeader(5);
        // Both the header code and the message type are 5 for this request.
        tlvHeader.setMsgType((byte) 5);
        sendMessageReq.setHeader(tlvHeader);
        return sendMessageReq;
    }

    public static LoginRoomReq builderLoginRoomReq(){
        LoginRoomReq loginRoomReq = new LoginRoomReq();
        loginRoomReq.setAppId(AppConfig2.getInstance().getAppId());
        loginRoomReq.setUserId(AppConfig2.getInstance().getYunvaId());
        loginRoomReq.setRoomId(AppConfig2.getInstance().getToken());
        // OS type, OS version, app version, model and MAC are fixed literals here; only the UUID
        // and IMEI are read from the device through the CommonLib context.
        loginRoomReq.setOsType("Android");
        loginRoomReq.setOsVersion("5.0");
        loginRoomReq.setAppVesion("1");
        loginRoomReq.setCreateUuid(UUIDGenerator.getUUID(CommonLib.getInstance().getContext()));
        loginRoomReq.setCreateImei(TelephonyUtil.getImei(CommonLib.getInstance().getContext()));
        loginRoomReq.setCreateModel("00");
        loginRoomReq.setCreateMac("ccc");

        TlvAccessHeader tlvHeader = TlvManager.getInstance().buildHeader(1);
        // Login, logout and mic requests all use message type 0 and differ only in the header code
        // (1, 3 and 21).
        tlvHeader.setMsgType((byte) 0);
        loginRoomReq.setHeader(tlvHeader);
        return loginRoomReq;
    }

    public static LogoutRoomReq builderLogoutRoomReq(){
        LogoutRoomReq logoutRoomReq = new LogoutRoomReq();
        logoutRoomReq.setAppId(AppConfig2.getInstance().getAppId());
        logoutRoomReq.setUserId(AppConfig2.getInstance().getYunvaId());
        logoutRoomReq.setRoomId(AppConfig2.getInstance().getToken());



        TlvAccessHeader tlvHeader = TlvManager.getInstance().buildHeader(3);
        tlvHeader.setMsgType((byte) 0);
        logoutRoomReq.setHeader(tlvHeader);
        return logoutRoomReq;
    }


    public static OnMicReq builderMicReq(byte micType){
        OnMicReq onMicReq = new OnMicReq();
        onMicReq.setAppId(AppConfig2.getInstance().getAppId());
        onMicReq.setRoomId(AppConfig2.getInstance().getToken());
        onMicReq.setUserId(AppConfig2.getInstance().getYunvaId());
        // The micType byte is copied unchanged, with no range check.
        onMicReq.setMicType(micType);
        TlvAccessHeader tlvHeader = TlvManager.getInstance().buildHeader(21);
        tlvHeader.setMsgType((byte) 0);
        onMicReq.setHeader(tlvHeader);
        return onMicReq;

    }
}
