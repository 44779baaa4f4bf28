package sdk.internal.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * Reports the system Bluetooth switch to QNBleStateListener with the same values as
 * QNBleApi.getCurSystemBleState: on, off, and Unknown while turning on or off.
 */
public class BleStateReceiver extends BroadcastReceiver {

    private QNBleStateListener listener;

    public void setListener(QNBleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered by initSdk, before the app may have set a listener.
        QNBleStateListener listener = this.listener;
        if (listener == null) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            listener.onBleSystemState(QNBLEState.PoweredOn);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            listener.onBleSystemState(QNBLEState.PoweredOff);
        } else {
            listener.onBleSystemState(QNBLEState.Unknown);
        }
    }
}
