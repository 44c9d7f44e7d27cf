/*
 * Translates between app-level message objects and TLV signals, and tracks outgoing requests until
 * their responses arrive. toSignal picks a request builder by message id and copies the built
 * signal's header msgId into the message as its serial number. It then stores the message in a
 * pending map under that number. dispatchResponse later removes the message by that number and
 * hands it to MessageDispatch with the success flag. toMessage turns incoming responses and
 * notifications, chosen by header msg code, into new message objects carrying the header msgId.
 * init must run first, since until then toSignal returns null and stores nothing.
 */
package com.quadatra.voice.lib.control;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginNotify;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutNotify;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.MultiMessage;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomReq;
import com.quadatra.voice.lib.tlv.protocol.LogoutRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicReq;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.signal.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageConverter {
    /**
     * Outgoing messages awaiting a response, keyed by serial number; null until init. A
     * ConcurrentHashMap, so puts from toSignal and removes from dispatchResponse need no outside
     * lock.
     */
    private Map<Long, BaseMessage> pendingMessages;

    /**
     * Creates the map only once; repeated calls keep existing entries.
     */
    public void init() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<>();
        }
    }

    /**
     * After this, a late response for a dropped request finds nothing and dispatches nothing. Does
     * nothing before init.
     */
    public void clearPending() {
        if (pendingMessages != null) {
            pendingMessages.clear();
        }
    }

    /**
     * Returns null before init and for any message id other than 1, 3, 5 or 18. Each case casts on
     * the assumption that the id matches the concrete class; a mismatch throws ClassCastException.
     */
    public TlvSignal toSignal(BaseMessage message) {
        if (pendingMessages == null) {
            return null;
        }
        TlvSignal result = null;
        switch (message.getMessageId()) {
            case 1: {
                Login login = (Login) message;
                // Login fields go into the shared AppConfig2 singleton before the request is
                // built. The room id is stored as the token, and the user id is stored under both
                // the user id and YunvaId setters.
                AppConfig2.getInstance().setAppId(login.getAppId());
                AppConfig2.getInstance().setToken(login.getRoomId());
                AppConfig2.getInstance().setUserId(login.getUserId());
                AppConfig2.getInstance().setYunvaId(login.getUserId());
                LoginRoomReq loginRoomReq = MessageBuilder.builderLoginRoomReq();
                loginRoomReq.setRoomId(login.getRoomId());
                loginRoomReq.setUserId(login.getUserId());
                // The header msgId becomes the serial number the response carries, and so the key
                // dispatchResponse looks up; a reused msgId overwrites the older pending entry.
                login.setMessageSerialNum(loginRoomReq.getHeader().getMsgId());
                pendingMessages.put(login.getMessageSerialNum(), login);
                result = loginRoomReq;
                break;
            }
            case 3: {
                Logout logout = (Logout) message;
                LogoutRoomReq logoutRoomReq = MessageBuilder.builderLogoutRoomReq();
                logoutRoomReq.setRoomId(logout.getRoomId());
                logoutRoomReq.setUserId(logout.getUserId());
                logout.setMessageSerialNum(logoutRoomReq.getHeader().getMsgId());
                pendingMessages.put(logout.getMessageSerialNum(), logout);
                result = logoutRoomReq;
                break;
            }
            case 5: {
                MicReq micReq = (MicReq) message;
                // Only the mic type is carried over, and it is passed straight to the builder.
                OnMicReq onMicReq = MessageBuilder.builderMicReq(micReq.getMicType());
                micReq.setMessageSerialNum(onMicReq.getHeader().getMsgId());
                pendingMessages.put(micReq.getMessageSerialNum(), micReq);
                result = onMicReq;
                break;
            }
            case 18: {
                MultiMessage multiMessage = (MultiMessage) message;
                SendMessageReq sendMessageReq = MessageBuilder.builderSendMessageReq();
                sendMessageReq.setMsgType(multiMessage.getMsgType());
                //截取大于1024的长度
                if (!TextUtils.isEmpty(multiMessage.getTextMsg()) && multiMessage.getTextMsg().length() > 1024) {
                    // Truncation writes back into the caller's message, so the pending entry also
                    // holds the cut text; a 1500-char text keeps chars 0 to 1023.
                    multiMessage.setTextMsg(multiMessage.getTextMsg().substring(0, 1024));
                }
                sendMessageReq.setTextMsg(multiMessage.getTextMsg());
                sendMessageReq.setMsgBody(multiMessage.getMsgBody());
                sendMessageReq.setVoiceUrl(multiMessage.getVoiceUrl());
                sendMessageReq.setExt1(multiMessage.getExt1());
                sendMessageReq.setExt2(multiMessage.getExt2());
                sendMessageReq.setExt3(multiMessage.getExt3());
                sendMessageReq.setVoiceDuration(multiMessage.getVoiceDuration());
                multiMessage.setMessageSerialNum(sendMessageReq.getHeader().getMsgId());
                pendingMessages.put(multiMessage.getMessageSerialNum(), multiMessage);
                result = sendMessageReq;
                break;
            }
        }
        return result;
    }

    /**
     * Removing rather than reading means each serial number is dispatched at most once, and an
     * unknown or already handled seqNo is ignored. The dispatched object is the original outgoing
     * message with its own message id, not the response.
     */
    public void dispatchResponse(long seqNo, boolean state) {
        BaseMessage baseMessage = pendingMessages.remove(seqNo);
        if (baseMessage != null) {
            MessageDispatch.getInstance().dispatchMessage(state, baseMessage.getMessageId(), baseMessage);
        }
    }

    /**
     * Codes other than 2, 4, 22, 7, 9 and 5 give null. Each result is a new object whose serial
     * number is the header msgId, which is what links a response to its request through
     * dispatchResponse.
     */
    public BaseMessage toMessage(TlvSignal signal) {
        if (signal == null) {
            return null;
        }
        BaseMessage result = null;
        switch (signal.getHeader().getMsgCode()) {
            case 2: {
                LoginRoomResp loginRoomResp = (LoginRoomResp) signal;
                LoginRes loginRes = new LoginRes();
                loginRes.setMsg(loginRoomResp.getMsg());
                loginRes.setResult(loginRoomResp.getResult());
                loginRes.setMessageSerialNum(loginRoomResp.getHeader().getMsgId());
                result = loginRes;
                break;
            }
            case 4: {
                LogoutRoomResp logoutRoomResp = (LogoutRoomResp) signal;
                LogoutRes logoutRes = new LogoutRes();
                logoutRes.setResult(logoutRoomResp.getResult());
                logoutRes.setMsg(logoutRoomResp.getMsg());
                logoutRes.setMessageSerialNum(logoutRoomResp.getHeader().getMsgId());
                result = logoutRes;
                break;
            }
            case 22: {
                OnMicResp onMicResp = (OnMicResp) signal;
                MicReqRes micReqRes = new MicReqRes();
                micReqRes.setMicType(onMicResp.getMicType());
                micReqRes.setMsg(onMicResp.getMsg());
                micReqRes.setResult(onMicResp.getResult());
                micReqRes.setMessageSerialNum(onMicResp.getHeader().getMsgId());
                result = micReqRes;
                break;
            }
            case 7: {
                LoginRoomNotify loginRoomNotify = (LoginRoomNotify) signal;
                LoginNotify loginNotify = new LoginNotify();
                loginNotify.setType(loginRoomNotify.getType());
                loginNotify.setAppId(loginRoomNotify.getAppId());
                loginNotify.setRoomId(loginRoomNotify.getRoomId());
                loginNotify.setUserId(loginRoomNotify.getUserId());
                loginNotify.setMessageSerialNum(loginRoomNotify.getHeader().getMsgId());
                result = loginNotify;
                break;
            }
            case 9: {
                LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) signal;
                LogoutNotify logoutNotify = new LogoutNotify();
                logoutNotify.setAppId(logoutRoomNotify.getAppId());
                logoutNotify.setRoomId(logoutRoomNotify.getRoomId());
                logoutNotify.setUserId(logoutRoomNotify.getUserId());
                logoutNotify.setMessageSerialNum(logoutRoomNotify.getHeader().getMsgId());
                result = logoutNotify;
                break;
            }
            case 5: {
                // Here 5 is a header msg code on an incoming SendMessageReq, separate from message
                // id 5 in toSignal. The sender's app, user and room ids are copied too, and the
                // text is not cut to 1024 chars.
                SendMessageReq sendMessageReq = (SendMessageReq) signal;
                MultiMessage multiMessage = new MultiMessage();
                multiMessage.setAppId(sendMessageReq.getAppId());
                multiMessage.setUserId(sendMessageReq.getUserId());
                multiMessage.setRoomId(sendMessageReq.getRoomId());
                multiMessage.setMsgType(sendMessageReq.getMsgType());
                multiMessage.setMsgBody(sendMessageReq.getMsgBody());
                multiMessage.setTextMsg(sendMessageReq.getTextMsg());
                multiMessage.setVoiceUrl(sendMessageReq.getVoiceUrl());
                multiMessage.setExt1(sendMessageReq.getExt1());
                multiMessage.setExt2(sendMessageReq.getExt2());
                multiMessage.setExt3(sendMessageReq.getExt3());
                multiMessage.setVoiceDuration(sendMessageReq.getVoiceDuration());
                multiMessage.setMessageSerialNum(sendMessageReq.getHeader().getMsgId());
                result = multiMessage;
                break;
            }
        }
        return result;
    }
}
