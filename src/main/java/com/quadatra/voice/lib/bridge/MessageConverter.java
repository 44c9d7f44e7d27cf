/*
 * Turns message models from the bridge into V1 TLV request signals and keeps a table of those
 * waiting for a result. For logout, mic, text/voice and mode-setting messages, buildSignal stamps
 * the model with the id from the new signal's header and stores it under that id. dispatchResult
 * later removes the entry for a returned id and hands the model to MessageDispatch with the
 * success flag. initPending must run first: until it does, buildSignal returns null for every
 * message. clearPending empties the table without disabling it.
 */
package com.quadatra.voice.lib.bridge;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.Logout;
import com.quadatra.voice.lib.model.msgv1.MicReq;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReq;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutReq;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListReq;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageReq;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageConverter {

    /**
     * Keys are the header message ids of signals built here, and each entry lives until
     * dispatchResult removes it or clearPending empties the map. A ConcurrentHashMap supports put
     * and remove from several threads without extra locking.
     */
    private Map<Long, BaseMessage> pendingMessages;

    /**
     * Only the first call creates the map; later calls keep the existing pending entries.
     */
    public void initPending() {
        if (pendingMessages == null) {
            pendingMessages = new ConcurrentHashMap<>();
        }
    }

    public void clearPending() {
        if (pendingMessages != null) {
            pendingMessages.clear();
        }
    }

    /**
     * Returns null for unknown message ids, for a mode-setting request when yunvaId is empty, and
     * for a text message whose msgType is not 1, 2 or 3. Region and yunvaId are read from
     * AppConfig2 when the signal is built, and a non-numeric yunvaId makes Long.valueOf throw
     * NumberFormatException.
     */
    public TlvSignal buildSignal(BaseMessage message) {
        if (pendingMessages == null) {
            return null;
        }

        TlvSignal tlvSignal = null;
        // The message id selects the cast in each case, so a model must match its id; id 3, for
        // example, must be a Logout.
        switch (message.getMessageId()) {
            case 3: {  // 退出
                Logout logout = (Logout) message;
                LogoutReq logoutReq = MessageBuilderV1.buildLogoutReq();
                logoutReq.setTroopsId(AppConfig2.getInstance().getRegion());
                logoutReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                logout.setMessageSerialNum(logoutReq.getHeader().getMessageId());
                pendingMessages.put(logout.getMessageSerialNum(), logout);
                tlvSignal = logoutReq;
                break;
            }
            case 5: { // 麦序
                MicReq msgReq = (MicReq) message;
                com.quadatra.voice.lib.tlv.protocolv1.MicReq micReq = MessageBuilderV1.buildMicReq();
                // The mic type number is sent as its decimal string, so 1 becomes "1".
                micReq.setActionType(String.valueOf(msgReq.getMicType()));
                micReq.setTroopsId(AppConfig2.getInstance().getRegion());
                micReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                msgReq.setMessageSerialNum(micReq.getHeader().getMessageId());
                pendingMessages.put(msgReq.getMessageSerialNum(), msgReq);
                tlvSignal = micReq;
                break;
            }
            case 7: { // 获取区域列表
                // This region-list request and the shutup request below are not stored in
                // pendingMessages, so dispatchResult finds nothing for their ids and dispatches
                // nothing.
                GetTroopsListReq getTroopsListReq = MessageBuilderV1.buildGetTroopsListReq();
                getTroopsListReq.setTroopsId(AppConfig2.getInstance().getRegion());
                getTroopsListReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                tlvSignal = getTroopsListReq;
                break;
            }
            case 18: { // 文字语音消息发送
                MultiMessage multiMessage = (MultiMessage) message;
                TextMessageReq textMessageReq = MessageBuilderV1.buildTextMessageReq();
                // The model is stored before msgType is checked, so a msgType outside 1 to 3
                // leaves an entry in the map even though null is returned.
                multiMessage.setMessageSerialNum(textMessageReq.getHeader().getMessageId());
                pendingMessages.put(multiMessage.getMessageSerialNum(), multiMessage);
                switch (multiMessage.getMsgType()) {
                    case 1: // 文字
                        textMessageReq.setText(multiMessage.getTextMsg());
                        textMessageReq.setExpand(multiMessage.getExt3());
                        textMessageReq.setTroopsId(AppConfig2.getInstance().getRegion());
                        textMessageReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                        textMessageReq.setRichText(null);
                        tlvSignal = textMessageReq;
                        break;
                    case 2: // 语音
                        textMessageReq.setText(null);
                        textMessageReq.setExpand(multiMessage.getExt3());
                        textMessageReq.setTroopsId(AppConfig2.getInstance().getRegion());
                        textMessageReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                        textMessageReq.setRichText(multiMessage.getVoiceUrl());
                        tlvSignal = textMessageReq;
                        break;
                    case 3: // 文字语音
                        textMessageReq.setText(multiMessage.getTextMsg());
                        textMessageReq.setExpand(multiMessage.getExt3());
                        textMessageReq.setTroopsId(AppConfig2.getInstance().getRegion());
                        textMessageReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                        textMessageReq.setRichText(multiMessage.getVoiceUrl());
                        tlvSignal = textMessageReq;
                        break;
                }
                break;
            }
            case 36: { // 禁言
                ShutupReq shutupReq = MessageBuilderV1.buildShutupReq();
                com.quadatra.voice.lib.model.msgv1.ShutupReq shutupMessage = (com.quadatra.voice.lib.model.msgv1.ShutupReq) message;
                shutupReq.setType(shutupMessage.getType());
                shutupReq.setTargetYunvaId(Long.valueOf(shutupMessage.getTargetUserId()));
                shutupReq.setTimeout(shutupMessage.getTimeout());
                shutupReq.setMsgType(shutupMessage.getMsgType());
                tlvSignal = shutupReq;
                break;
            }
            case 22: { // 模式设置请求
                // With an empty yunvaId the case breaks before anything is built or stored, so the
                // caller gets null.
                if(TextUtils.isEmpty(AppConfig2.getInstance().getYunvaId())){
                    break;
                }
                ModeSettingReq modeSettingReq = (ModeSettingReq) message;
                com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq settingReq = MessageBuilderV1.buildModeSettingReq();
                settingReq.setMode((byte) modeSettingReq.getMicMode());
                settingReq.setYunvaId(Long.valueOf(AppConfig2.getInstance().getYunvaId()));
                // The device id, not a user name, fills the nickname field.
                settingReq.setNickname(AppConfig2.getInstance().getDeviceId());
                settingReq.setLeaderMode(modeSettingReq.getLeaderMode());
                modeSettingReq.setMessageSerialNum(settingReq.getHeader().getMessageId());
                pendingMessages.put(modeSettingReq.getMessageSerialNum(), modeSettingReq);
                tlvSignal = settingReq;
                break;
            }
        }
        return tlvSignal;
    }

    public void dispatchResult(long messageId, boolean status) {
        // remove makes each result one-shot: a second result with the same id finds nothing, and
        // ids that were never stored are ignored.
        BaseMessage message = pendingMessages.remove(messageId);

        if(message != null) {
            MessageDispatch.getInstance().dispatchMessage(status, message.getMessageId(), message);
        }
    }


}
