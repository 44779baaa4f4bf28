package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BLE link of the standard-protocol body scale: frames arrive as notifications on the read
 * characteristic of UUID_IBT_SERVICES, commands go to its write characteristic. GATT allows one
 * operation at a time, so writes and the battery read share one queue that advances on each
 * completion.
 */
public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {
    private static final String TAG = "ScaleBleManager";
    /** Standard Battery Service and Battery Level; optional on the scale. */
    public static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private BluetoothGattCharacteristic yolandaReadBgc, yolandaWriteBgc, batteryBgc;
    /** A BleCmd without data is a read. */
    private final ConcurrentLinkedQueue<BleCmd> scaleCmdQueue = new ConcurrentLinkedQueue<>();
    private boolean scaleCmdBusy;

    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /** Queues a write; dropped when the link is not up. */
    public void addCmd(byte[] cmd) {
        enqueue(yolandaWriteBgc, cmd);
    }

    /** Queues a read of the battery level; dropped when the scale has no battery service. */
    public void readBattery() {
        enqueue(batteryBgc, null);
    }

    private void enqueue(BluetoothGattCharacteristic bgc, byte[] data) {
        if (bgc == null) {
            QNLogUtils.logAndWrite(TAG, "no characteristic, command dropped");
            return;
        }
        BleCmd cmd = new BleCmd();
        cmd.setCharacteristics(bgc);
        cmd.setData(data);
        scaleCmdQueue.offer(cmd);
        if (!scaleCmdBusy) {
            continueWrite();
        }
    }

    /** Runs the next queued operation, skipping any the stack refuses. */
    private void continueWrite() {
        BleCmd cmd;
        while ((cmd = scaleCmdQueue.poll()) != null) {
            BluetoothGattCharacteristic bgc = cmd.getCharacteristics();
            boolean started;
            if (cmd.getData() == null) {
                started = readCharacteristic(bgc);
            } else {
                bgc.setValue(cmd.getData());
                started = writeCharacteristic(bgc);
            }
            if (started) {
                scaleCmdBusy = true;
                return;
            }
            QNLogUtils.logAndWrite(TAG, "GATT refused the operation on " + bgc.getUuid());
        }
        scaleCmdBusy = false;
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
            yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
            batteryBgc = getCharacteristic(gatt, UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL);
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            batteryBgc = null;
            scaleCmdQueue.clear();
            scaleCmdBusy = false;
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            continueWrite();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
            continueWrite();
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };
}
