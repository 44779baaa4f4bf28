package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * GATT link of the BLE kitchen scale, on the service of the standard-protocol body scale: frames
 * arrive as notifications on its read characteristic and commands are written to its write
 * characteristic one at a time, each after the previous write completed.
 */
public class FoodietBleManager extends BleManager<FoodietBleManager.FoodBleCallBack> {
    private BluetoothGattCharacteristic foodNotifyBgc, foodWriteBgc;
    private final ConcurrentLinkedQueue<byte[]> foodWriteQueue = new ConcurrentLinkedQueue<>();
    private boolean foodWriteInFlight;

    public interface FoodBleCallBack extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    public FoodietBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }

    /**
     * Queues a frame; it is written at once when no write is in flight. Without a link the frame
     * is dropped.
     */
    public void writeScaleData(byte[] data) {
        if (foodWriteBgc == null) {
            return;
        }
        foodWriteQueue.offer(data);
        if (!foodWriteInFlight) {
            writeNextFrame();
        }
    }

    private void writeNextFrame() {
        byte[] next;
        while ((next = foodWriteQueue.poll()) != null && foodWriteBgc != null) {
            foodWriteBgc.setValue(next);
            if (writeCharacteristic(foodWriteBgc)) {
                foodWriteInFlight = true;
                return;
            }
        }
        foodWriteInFlight = false;
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            foodNotifyBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
            foodWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
            return foodNotifyBgc != null && foodWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(foodNotifyBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            foodNotifyBgc = null;
            foodWriteBgc = null;
            foodWriteQueue.clear();
            foodWriteInFlight = false;
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every completion, failed or not, moves on to the next queued frame.
            FoodietBleManager.this.writeNextFrame();
        }
    };
}
