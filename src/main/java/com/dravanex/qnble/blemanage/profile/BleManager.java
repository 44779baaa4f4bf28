package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT client link to a scale: connect, discover services, check them with the subclass,
 * run its init queue of notification/indication requests one at a time, then report the device
 * ready. Reads, writes and descriptor writes are the subclass's; their completions come back
 * through the hooks of its {@link BleManagerGattCallback}, always, also when the operation failed,
 * because the subclasses' command queues only advance from there.
 * <p>
 * GATT callbacks arrive on a binder thread. They are posted to the main looper, so every hook and
 * every {@link BleManagerCallbacks} call runs there; values of notifications and reads are copied
 * first, so a later packet cannot overwrite one not yet handled.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String LOG_TAG = "BleManager";
    /** Client Characteristic Configuration descriptor, which switches notifications on and off. */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** GATT_ERROR, the code reported when the connection cannot even be started. */
    private static final int CONNECT_FAILED = 133;

    private final Context mAppContext;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    protected E mCallbacks;
    private BleManagerGattCallback mGattHooks;
    private BluetoothGatt mGatt;
    private String mTargetAddress;
    private boolean mLinkUp;
    private boolean mUserDisconnect;
    private Queue<Request> mInitQueue;

    /** The service managers pass their application context. */
    protected BleManager(Context context) {
        // getGattCallback() is fetched at connect time: subclass fields are not set yet here.
        mAppContext = context;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    /** Must be set before connect; it receives the link events. */
    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    public boolean isConnected() {
        return mLinkUp;
    }

    /**
     * Starts a connection. A repeated call for the device already linked or being linked is
     * ignored and returns true; a link to another device is closed first.
     */
    public boolean connect(BluetoothDevice device) {
        if (mGatt != null) {
            if (device.getAddress().equals(mTargetAddress)) {
                return true;
            }
            close();
        }
        mGattHooks = getGattCallback();
        mUserDisconnect = false;
        mTargetAddress = device.getAddress();
        QNLogUtils.logAndWrite(LOG_TAG, "connect " + mTargetAddress);
        deliver(() -> mCallbacks.onDeviceConnecting());
        // autoConnect false: a direct connection, which fails instead of waiting for ever.
        mGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(mAppContext, false, mGattProxy, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(mAppContext, false, mGattProxy);
        if (mGatt == null) {
            mTargetAddress = null;
            deliver(() -> mCallbacks.onError("connectGatt failed", CONNECT_FAILED));
            return false;
        }
        return true;
    }

    /**
     * Asks the device to drop the link; the end is reported as disconnected. Safe without a link,
     * and after close().
     */
    public boolean disconnect() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return false;
        }
        if (mUserDisconnect) {
            return true;
        }
        mUserDisconnect = true;
        if (!mLinkUp) {
            // A cancelled connection attempt gets no callback, so it ends here.
            close();
            deliver(() -> mCallbacks.onDeviceDisconnected());
            return true;
        }
        deliver(() -> mCallbacks.onDeviceDisconnecting());
        gatt.disconnect();
        return true;
    }

    /**
     * Releases the GATT client, so no client slot leaks. A link that was still up is reported as
     * disconnected here, because a closed client gets no more callbacks. Idempotent.
     */
    public void close() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mInitQueue = null;
        mTargetAddress = null;
        if (gatt == null) {
            return;
        }
        gatt.close();
        if (mLinkUp) {
            mLinkUp = false;
            final BleManagerGattCallback hooks = mGattHooks;
            deliver(() -> {
                hooks.onDeviceDisconnected();
                mCallbacks.onDeviceDisconnected();
            });
        }
    }

    /** False without a link or a characteristic; the subclasses' command queues check it. */
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatt;
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /** Writes the value already set on the characteristic. */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = mGatt;
        return gatt != null && characteristic != null && gatt.writeCharacteristic(characteristic);
    }

    protected boolean enableIndications(BluetoothGattCharacteristic characteristic) {
        return writeCccd(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    protected boolean disableIndications(BluetoothGattCharacteristic characteristic) {
        return writeCccd(characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /** Null when the service or the characteristic is absent. */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    /**
     * Turns the local notification on or off and writes the CCCD. The descriptor keeps the value,
     * which later tells an indication from a notification. The result arrives in onDescribeWrite.
     */
    private boolean writeCccd(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || characteristic == null) {
            return false;
        }
        gatt.setCharacteristicNotification(characteristic,
                !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /** Starts the next init request; a request that cannot start is skipped, so none stalls. */
    private void nextInitRequest() {
        Queue<Request> queue = mInitQueue;
        if (queue == null) {
            return;
        }
        Request request;
        while ((request = queue.poll()) != null) {
            if (writeCccd(request.characteristic, request.indicate
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
        }
        mInitQueue = null;
        QNLogUtils.logAndWrite(LOG_TAG, "device ready");
        mCallbacks.onDeviceReady();
    }

    private void handleConnectionState(BluetoothGatt gatt, int status, int newState) {
        QNLogUtils.logAndWrite(LOG_TAG, "connection state " + newState + ", status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (mLinkUp) {
                return;
            }
            mLinkUp = true;
            // Connected is reported before discovery: the listeners build their decoders here.
            mCallbacks.onDeviceConnected();
            if (mGatt == gatt && !gatt.discoverServices()) {
                mCallbacks.onError("discoverServices failed", BluetoothGatt.GATT_FAILURE);
                disconnect();
            }
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        boolean wasUp = mLinkUp;
        mLinkUp = false;
        mGatt = null;
        mInitQueue = null;
        mTargetAddress = null;
        gatt.close();
        mGattHooks.onDeviceDisconnected();
        if (mUserDisconnect || status == BluetoothGatt.GATT_SUCCESS) {
            mCallbacks.onDeviceDisconnected();
        } else if (wasUp) {
            mCallbacks.onLinklossOccur();
        } else {
            mCallbacks.onError("connection failed", status);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mCallbacks.onError("service discovery failed", status);
            disconnect();
            return;
        }
        if (!mGattHooks.isRequiredServiceSupported(gatt)) {
            mCallbacks.onError("required services not found", BluetoothGatt.GATT_FAILURE);
            disconnect();
            return;
        }
        mCallbacks.onServicesDiscovered();
        Queue<Request> queue = mGattHooks.initGatt(gatt);
        mInitQueue = queue != null ? queue : new LinkedList<>();
        nextInitRequest();
    }

    private void handleChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value != null) {
            characteristic.setValue(value);
        }
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
        if (cccd != null && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            mGattHooks.onCharacteristicIndicated(gatt, characteristic);
        } else {
            mGattHooks.onCharacteristicNotified(gatt, characteristic);
        }
    }

    private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value != null) {
            characteristic.setValue(value);
        }
        mGattHooks.onCharacteristicRead(gatt, characteristic);
    }

    /** Runs now on the main thread, otherwise posts there. */
    private void deliver(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mUiHandler.post(r);
        }
    }

    /** Posts a GATT event to the main looper; events of a client closed meanwhile are dropped. */
    private void post(final BluetoothGatt gatt, final Runnable r) {
        mUiHandler.post(() -> {
            if (gatt == mGatt && mGattHooks != null) {
                r.run();
            }
        });
    }

    private static byte[] copy(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * The object handed to connectGatt. Android 13+ calls the variants that carry the value; they
     * are overridden here without calling the old ones, so no event is handled twice.
     */
    private final BluetoothGattCallback mGattProxy = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(gatt, () -> handleConnectionState(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(gatt, () -> handleServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] v = copy(value);
            post(gatt, () -> handleRead(gatt, c, v));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] v = copy(c.getValue());
            post(gatt, () -> handleRead(gatt, c, v));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            byte[] v = copy(value);
            post(gatt, () -> handleChanged(gatt, c, v));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            byte[] v = copy(c.getValue());
            post(gatt, () -> handleChanged(gatt, c, v));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            post(gatt, () -> mGattHooks.onCharacteristicWrite(gatt, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            post(gatt, () -> {
                mGattHooks.onDescribeWrite(gatt, d);
                nextInitRequest();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(gatt, () -> mGattHooks.onMtuChanged(gatt, mtu, status));
        }
    };

    /**
     * The subclass's side of the link. Hooks run on the main looper. onMtuChanged is forwarded to
     * this object unchanged (the OTA-capable managers override it); the framework write completion
     * reaches the two-argument onCharacteristicWrite unless overridden.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /** Looks up the characteristics after each discovery; false rejects the device. */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /** Notification and indication requests, run in order after a successful check. */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        protected void onDeviceDisconnected() {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        /** Every descriptor write completion, from the init queue and from enable/disableIndications. */
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicWrite(gatt, characteristic);
        }
    }

    /** One step of the init queue: enable notifications or indications on a characteristic. */
    public static final class Request {
        private final BluetoothGattCharacteristic characteristic;
        private final boolean indicate;

        private Request(BluetoothGattCharacteristic characteristic, boolean indicate) {
            this.characteristic = characteristic;
            this.indicate = indicate;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(characteristic, false);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(characteristic, true);
        }
    }
}
