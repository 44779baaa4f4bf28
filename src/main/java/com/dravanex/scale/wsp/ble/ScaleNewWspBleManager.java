/*
 * Runs one GATT connection to a scale service with four characteristics, two that receive command
 * bytes and two that are read, and sends commands one at a time through a queue. addWspCmd queues
 * a command and starts sending only when nothing is in flight, and writeCmd maps the command's
 * UUID string to a characteristic. The write, read and descriptor-write callbacks each call
 * continueWrite, which sends the next command or clears latestCmd once the queue is empty.
 * Notified, indicated and read values go to the callback together with the user index taken from
 * the last command that carried one, and a disconnect clears the queue and all references.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScaleNewWspBleManager extends BleManager<ScaleNewWspBleManager.ScaleNewWspBleManagerCallback> implements AddWSPCmd {
    private final static String TAG = "ScaleNewWspBleManager";

    private BluetoothGattService wspService;
    private BluetoothGattCharacteristic businessWrite;
    private BluetoothGattCharacteristic businessRead;
    private BluetoothGattCharacteristic wifiWrite;
    private BluetoothGattCharacteristic wifiRead;
    /**
     * Commands waiting to be sent, one at a time
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Last command sent; null when no command is in flight
     */
    private byte[] latestCmd;
    /**
     * User index of the last command sent with an index other than -1; it is attached to every
     * value passed to onReceiveData, including values that arrive unrequested.
     */
    private int currentUserIndex;

    public ScaleNewWspBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * Queues the command; latestCmd being non-null is the only signal that a GATT operation is
     * still outstanding.
     */
    @Override
    public void addWspCmd(WspCmd cmd) {
        cmdQueue.offer(cmd);
        //only start sending when nothing is in flight; otherwise the GATT callbacks drain the queue
        if (latestCmd == null) {
            continueWrite();
        }
    }

    /**
     * Sends the head of the queue, or marks the pipeline idle when the queue is empty. Example:
     * with A and B queued, writing A leads to onCharacteristicWrite, which sends B; the next
     * completion finds the queue empty and sets latestCmd to null, so the next addWspCmd sends at
     * once.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            WspCmd wspCmdModel = cmdQueue.poll();
            writeCmd(wspCmdModel.getUuid(), wspCmdModel.getData(), wspCmdModel.getUserIndex());
        } else {
            latestCmd = null;
        }
    }

    /**
     * Write UUIDs take the data as the new characteristic value, and read UUIDs start a read and
     * ignore the data. A UUID matching no case, or a characteristic cleared by a disconnect,
     * leaves sendResult false.
     */
    private void writeCmd(String uuid, byte[] datas, int userIndex) {
        // Read commands may carry null data; an empty marker still holds the pipeline busy.
        latestCmd = null != datas ? datas : new byte[0];
        boolean sendResult = false;
        switch (uuid) {
            case "0000ffa1-0000-1000-8000-00805f9b34fb":
                if (businessWrite != null) {
                    businessWrite.setValue(datas);
                    sendResult = writeCharacteristic(businessWrite);
                }
                break;
            case "0000ffa2-0000-1000-8000-00805f9b34fb":
                if (businessRead != null) {
                    sendResult = readCharacteristic(businessRead);
                }
                break;
            case "0000ffa3-0000-1000-8000-00805f9b34fb":
                if (wifiWrite != null) {
                    wifiWrite.setValue(datas);
                    sendResult = writeCharacteristic(wifiWrite);
                }
                break;
            case "0000ffa4-0000-1000-8000-00805f9b34fb":
                if (wifiRead != null) {
                    sendResult = readCharacteristic(wifiRead);
                }
                break;
        }
        QNLogUtils.logAndWrite(TAG, "sendResult=" + sendResult);
        // No send took place, so the busy marker is dropped and the next addWspCmd starts sending
        // again instead of waiting for a completion.
        if (!sendResult) {
            latestCmd = null;
        }
        // -1 means the command is not tied to a user, so the previous index stays in force.
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
    }

    /**
     * Turns off the notifications initGatt enabled on the two read characteristics. The null
     * checks cover calls made after a disconnect has cleared the references.
     */
    public void closeAllNotifyOrIndication() {
        if (null != businessRead) {
            disableIndications(businessRead);
        }
        if (null != wifiRead) {
            disableIndications(wifiRead);
        }
    }

    private BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Looks up the scale service; if it is absent, all four characteristic fields keep
            // their earlier values, which are null after a disconnect.
            wspService = gatt.getService(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"));
            if (wspService != null) {
                businessWrite = wspService.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
                businessRead = wspService.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));
                wifiWrite = wspService.getCharacteristic(UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb"));
                wifiRead = wspService.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
            }
            // The service counts as supported only when all four characteristics were found.
            return ((businessWrite != null) && (businessRead != null) &&
                    (wifiWrite != null) && (wifiRead != null));
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            if (businessRead != null) {
                requests.add(Request.newEnableNotificationsRequest(businessRead));
            }
            if (wifiRead != null) {
                requests.add(Request.newEnableNotificationsRequest(wifiRead));
            }
            return requests;
        }

        // Clearing the references makes writeCmd skip sends until service discovery runs again;
        // the commands of the dropped connection are dropped with it.
        @Override
        protected void onDeviceDisconnected() {
            latestCmd = null;
            cmdQueue.clear();
            wifiRead = null;
            wifiWrite = null;
            businessRead = null;
            businessWrite = null;
            wspService = null;
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt,
                                                final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt,
                                                 final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The read value is passed on before the next queued command is sent, so the callback
            // sees this read's result.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," +
                    ConvertUtils.bytesToHexStr(characteristic.getValue()));
            continueWrite();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            continueWrite();
        }

        @Override
        protected void onDescribeWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
            continueWrite();
        }
    };

    public interface ScaleNewWspBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic, int userIndex);
    }
}
