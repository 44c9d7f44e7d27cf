/*
 * Bridges an upper layer of TlvSignal objects to a byte-level TCP-style client. Each outgoing
 * signal is encoded by TlvManager into a new NetMessage, and the client's received and sent bytes
 * are decoded back into signals for one callback. A heartbeat runs beside the link: each tick
 * sends a fresh request, a code-153 reply with a matching timestamp counts as its answer, and a
 * timeout is reported upward only over TCP. Status events are re-posted on a handler that callers
 * may supply through setHandler, which also drives the heartbeat.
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
import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.TlvManager;
import com.renvatec.tlv.signal.TlvSignal;

public class SessionConnection implements IConnect,IConnectCallBack {
    /**
     * Byte transport, replaceable through setTcpClient. Connection state and parameters are read
     * from whichever client is current.
     */
    private IConnect<NetMessage> tcpClient = new DefaultTcpClient();
    /**
     * Receives decoded signals and states. It must be set before status events arrive, since
     * onConnectionStatus calls it unguarded.
     */
    private IConnectCallBack<TlvSignal> callback;

    private boolean connecting = false;
    private Handler handler;
    /**
     * The newest heartbeat request; reply timestamps are matched against it.
     */
    private HeartbeatReq heartbeatReq;

    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {
        @Override
        public void onEvent(int event) {
            switch(event){
                case 1:
                    //发送心跳
                    heartbeatReq = MessageBuilder.builderHeartbeatReq(getConnectionParam().getType());
                    // Only UDP requests carry the session id from the connection parameters.
                    if ("UDP".equals(getConnectionParam().getType())) {
                        heartbeatReq.setSessionId(getConnectionParam().getSessionId());
                    }
                    sendSignal(heartbeatReq);
                    break;
                case 0:
                    MLog.i("Type : "+getConnectionParam().getType()+ " heart beat timeout ,reconnect");
                    //心跳超时
                    if("TCP".equals(getConnectionParam().getType())) {
                        // A TCP timeout is reported upward as state 8; a UDP timeout is only
                        // logged.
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
     * The client delivers NetMessages and the upper layer sends TlvSignals; any other type fails
     * the cast.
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

    public SessionConnection(){
        heartbeat.setEventCallback(heartbeatCallback);

    }
    /**
     * Call before setConfigParam and connect, because parameters are held by the client and are
     * not carried over to a replacement.
     */
    public void setTcpClient(IConnect tcpClient){
        this.tcpClient = tcpClient;
    }

    /**
     * The same handler posts status events and drives the heartbeat. The heartbeat gets a handler
     * only from here.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
        heartbeat.setHandler(handler);
    }

    public void startHeartbeat(){
        heartbeat.startHeartBeat();
    }


    /**--------------------  inherit methods   ------------------------*/
    @Override
    public boolean isConnected() {
       return  tcpClient.isConnected();
    }

    @Override
    public void setConfigParam(ConnectionParam configParam) {
        tcpClient.setConfigParam(configParam);
    }


    @Override
    public ConnectionParam getConnectionParam() {
        return tcpClient.getConnectionParam();
    }

    @Override
    public void connect() {
        connecting = true;
        if(handler == null) {
            // Only the posting handler is created when none was set; connect never gives the
            // heartbeat a handler.
            handler = new Handler(CommonLib.getInstance().getBackLooper());
        }
        openConnection();
    }

    //打开网络链接
    private void openConnection(){
            // Registering first routes the client's receive, send and status events through the
            // methods below.
            tcpClient.setConnectCallBack(this);
            tcpClient.connect();
    }

    @Override
    public void disConnect() {
        connecting = false;
        closeConnection();
    }

    //关闭网络链接
     private void closeConnection(){
         // The heartbeat stops before the client closes, so no tick reaches a closed client and
         // comes back as a failed send.
         heartbeat.stopHeartBeat();
        tcpClient.disConnect();
    }

    @Override
    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.callback = connectCallBack;
    }


    public void sendSignal(TlvSignal signal){
        if(tcpClient.isConnected()){
            // A signal with no header or no message code throws NullPointerException here, before
            // anything is encoded.
            signal.getHeader().getMsgCode().intValue();
            // A new NetMessage is made for each send, so no buffer is shared between callers and
            // the method needs no lock.
            NetMessage msg = new NetMessage(TlvManager.getInstance().encodeData(signal));
            tcpClient.sendData(msg);
        }else{
              // While disconnected, the unencoded signal is returned to the callback as a failed
              // send.
              if(null !=callback){
                  callback.onSend(false,signal);
              }
        }
    }

    public void handleIncoming(NetMessage msg){
        TlvSignal signal = TlvManager.getInstance().decode(msg.getBytes());

        // A null decode or a headerless signal is dropped silently.
        if (null != signal && null != signal.getHeader() ) {
            switch (signal.getHeader().getMsgCode()){
                case 153:
                    //心跳返回
                    HeartbeatResp resp = (HeartbeatResp)signal;
                    // Example: request A (t1) is replaced by B (t2) before A's reply arrives; that
                    // reply carries t1, fails the check, and does not count.
                    if (null != heartbeatReq && resp.getTimestamp() == heartbeatReq.getTimestamp()) {
                        heartbeat.notifyRes();
                    }
                    break;
                default:
                    "TCP".equals(getConnectionParam().getType());
                    break;
            }


            // Every decoded signal is forwarded, heartbeat replies included.
            if(null != callback){
               callback.onReceive(signal);
            }
        }
    }

    public void handleSent(boolean status, NetMessage msg){
        // Sent bytes are decoded back so the callback sees the TlvSignal. Undecodable sends are
        // not reported.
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
        // Needs a handler from setHandler or connect. Status work runs on that handler's looper.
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
                    // Only state 2 stops the heartbeat. Every state is then passed to the
                    // callback.
                    case 2:
                        heartbeat.stopHeartBeat();
                        break;
                }
                callback.onConnectionStatus(state);
            }
        });
    }
}
