/*
 * Translates decoded TLV protocol signals into the library's message model objects. convert reads
 * the message code from the signal header, casts the signal to the protocol class expected for
 * that code, copies its fields into a new model object and returns it as a BaseMessage. Some
 * fields come from the AppConfig2 singleton rather than from the signal. JSON string fields are
 * turned into UserInfo or UserMicInfo objects through DataJsonTranslation. The converter keeps no
 * fields, so one instance can be reused for any number of signals.
 */
package com.quadatra.voice.lib.bridge;

import com.quadatra.voice.lib.common.AppConfig2;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MessageRes;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeSettingReqRes;
import com.quadatra.voice.lib.model.msgv1.MultiMessage;
import com.quadatra.voice.lib.model.msgv1.UserInfo;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.protocolv1.LoginResp;
import com.quadatra.voice.lib.tlv.protocolv1.LogoutResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicResp;
import com.quadatra.voice.lib.tlv.protocolv1.MicStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingResp;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupNotify;
import com.quadatra.voice.lib.tlv.protocolv1.ShutupResp;
import com.quadatra.voice.lib.tlv.protocolv1.TroopsChangeNotify;
import com.quadatra.voice.lib.tlv.protocolv1.UserStateNotify;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.TextMessageResp;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.ArrayList;
import java.util.List;

public class SignalConverter {
    public SignalConverter() {
    }

    /**
     * Returns null for a null signal and for any message code without a case below, so callers
     * must check for null. Each case relies on the code matching the concrete class: if a signal's
     * msgCode does not fit its runtime type, the cast throws ClassCastException out of convert.
     * Every call builds a fresh model object, and nothing is cached between calls.
     */
    public BaseMessage convert(TlvSignal tlvSignal) {
        BaseMessage retMsg = null;
        if (tlvSignal != null) {
            switch (tlvSignal.getHeader().getMsgCode()) {
                case 6:{
                    // A logout response keeps only its message text and result code.
                    LogoutResp logoutResp = (LogoutResp) tlvSignal;
                    LogoutRes logoutRes = new LogoutRes();
                    logoutRes.setMsg(logoutResp.getMsg());
                    logoutRes.setResult(logoutResp.getResult());
                    retMsg = logoutRes;
                    break;
                }
                case 4:{
                    // Result, leader and mode fields are copied from the signal, but the two
                    // identity fields below are read from AppConfig2. The config must already hold
                    // them when the login response arrives.
                    LoginResp loginResp = (LoginResp) tlvSignal;
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMsg(loginResp.getMsg());
                    loginRes.setResult(loginResp.getResult());
                    loginRes.setLeaderId(loginResp.getLeaderId());
                    loginRes.setLeaderMode(loginResp.getLeaderMode());
                    loginRes.setMode(loginResp.getMode());
                    loginRes.setPassword(AppConfig2.getInstance().getUserId());
                    loginRes.setUserId(AppConfig2.getInstance().getYunvaId());
                    retMsg = loginRes;
                    break;
                }
                case 4102:{
                    // The response to a sent text message carries only message text and result
                    // code.
                    TextMessageResp textMessageResp = (TextMessageResp) tlvSignal;
                    MessageRes messageRes = new MessageRes();
                    messageRes.setMsg(textMessageResp.getMsg());
                    messageRes.setResult(textMessageResp.getResult());
                    retMsg = messageRes;
                    break;
                }
                case 22:{
                    // A mode setting response is reduced to message text and result code, the same
                    // as logout.
                    ModeSettingResp modeSettingResp = (ModeSettingResp) tlvSignal;
                    ModeSettingReqRes modeSettingReqRes = new ModeSettingReqRes();
                    modeSettingReqRes.setMsg(modeSettingResp.getMsg());
                    modeSettingReqRes.setResult(modeSettingResp.getResult());
                    retMsg = modeSettingReqRes;
                    break;
                }
                //对讲
                case 16:{
                    // A mic response has its string action type turned into a byte mic type,
                    // together with result and message.
                    MicResp micResp = (MicResp) tlvSignal;
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setResult(micResp.getResult());
                    micReqRes.setMsg(micResp.getMsg());
                    // Because the comparison starts from the literal, a null actionType falls to
                    // the else branch. "1" gives mic type 1, and any other value, such as "0", "2"
                    // or null, gives 0.
                    if ("1".equals(micResp.getActionType())){
                        micReqRes.setMicType((byte) 1);
                    }else {
                        micReqRes.setMicType((byte) 0);
                    }
                    retMsg = micReqRes;
                    break;
                }
                case 33:{//群变更通知
                    // The protocol class and the model class share the simple name, so the model
                    // type is written out in full.
                    TroopsChangeNotify troopsChangeNotify = (TroopsChangeNotify) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify troopsChangeNotifyRes = new com.quadatra.voice.lib.model.msgv1.TroopsChangeNotify();
                    troopsChangeNotifyRes.setChangeType(troopsChangeNotify.getChangeType());
                    // userInfo arrives as a JSON string and is parsed into a UserInfo. The numeric
                    // id becomes a String user id through String.valueOf.
                    troopsChangeNotifyRes.setUserInfo(DataJsonTranslation.jsonToObject(troopsChangeNotify.getUserInfo(), UserInfo.class));
                    troopsChangeNotifyRes.setUserId(String.valueOf(troopsChangeNotify.getYunvaId()));
                    troopsChangeNotifyRes.setTroopsId(troopsChangeNotify.getTroopsId());
                    retMsg = troopsChangeNotifyRes;
                    break;
                }
                case 19:{//用户状态通知
                    UserStateNotify userStateNotify = (UserStateNotify) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.UserStateNotify userStateNotifyRes = new com.quadatra.voice.lib.model.msgv1.UserStateNotify();
                    // App id and room id are not taken from the notify. They come from AppConfig2,
                    // with the room id filled from its token.
                    userStateNotifyRes.setAppId(AppConfig2.getInstance().getAppId());
                    userStateNotifyRes.setRoomId(AppConfig2.getInstance().getToken());
                    userStateNotifyRes.setUserId(String.valueOf(userStateNotify.getYunvaId()));
                    userStateNotifyRes.setMsg(userStateNotify.getMsg());
                    userStateNotifyRes.setState(userStateNotify.getState());
                    userStateNotifyRes.setTroopsId(userStateNotify.getTroopsId());
                    userStateNotifyRes.setType(userStateNotify.getType());
                    retMsg = userStateNotifyRes;
                    break;
                }
                case 23: {// 模式变更通知
                    // A mode change notify copies leader mode, mode and nickname, and turns the
                    // numeric id into a String user id.
                    ModeChangeNotify modeChangeNotify = (ModeChangeNotify) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.ModeChangeNotify modeChangeNotifyRes = new com.quadatra.voice.lib.model.msgv1.ModeChangeNotify();
                    modeChangeNotifyRes.setLeaderMode(modeChangeNotify.getLeaderMode());
                    modeChangeNotifyRes.setMode(modeChangeNotify.getMode());
                    modeChangeNotifyRes.setNickname(modeChangeNotify.getNickname());
                    modeChangeNotifyRes.setUserId(String.valueOf(modeChangeNotify.getYunvaId()));
                    retMsg = modeChangeNotifyRes;
                    break;
                }
                case 35: {//麦克风状态通知
                    MicStateNotify micStateNotify = (MicStateNotify) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.MicStateNotify micStateNotifyRes = new com.quadatra.voice.lib.model.msgv1.MicStateNotify();
                    // Integer.valueOf parses the string action type. A null or non-numeric value
                    // throws NumberFormatException, which nothing here catches, so it leaves
                    // convert.
                    micStateNotifyRes.setActionType(Integer.valueOf(micStateNotify.getActionType()));
                    micStateNotifyRes.setUserId(String.valueOf(micStateNotify.getYunvaId()));
                    micStateNotifyRes.setUserInfo(DataJsonTranslation.jsonToObject(micStateNotify.getUserInfo(), UserInfo.class));
                    retMsg = micStateNotifyRes;
                    break;
                }
                case 4105:{//普通文本消息通知
                    TextMessageNotify textMessageNotify = (TextMessageNotify) tlvSignal;
                    MultiMessage multiMessage = new MultiMessage();
                    // The message type follows from which parts are present: text and rich text
                    // give 3, text alone gives 1, and rich text alone gives 2. With neither part,
                    // setMsgType is never called, and the type stays at whatever MultiMessage
                    // starts with.
                    if (textMessageNotify.getText() != null) {
                        if (textMessageNotify.getRichText() != null) {
                            multiMessage.setMsgType((byte)3);
                        }else {
                            multiMessage.setMsgType((byte)1);
                        }
                    }else{
                        if (textMessageNotify.getRichText() != null) {
                            multiMessage.setMsgType((byte)2);
                        }
                    }
                    multiMessage.setRoomId(AppConfig2.getInstance().getToken());
                    multiMessage.setTextMsg(textMessageNotify.getText());
                    // The rich text goes into the voiceUrl field and the expand value into ext2.
                    // Both are copied as they are, null included.
                    multiMessage.setVoiceUrl(textMessageNotify.getRichText());
                    multiMessage.setExt2(textMessageNotify.getExpand());
                    multiMessage.setUserId(String.valueOf(textMessageNotify.getYunvaId()));
                    retMsg = multiMessage;
                    break;
                }
                case 32:{//队伍列表响应
                    GetTroopsListResp getTroopsListResp = (GetTroopsListResp) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.GetTroopsListResp getTroopsListRespRes = new com.quadatra.voice.lib.model.msgv1.GetTroopsListResp();
                    getTroopsListRespRes.setMsg(getTroopsListResp.getMsg());
                    getTroopsListRespRes.setResult(getTroopsListResp.getResult());
                    // The list is built even when thirdUsers is null, so the result always holds a
                    // list, empty in that case. Each JSON string becomes one UserMicInfo, in the
                    // order received.
                    List<UserMicInfo> userMicInfoList = new ArrayList<>();
                    if (getTroopsListResp.getThirdUsers() != null){
                        for (String item : getTroopsListResp.getThirdUsers()){
                            UserMicInfo userMicInfo = DataJsonTranslation.jsonToObject(item, UserMicInfo.class);
                            userMicInfoList.add(userMicInfo);
                        }
                    }
                    getTroopsListRespRes.setThirdUsers(userMicInfoList);
                    retMsg = getTroopsListRespRes;
                    break;
                }
                case 37:{//禁言响应
                    ShutupResp shutupResp = (ShutupResp) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.ShutupResp shutupRespRes = new com.quadatra.voice.lib.model.msgv1.ShutupResp();
                    // The serial number comes from the signal header's message id, not from the
                    // body.
                    shutupRespRes.setMessageSerialNum(shutupResp.getHeader().getMessageId());
                    shutupRespRes.setMsg(shutupResp.getMsg());
                    shutupRespRes.setResult(shutupResp.getResult());
                    retMsg = shutupRespRes;
                    break;
                }
                case 4117:{//禁言通知
                    ShutupNotify shutupNotify = (ShutupNotify) tlvSignal;
                    com.quadatra.voice.lib.model.msgv1.ShutupNotify shutupNotifyRes = new com.quadatra.voice.lib.model.msgv1.ShutupNotify();
                    shutupNotifyRes.setMsgType(shutupNotify.getMsgType());
                    // The numeric target id is stored as a String through String.valueOf. For
                    // example, 1001 becomes "1001".
                    shutupNotifyRes.setTargetUserId(String.valueOf(shutupNotify.getTargetYunvaId()));
                    shutupNotifyRes.setTimeout(shutupNotify.getTimeout());
                    shutupNotifyRes.setType(shutupNotify.getType());
                    shutupNotifyRes.setMessageSerialNum(shutupNotify.getHeader().getMessageId());
                    retMsg = shutupNotifyRes;
                    break;
                }
            }
        }
        // The result stays null when the signal was null or its code matched no case.
        return retMsg;
    }
}
