/*
 * Reports every connectivity broadcast to one NetStatusCallback as the network type NetworkUtil
 * reads at that moment, gated by an enable flag the caller toggles. register subscribes once and
 * remembers the context so unRegister can undo it; a second register while registered is ignored.
 */
package com.lib.commonlib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.lib.commonlib.utils.network.NetworkUtil;

/**
 * Reports connectivity changes as NetworkUtil's codes: 0 none, 1 Wi-Fi, 2 mobile.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

    public interface NetStatusCallback {
        void onStatus(int status);
    }

    private NetStatusCallback netStatusCallback;

    /**
     * Volatile because setEnable runs on the caller's thread while onReceive reads it on the main
     * thread; it starts false, so nothing is reported until setEnable(true).
     */
    private volatile boolean enable;

    private Context context;

    public void setNetStatusCallback(NetStatusCallback netStatusCallback) {
        this.netStatusCallback = netStatusCallback;
    }

    /**
     * While disabled, changes are not reported.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public synchronized void register(Context context) {
        if (this.context != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        this.context = context;
    }

    public synchronized void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetStatusCallback callback = netStatusCallback;
        if (enable && callback != null) {
            // The type is read fresh rather than taken from the intent, so repeated broadcasts for
            // the same network report the same value again.
            callback.onStatus(NetworkUtil.getNetWorkType(context));
        }
    }
}
