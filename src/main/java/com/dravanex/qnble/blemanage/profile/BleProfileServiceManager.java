package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Locale;

/**
 * Base of the per-protocol connection managers: owns one BleManager and turns its link events
 * into the local broadcasts that the SDK's receivers listen to, each with the device address.
 * Link states share one number space with the measure states: -1 link loss, 0 disconnected,
 * 1 connected, 2 connecting, 3 disconnecting.
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {
    private static final String LOG_TAG = "BleProfileServiceManager";
    private static final String BLE_PREFIX = "com.dravanex.ble.";
    private static final int STATE_LINK_LOSS = -1;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCONNECTING = 3;
    private static final long CONNECT_TIMEOUT_MS = 15000;
    /** GATT_ERROR, also used when the connection cannot be started at all. */
    private static final int GATT_ERROR = 133;

    protected Context mContext;
    protected String mDeviceAddress;
    protected boolean mConnected;
    protected Handler mHandler;
    private final BleManager mLinkManager;
    /** Address of the link, kept for its broadcasts: subclasses clear mDeviceAddress in onDestroy. */
    private String mLinkAddress;
    private final Runnable mConnectTimeout = this::onConnectTimeout;

    /**
     * No side effects: some callers build a manager only to destroy it at once.
     */
    @SuppressWarnings("unchecked")
    protected BleProfileServiceManager(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mLinkManager = initializeManager();
        // Each subclass also implements its manager's callback interface.
        mLinkManager.setGattCallbacks(this);
    }

    protected abstract BleManager initializeManager();

    /**
     * Connects to the address and reports connecting; the connection must come up within
     * CONNECT_TIMEOUT_MS or BROADCAST_CONNECT_OUTTIME is sent. A repeated call for the same device
     * keeps the link or attempt under way. An address the app made up (buildFlutterDevice) may be
     * malformed; it is reported as an error.
     */
    protected void onStart(String address) {
        mHandler.removeCallbacks(mConnectTimeout);
        String mac = address.toUpperCase(Locale.US);
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            mLinkAddress = mac;
            onError("cannot connect to " + address, GATT_ERROR);
            return;
        }
        if (!mac.equals(mLinkAddress)) {
            // A link to another scale ends first, reported under its own address.
            mLinkManager.close();
        }
        mLinkAddress = mac;
        if (mLinkManager.connect(adapter.getRemoteDevice(mac)) && !mLinkManager.isConnected()) {
            mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT_MS);
        }
    }

    /**
     * Ends the link whatever its state, and releases the GATT client. Safe to repeat and before
     * onStart. Also drops everything posted on mHandler.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mLinkManager.disconnect();
        mLinkManager.close();
        mConnected = false;
    }

    private void onConnectTimeout() {
        if (mLinkManager.isConnected()) {
            return;
        }
        QNLogUtils.logAndWrite(LOG_TAG, "connect timeout " + mLinkAddress);
        mLinkManager.close();
        send(new Intent(BLE_PREFIX + "BROADCAST_CONNECT_OUTTIME"));
    }

    @Override
    public void onDeviceConnecting() {
        sendState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        mHandler.removeCallbacks(mConnectTimeout);
        sendState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        sendState(STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        linkEnded(STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur() {
        linkEnded(STATE_LINK_LOSS);
    }

    @Override
    public void onServicesDiscovered() {
        send(new Intent(BLE_PREFIX + "BROADCAST_SERVICES_DISCOVERED"));
    }

    @Override
    public void onDeviceReady() {
        send(new Intent(BLE_PREFIX + "DEVICE_READY"));
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.logAndWrite(LOG_TAG, "error " + errorCode + ": " + message);
        mHandler.removeCallbacks(mConnectTimeout);
        Intent intent = new Intent(BLE_PREFIX + "BROADCAST_ERROR");
        intent.putExtra(BLE_PREFIX + "EXTRA_ERROR_CODE", errorCode);
        intent.putExtra(BLE_PREFIX + "EXTRA_ERROR_MESSAGE", message);
        send(intent);
    }

    private void linkEnded(int state) {
        mConnected = false;
        mHandler.removeCallbacks(mConnectTimeout);
        sendState(state);
    }

    private void sendState(int state) {
        send(new Intent(BLE_PREFIX + "BROADCAST_CONNECTION_STATE").putExtra(BLE_PREFIX + "EXTRA_CONNECTION_STATE", state));
    }

    private void send(Intent intent) {
        intent.putExtra(BLE_PREFIX + "EXTRA_DEVICE_ADDRESS", mLinkAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
