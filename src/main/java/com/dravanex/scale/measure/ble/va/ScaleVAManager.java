/*
 * Runs the GATT side of a VA scale: it finds one read and one write characteristic in a single
 * service, turns on notifications for the read one, and sends every read, notify or indicate event
 * to the callback's onReceiveData. Outgoing commands are sent one at a time: writeBleData queues a
 * BleCmd, and continueWrite starts the next one only when no write is in flight.
 * onCharacteristicWrite clears the in-flight marker and pulls the next command, and a disconnect
 * clears the characteristics, the marker and the queue.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleVAManager extends BleManager<ScaleVAManager.ScaleVAManagerCallback> {
    private static final String TAG = "ScaleVAManager";
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    /**
     * Non-null while a write is in flight. Example: two quick writeBleData calls; the first is
     * polled and written and sets this field, the second waits in the queue until
     * onCharacteristicWrite clears it and calls continueWrite.
     */
    private byte[] latestCmd;
    /**
     * FIFO of commands not yet started, each holding its target characteristic and bytes.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();

    ScaleVAManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    private final BleManagerGattCallback bleManagerGattCallback =
            new BleManagerGattCallback() {
                @Override
                protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                    // Both characteristics come from the same service; if either is missing, the
                    // device is treated as unsupported.
                    yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                    yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
                    return yolandaReadBgc != null && yolandaWriteBgc != null;
                }

                @Override
                protected Queue<Request> initGatt(BluetoothGatt gatt) {
                    LinkedList<Request> requests = new LinkedList<>();
                    // Only the read characteristic gets notifications; the write characteristic is
                    // only written to.
                    requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
                    return requests;
                }

                @Override
                protected void onDeviceDisconnected() {
                    // Cleared so that writeBleData after a disconnect logs and drops the command
                    // instead of using a stale characteristic. A write cut off by the link gets no
                    // completion, so it and the commands waiting behind it are dropped too.
                    yolandaReadBgc = null;
                    yolandaWriteBgc = null;
                    latestCmd = null;
                    cmdQueue.clear();
                }

                @Override
                protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    mCallbacks.onReceiveData(characteristic);
                }

                @Override
                protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    mCallbacks.onReceiveData(characteristic);
                }

                @Override
                protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    mCallbacks.onReceiveData(characteristic);
                }

                @Override
                protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // A finished write frees the slot and starts the next queued command, if any.
                    latestCmd = null;
                    continueWrite();
                }
            };

    private void continueWrite() {
        // Does nothing while a write is in flight or the queue is empty; each completion or new
        // command calls it again.
        if (latestCmd == null) {
            if (!cmdQueue.isEmpty()) {
                BleCmd cmd = cmdQueue.poll();
                writeData(cmd.getCharacteristics(), cmd.getData());
            }
        }
    }

    private void writeData(BluetoothGattCharacteristic writeBgc, byte[] data) {
        if (null != data) {
            // A null payload leaves the marker unset, so the next queued command may start before
            // this one completes.
            latestCmd = data;
        }
        writeBgc.setValue(data);
        // A write that cannot start gets no completion, so it leaves no write in flight.
        if (!writeCharacteristic(writeBgc)) {
            latestCmd = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] data) {
        // Read once into a local, so the null check and the use see the same value even if
        // onDeviceDisconnected clears the field in between.
        BluetoothGattCharacteristic writeBgc = yolandaWriteBgc;
        if (null != writeBgc) {
            BleCmd bleCmd = new BleCmd();
            bleCmd.setCharacteristics(writeBgc);
            bleCmd.setData(data);
            cmdQueue.add(bleCmd);
            continueWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeBleData发送命令时yolandaWriteBgc为null");
        }
    }

    /**
     * Adds raw characteristic data delivery to the standard BLE connection callbacks.
     */
    public interface ScaleVAManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }
}
