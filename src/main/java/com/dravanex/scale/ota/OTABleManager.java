/*
 * Runs the BLE link used for over-the-air updates. When services are found it looks up four
 * characteristics of the OTA service and accepts the device only if all four exist, then enables
 * notifications on each. Values that are read or notified go to onReceiveData. Writes are
 * serialized: writeData queues each payload, and continueWrite starts the next one only when
 * latestCmd shows no write in flight, so every write completion pulls the next from the queue.
 * requestMtu asks for a larger MTU, and onMtuChanged records the usable payload size;
 * disconnection clears the characteristics, the gatt and the queue.
 */
package com.dravanex.scale.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OTABleManager extends BleManager<OTABleManager.OTABleManagerCallback> {

    private static final String TAG = "OTABleManager";
    /**
     * Requested by requestMtu; the MTU actually granted arrives in onMtuChanged.
     */
    private static final int MTU_SIZE = 1034;

    /**
     * Payload bytes per write, set to the granted MTU minus the 3-byte ATT header; 20 matches the
     * default 23-byte MTU.
     */
    private int mtuSizeUse = 20;


    /**
     * Stored during service discovery so requestMtu has a connection to call; null once
     * disconnected.
     */
    private BluetoothGatt otaGatt;
    private BluetoothGattCharacteristic recvBgc;
    private BluetoothGattCharacteristic progressBgc;
    private BluetoothGattCharacteristic commandBgc;
    private BluetoothGattCharacteristic customerBgc;

    OTABleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return otaManagerGattCallback;
    }

    /**
     * Pending writes in FIFO order; the concurrent queue allows adds and polls from different
     * threads.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write is in flight, which makes continueWrite wait; set only for non-null
     * data.
     */
    private byte[] latestCmd;

    /**
     * Implemented by the owner of this manager to receive data, MTU results and write completions.
     */
    public interface OTABleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        boolean isSupportOTA();

        void sendProgress();

        void onMtuChanged(int mtuSizeUse);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    /**
     * 配置要使用的服务
     */
    private final BleManagerGattCallback otaManagerGattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            // Kept for requestMtu.
            otaGatt = gatt;
            gatt.getService(OTAConst.UUID_OTA_SERVICES);
            recvBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_CUSTOMER);
            // Any missing characteristic makes the device unsupported.
            return recvBgc != null && progressBgc != null && commandBgc != null
                    && customerBgc != null;
        }

        // For example, a granted 1034 gives 1031 usable bytes; a failed request falls back to 20.
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuSizeUse = mtu - 3;
            } else {
                mtuSizeUse = 20;
            }
            mCallbacks.onMtuChanged(mtuSizeUse);
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            // Notifications are enabled in this list order, one request per characteristic.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(recvBgc));
            requests.add(Request.newEnableNotificationsRequest(progressBgc));
            requests.add(Request.newEnableNotificationsRequest(commandBgc));
            requests.add(Request.newEnableNotificationsRequest(customerBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so later writeData calls log and drop the data instead of writing to a
            // closed connection. A write cut off by the link gets no completion, so it and the
            // writes waiting behind it are dropped too.
            customerBgc = null;
            commandBgc = null;
            progressBgc = null;
            recvBgc = null;

            otaGatt = null;
            latestCmd = null;
            cmdQueue.clear();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads and notifications share onReceiveData, so the callback handles both the same
            // way.
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        // The callback is told first; only then is the in-flight marker cleared and the next
        // queued write started.
        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onCharacteristicWrite(gatt, characteristic);
            latestCmd = null;
            OTABleManager.this.continueWrite();
        }
    };


    /**
     * The UUID picks one of the four characteristics; an unknown UUID, or any UUID after
     * disconnection, is logged and the data dropped.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeData(UUID uuid, byte[] data) {
        BluetoothGattCharacteristic bgc = null;
        if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            bgc = recvBgc;
        } else if (OTAConst.UUID_OTA_PROGRESS.equals(uuid)) {
            bgc = progressBgc;
        } else if (OTAConst.UUID_OTA_COMMAND.equals(uuid)) {
            bgc = commandBgc;
        } else if (OTAConst.UUID_OTA_CUSTOMER.equals(uuid)) {
            bgc = customerBgc;
        }
        if (null != bgc) {
            BleCmd bleCmd = new BleCmd();
            bleCmd.setCharacteristics(bgc);
            bleCmd.setData(data);
            // Queued first; continueWrite sends it now if the link is idle, otherwise it waits for
            // the current write's completion.
            cmdQueue.add(bleCmd);
            continueWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    /**
     * Polls at most one command per call; later ones go out from onCharacteristicWrite.
     */
    private void continueWrite() {
        if (latestCmd == null) {
            if (!cmdQueue.isEmpty()) {
                final BleCmd nextCmd = cmdQueue.poll();
                writeData(nextCmd.getCharacteristics(), nextCmd.getData());
            }
        }
    }

    private void writeData(BluetoothGattCharacteristic characteristic, byte[] datas) {
        if (null != datas) {
            latestCmd = datas;
        }
        // Sent in one write, so data should fit mtuSizeUse.
        characteristic.setValue(datas);
        boolean sendResult = writeCharacteristic(characteristic);
        // latestCmd marks the write in flight until its completion; one that cannot start gets
        // no completion.
        if (!sendResult) {
            latestCmd = null;
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(datas));
        }
    }

    /**
     * Needs API 21 and a connected gatt; otherwise it only logs. The outcome is reported through
     * onMtuChanged.
     */
    public void requestMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (otaGatt != null) {
                otaGatt.requestMtu(MTU_SIZE);
            } else {
                QNLogUtils.logAndWrite(TAG, "otaGatt为null");
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "requestMtu SDK_INT低于21");
        }

    }
}
