/*
 * Bridges an upper layer that works with TlvSignal objects to a byte-level client. Outgoing
 * signals are encoded by TlvManager into one reused NetMessage, and the client's received and sent
 * bytes are decoded back into signals before they reach the single registered callback. A
 * heartbeat runs beside the link: each tick builds a request whose timestamp a code-153 reply must
 * echo, and a timeout is reported upward only over TCP. Client status events are re-posted onto a
 * background-looper handler, where UDP starts the heartbeat on state 0 and states 2 and 5 stop it.
 */
package com.quadatra.voice.lib.connection;

import android.os.Handler;

import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatReq;
import com.quadatra.voice.lib.tlv.protocol.HeartbeatResp;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.HeartBeatLogic;
import com.lib.commonlib.net.intefaces.IConnect;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.message.NetMessage;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.net.ping.DefaultHeartbeatLogic;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;

public class ProtocolConnection implements IConnect,IConnectCallBack {
    /**
     * Byte transport, replaceable through setClient. Every connection query and parameter call is
     * forwarded to whichever client is current.
     */
    private IConnect<NetMessage> client = new DefaultTcpClient();
    /**
     * Upper layer that receives decoded signals and connection states. Set it before connect,
     * because onConnectionStatus calls it without a null check.
     */
    private IConnectCallBack<TlvSignal> callback;

    private boolean connecting = false;
    private Handler handler;
    /**
     * The last heartbeat request sent; handleIncoming compares reply timestamps against it.
     */
    private HeartbeatReq heartbeatReq;

    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {
        @Override
        public void onEvent(int event) {
            switch(event){
                case 1:
                    //发送心跳
                    heartbeatReq = MessageBuilder.builderHeartbeatReq(getConnectionParam().getType());
                    // UDP requests carry the session id from the connection parameters; TCP
                    // requests do not.
                    if ("UDP".equals(getConnectionParam().getType())) {
                        heartbeatReq.setSessionId(getConnectionParam().getSessionId());
                    }
                    sendSignal(heartbeatReq);
                    break;
                case 0:
                    MLog.i("Type : "+getConnectionParam().getType()+ " heart beat timeout ,reconnect");
                    //心跳超时
                    if("TCP".equals(getConnectionParam().getType())) {
                        // Only TCP reports the timeout upward, as state 8. For UDP the timeout is
                        // only logged.
                        if (null != callback) {
                            callback.onConnectionStatus(new ConnectionState(8));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };



    private HeartBeatLogic heartbeat = new DefaultHeartbeatLogic();

    /**
     * Events from the client arrive as NetMessages and sends from the upper layer as TlvSignals;
     * any other type fails the cast with ClassCastException.
     */
    @Override
    public void onReceive(Object data) {
        handleIncoming((NetMessage)data);
    }

    @Override
    public void onSend(boolean result, Object data) {
        handleSent(result,(NetMessage)data);
    }

    @Override
    public void sendData(Object obj) {
        sendSignal((TlvSignal)obj);
    }

    public ProtocolConnection(){
        heartbeat.setEventCallback(heartbeatCallback);

    }
    /**
     * Call before setConfigParam and connect: parameters live in the client, so a replaced client
     * does not keep those set on the old one.
     */
    public void setClient(IConnect client){
        this.client = client;
    }

    public void startHeartbeat(){
        heartbeat.startHeartBeat();
    }


    /**--------------------  inherit methods   ------------------------*/
    @Override
    public boolean isConnected() {
       return  client.isConnected();
    }

    @Override
    public void setConfigParam(ConnectionParam configParam) {
        client.setConfigParam(configParam);
    }


    @Override
    public ConnectionParam getConnectionParam() {
        return client.getConnectionParam();
    }

    @Override
    public void connect() {
        connecting = true;
        if(handler == null) {
            // Created only on the first connect, both handlers on CommonLib's background looper.
            // Status reports are posted to handler, so it must exist before the client starts
            // connecting.
            handler = new Handler(CommonLib.getInstance().getBackLooper());
            heartbeat.setHandler(new Handler(CommonLib.getInstance().getBackLooper()));
        }
        openConnection();
    }

    //打开网络链接
    private void openConnection(){
            // Registering this object first routes the client's receive, send and status events
            // through the decode and status steps below.
            client.setConnectCallBack(this);
            client.connect();
    }

    @Override
    public void disConnect() {
        connecting = false;
        closeConnection();
    }

    //关闭网络链接
     private void closeConnection(){
         // Stopping the heartbeat first keeps it from ticking on a closed client, where each tick
         // would reach the callback as a failed send.
         heartbeat.stopHeartBeat();
        client.disConnect();
    }

    @Override
    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.callback = connectCallBack;
    }


    /**
     * One NetMessage reused for every send. sendSignal is synchronized so that two callers cannot
     * refill it at the same time.
     */
    private NetMessage sendMessage;

    public synchronized void sendSignal(TlvSignal signal){
        if(client.isConnected()){
            if(signal.getHeader().getMsgCode()!=5){
            }
            if (sendMessage == null) {
                sendMessage = new NetMessage(TlvManager.getInstance().encodeData(signal));
            } else {
                sendMessage.fromData(TlvManager.getInstance().encodeData(signal));
            }
            client.sendData(sendMessage);
        }else{
              // While disconnected nothing is encoded, and the original signal goes back to the
              // callback as a failed send.
              if(null !=callback){
                  callback.onSend(false,signal);
              }
        }
    }

    public void handleIncoming(NetMessage msg){
        TlvSignal signal = TlvManager.getInstance().decode(msg.getBytes());
        if("TCP".equals(getConnectionParam().getType())) {
            MLog.d("onReceive ： "+DataJsonTranslation.objectToJson(signal));
        }
        // A null decode or a signal with no header is dropped without reaching the callback.
        if (null != signal && null != signal.getHeader() ) {
            switch (signal.getHeader().getMsgCode()){
                // Code 153 is cast to HeartbeatResp and, when it echoes the last request's
                // timestamp, notifies the heartbeat. The signal is still forwarded below.
                case 153:
                    //心跳返回
                    HeartbeatResp resp = (HeartbeatResp)signal;
                    // Example: if request A with timestamp t1 is replaced by B with t2 before A's
                    // reply arrives, that reply fails this check and does not count.
                    if (null != heartbeatReq && resp.getTimestamp() == heartbeatReq.getTimestamp()) {
                        heartbeat.notifyRes();
                    }
                    break;
                default:
                    break;
            }
            if(null != callback){
               callback.onReceive(signal);
            }
        }
    }

    public void handleSent(boolean status, NetMessage msg){
        // The client reports raw bytes, so they are decoded again to hand the callback a
        // TlvSignal. Sends that fail to decode are not reported.
        TlvSignal signal = TlvManager.getInstance().decode(msg.getBytes());

        if (null != signal && null != signal.getHeader() ) {
            switch (signal.getHeader().getMsgCode()) {
                default:
                    break;
            }
            if(null != callback){
                callback.onSend(status,signal);
            }
        }
    }

    @Override
    public void onConnectionStatus(final ConnectionState state) {
        // Needs connect to have run first, since handler is created there. All status handling is
        // moved onto the background looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("Type : "+getConnectionParam().getType()+ " Connection State : "+state.connectionState);
                switch(state.connectionState){
                    case 0:
                        //UDP模式，需要启动心跳.
                        if("UDP".equals(getConnectionParam().getType())) {
                            startHeartbeat();
                        }
                        break;
                    // States 2 and 5 stop the heartbeat. Every state, these included, is then
                    // passed to the callback.
                    case 2:
                    case 5:
                        heartbeat.stopHeartBeat();
                        break;
                }
                callback.onConnectionStatus(state);
            }
        });
    }
}
