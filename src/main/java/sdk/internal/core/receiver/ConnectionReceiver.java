package sdk.internal.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

/**
 * Turns the link broadcasts of the device being connected into QNBleConnectionChangeListener
 * calls. The same state action also carries measure states (5 and up), which are left to the data
 * receiver; a link state equal to the last one reported is not repeated. It also keeps the WiFi
 * settings given to QNBleApi.connectDeviceSetWiFi.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private static final String BLE_PREFIX = "com.dravanex.ble.";
    private static final int NO_STATE = Integer.MIN_VALUE;

    private QNBleConnectionChangeListener listener;
    private QNBleDevice device;
    private QNWiFiConfig wifiConfig;
    private int lastState = NO_STATE;

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Each connect starts the states afresh: a failed or timed-out attempt ends without a
     * disconnected state, so a retry's "connecting" would otherwise be taken for a repeat.
     */
    public void setDevice(QNBleDevice device) {
        lastState = NO_STATE;
        this.device = device;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        QNBleDevice device = this.device;
        QNBleConnectionChangeListener listener = this.listener;
        if (device == null || listener == null) return;
        String mac = intent.getStringExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS");
        boolean isError = (BLE_PREFIX + "BROADCAST_ERROR").equals(intent.getAction());
        // Errors raised without a known address belong to the device being connected.
        if (!(isError && TextUtils.isEmpty(mac)) && !device.getMac().equalsIgnoreCase(mac)) {
            return;
        }
        switch (intent.getAction()) {
            case BLE_PREFIX + "BROADCAST_CONNECTION_STATE":
                int state = intent.getIntExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", NO_STATE);
                if (state < -1 || state > 3 || state == lastState) return;
                lastState = state;
                if (state == 1) listener.onConnected(device);
                else if (state == 2) listener.onConnecting(device);
                else if (state == 3) listener.onDisconnecting(device);
                else listener.onDisconnected(device); // 0, or -1 link loss
                break;
            case BLE_PREFIX + "BROADCAST_SERVICES_DISCOVERED":
                listener.onServiceSearchComplete(device);
                break;
            case BLE_PREFIX + "DEVICE_READY":
                listener.onDeviceReady(device);
                break;
            case BLE_PREFIX + "BROADCAST_CONNECT_OUTTIME":
                listener.onConnectError(device, -1);
                break;
            case BLE_PREFIX + "BROADCAST_ERROR":
                listener.onConnectError(device, intent.getIntExtra(BLE_PREFIX + "EXTRA_ERROR_CODE", 0));
                break;
            default:
                break;
        }
    }
}
