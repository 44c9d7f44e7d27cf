/*
 * Turns audio-route broadcasts into one of four int codes for a single StatusCallback: register
 * subscribes once to headset-plug, Bluetooth headset and A2DP connection changes and the volume
 * broadcast, and onReceive maps each intent to a code. The context used to register is kept so
 * unRegister can undo it, and a second register while registered does nothing. Only the code is
 * passed on, not which device or stream changed.
 */
package com.lib.commonlib.broadcast;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Watches audio routing: wired headset, Bluetooth headset/A2DP and volume changes.
 */
public class AudioStatusReceiver extends BroadcastReceiver {

    /** A wired headset was plugged in or out. */
    public static final int STATUS_WIRED_HEADSET = 1;
    /** A Bluetooth headset or A2DP device connected. */
    public static final int STATUS_BLUETOOTH_CONNECTED = 2;
    /** A Bluetooth headset or A2DP device disconnected. */
    public static final int STATUS_BLUETOOTH_DISCONNECTED = 3;
    /** A stream volume changed. */
    public static final int STATUS_VOLUME_CHANGED = 4;

    /**
     * The same string goes into the filter and is matched in onReceive, so the two must stay
     * equal.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public interface StatusCallback {
        void onStatus(int status);
    }

    private StatusCallback statusCallback;

    private Context context;

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public synchronized void register(Context context) {
        if (this.context != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(VOLUME_CHANGED_ACTION);
        // Android 13 added the registerReceiver overload that takes an export flag; older releases
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        // Set only after registerReceiver returns, so if it throws the receiver stays marked
        // unregistered and a later register can try again.
        this.context = context;
    }

    /**
     * Safe to call when register never ran.
     */
    public synchronized void unRegister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local so a concurrent setStatusCallback(null) can't turn the calls
        // below into a null call.
        StatusCallback callback = statusCallback;
        String action = intent.getAction();
        if (callback == null || action == null) {
            return;
        }
        switch (action) {
            case AudioManager.ACTION_HEADSET_PLUG:
                callback.onStatus(STATUS_WIRED_HEADSET);
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                // A missing extra counts as disconnected; in-between states such as connecting or
                // disconnecting match neither branch and are dropped, so only the final connected
                // or disconnected state produces a callback.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    callback.onStatus(STATUS_BLUETOOTH_CONNECTED);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    callback.onStatus(STATUS_BLUETOOTH_DISCONNECTED);
                }
                break;
            case VOLUME_CHANGED_ACTION:
                callback.onStatus(STATUS_VOLUME_CHANGED);
                break;
            default:
                break;
        }
    }
}
