/*
 * Connects an upper layer of v1 TlvSignal objects to a replaceable TCP client, encoding outgoing
 * signals with TlvManagerV1 and decoding the client's bytes back for one callback. Unlike the
 * other connections, its heartbeat ignores transport type. Each tick sends a parameterless
 * request, any code-2 message is consumed as the reply without reaching the callback, and a
 * timeout is always reported as state 8. Status events are re-posted on a handler, and the
 * heartbeat starts only through startHeartbeat.
 */
package com.quadatra.voice.lib.connection;

import android.os.Handler;

import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.HeartbeatReq;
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
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

public class TlvV1Connection implements IConnect,IConnectCallBack {
    /**
     * Byte transport, replaceable through setTcpClient. Parameters and connection state are read
     * from whichever client is current.
     */
    private IConnect<NetMessage> tcpClient = new DefaultTcpClient();
    private IConnectCallBack<TlvSignal> callback;

    private boolean connecting = false;
    private Handler handler;
    /**
     * Holds the last request sent. Replies are never matched against it.
     */
    private HeartbeatReq heartbeatReq;

    private HeartBeatLogic.EventCallback heartbeatCallback = new HeartBeatLogic.EventCallback() {
        @Override
        public void onEvent(int event) {
            switch(event){
                case 1:
                    //发送心跳
                    heartbeatReq = MessageBuilderV1.buildHeartbeatReq();
                    sendSignal(heartbeatReq);
                    break;
                case 0:
                    // Every transport reports a timeout as state 8. The callback must already be
                    // set, since it is called without a null check.
                    MLog.i("Type : "+getConnectionParam().getType()+ " heart beat timeout ,reconnect");
                    //心跳超时
                    callback.onConnectionStatus(new ConnectionState(8));
                    break;
                default:
                    break;
            }
        }
    };



    private HeartBeatLogic heartbeat = new DefaultHeartbeatLogic();

    /**
     * The client delivers NetMessages and the upper layer sends v1 TlvSignals; any other type
     * fails the cast.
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

    public TlvV1Connection(){
        heartbeat.setEventCallback(heartbeatCallback);

    }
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
            // Creates only the posting handler when none was set; the heartbeat is not given one.
            handler = new Handler(CommonLib.getInstance().getBackLooper());
        }
        openConnection();
    }

    //打开网络链接
    private void openConnection(){
            // Registering first routes the client's events through the decode and status methods
            // below.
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
         // The heartbeat stops before the client closes, so no later tick turns into a failed-send
         // report.
         heartbeat.stopHeartBeat();
        tcpClient.disConnect();
    }

    @Override
    public void setConnectCallBack(IConnectCallBack connectCallBack) {
        this.callback = connectCallBack;
    }


    /**
     * One NetMessage is refilled for every send. The synchronized block keeps two callers from
     * refilling it at once.
     */
    private NetMessage sendMessage;

    public void sendSignal(TlvSignal signal){
        synchronized (this){
            // A null signal is never encoded. Like a send while disconnected, it is reported to
            // the callback as a failed send, unchanged.
            if(tcpClient.isConnected()&&signal!=null){
                int code = signal.getMsgCode();
                // Codes 1 and 4103 skip the debug log; every other outgoing signal is logged as
                // JSON with its class name.
                if (code != 1
                        && code != 4103) {
                    MLog.d(signal.getClass().getSimpleName()+"  sendData ： " + DataJsonTranslation.objectToJson(signal));
                }
                if (sendMessage == null) {
                    sendMessage = new NetMessage();
                }
                sendMessage.fromData(TlvManagerV1.getInstance().encodeData(signal));
                tcpClient.sendData(sendMessage);
            }else{
                if(null !=callback){
                    callback.onSend(false,signal);
                }
            }
        }

    }

    public void handleIncoming(NetMessage msg){
        TlvSignal signal = TlvManagerV1.getInstance().decode(msg.getBytes());

        if (null != signal && null != signal.getHeader() ) {
            switch (signal.getHeader().getMsgCode()){
                // Code 2 only feeds the heartbeat and is not forwarded, with no timestamp check,
                // so any code-2 message counts as a reply. Every other code reaches the callback.
                case 2:
                    //心跳返回
                    heartbeat.notifyRes();

                    break;
                default:
                    if(null != callback){
                        callback.onReceive(signal);
                    }
                    break;
            }

        }
    }

    public void handleSent(boolean status, NetMessage msg){
        // Sent bytes are decoded back to hand the callback a signal. Undecodable sends are not
        // reported.
        TlvSignal signal = TlvManagerV1.getInstance().decode(msg.getBytes());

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
        // Needs a handler from setHandler or connect. Status work then runs on that handler's
        // looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MLog.i("Type : "+getConnectionParam().getType()+ " Connection State : "+state.connectionState);
                switch(state.connectionState){
                    // Only state 2 stops the heartbeat, and no state starts it. Every state then
                    // goes to the callback.
                    case 2:
                        heartbeat.stopHeartBeat();
                        break;
                }
                callback.onConnectionStatus(state);
            }
        });
    }
}
