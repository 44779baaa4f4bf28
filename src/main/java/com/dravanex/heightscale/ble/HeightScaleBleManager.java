/*
 * Manages the GATT link to a height scale, supporting two service layouts chosen by a CP30A flag.
 * On service discovery it stores one read and one write characteristic for the chosen layout and
 * rejects the device if either is missing. It then turns on indications (CP30A) or notifications
 * for the read characteristic. Data that is notified, indicated or read is passed to
 * onReceiveData. Writes run one at a time: addCmd starts a write when none is in flight and
 * otherwise queues the command, and each write or read completion starts the next queued command.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.ScaleBleManagerCallback> implements AddCmd {
    private static final String TAG = "HeightScaleBleManager";

    /**
     * Filled only by isRequiredServiceSupported; while null, readCmd returns false and
     * writeScaleData drops its command.
     */
    private BluetoothGattCharacteristic yolandaReadBgc, yolandaWriteBgc;
    /**
     * Commands waiting behind the write in flight, sent in arrival order, one per completion.
     */
    private ConcurrentLinkedQueue<byte[]> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write is in flight, so addCmd knows whether to write now or queue.
     */
    private byte[] latestCmd;
    /**
     * Read by isRequiredServiceSupported and initGatt, so a change only takes effect at the next
     * service discovery.
     */
    private boolean isCp30A;

    /**
     * 身高一体机 专用回调，扩展通用回调
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        /**
         * 收到蓝牙回复的数据
         *
         * @param characteristic 回复数据的characteristic
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    HeightScaleBleManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * 读数据
     */
    public boolean readCmd() {
        if (null != yolandaReadBgc) {
            // The read's result comes back through onCharacteristicRead, which forwards the data
            // and also advances the write queue.
            return readCharacteristic(yolandaReadBgc);
        }
        return false;
    }

    /**
     * 添加需要向将设备写入的数据
     */
    @Override
    public void addCmd(byte[] cmd) {
        // Example: addCmd(A) with nothing in flight writes A; addCmd(B) and addCmd(C) then queue;
        // A's completion writes B, B's writes C, and C's finds the queue empty and clears
        // latestCmd.
        if (null == latestCmd) {
            writeScaleData(cmd);
        } else {
            cmdQueue.offer(cmd);
        }
    }

    /**
     * 继续写入数据，将数据队列的第一个值取出来，写到设备上
     * 写数据回调完成后继续调用
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            byte[] cmd = cmdQueue.poll();
            writeScaleData(cmd);
        } else {
            latestCmd = null;
        }
    }


    public void setCp30A(boolean cp30A) {
        isCp30A = cp30A;
    }

    /**
     * 向身高一体机写入数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void writeScaleData(final byte[] value) {
        // The command is lost here and latestCmd is left unchanged, so the next addCmd tries a
        // direct write again.
        if (null == yolandaWriteBgc) {
            return;
        }
        // The value is set on the characteristic first because the Android GATT write sends the
        // characteristic's current value.
        yolandaWriteBgc.setValue(value);
        // latestCmd marks the write in flight until its completion; a write that cannot start
        // gets no completion, so it marks none.
        latestCmd = writeCharacteristic(yolandaWriteBgc) ? value : null;
    }


    /**
     * Returned by getGattCallback; discovery and enabling run in that order, so initGatt can rely
     * on yolandaReadBgc.
     */
    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        /**
         * 发现服务 初始化
         *
         * @param gatt Gatt
         * @return true代表支持需要的服务，否则不支持
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            if (isCp30A) {
                // CP30A：提取 Service，保存特征值
                final BluetoothGattService service = gatt.getService(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES);
                // If the service is absent, the fields keep their earlier values, which are null
                // after a disconnect, so the check below fails.
                if (null != service) {
                    yolandaReadBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_READ);
                    yolandaWriteBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_WRITE);
                }
                QNLogUtils.logAndWrite(TAG, "走CP30A逻辑");
            } else {
                final BluetoothGattService service = gatt.getService(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES);
                if (null != service) {
                    yolandaReadBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ);
                    yolandaWriteBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
                }
            }

            // Both characteristics are needed; returning false reports that the device is
            // unsupported.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        /**
         * 初始化order
         *
         * @param gatt Gatt
         * @return order队列
         */
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // The CP30A pushes data through indications and other models through notifications;
            // the matching callback below receives it, and both forward it the same way.
            if (isCp30A) {
                requests.add(Request.newEnableIndicationsRequest(yolandaReadBgc));
            } else {
                requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            }

            return requests;
        }

        /**
         * 设备断开清空缓存数据
         */
        @Override
        protected void onDeviceDisconnected() {
            // Cleared so reads and writes are refused until the next service discovery fills them
            // again. A write cut off by the link gets no completion, so it and the commands
            // waiting behind it are dropped too.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            latestCmd = null;
            cmdQueue.clear();
        }

        /**
         * 写数据回调
         *
         * @param gatt           Gatt
         * @param characteristic 写入的 characteristic
         */
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Any completion, whatever its status, releases the next queued command.
            continueWrite();
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
            // A read completion also advances the write queue.
            continueWrite();
        }

        /**
         * 通知数据回调
         *
         * @param gatt           Gatt
         * @param characteristic 收到的特征值
         */
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        /**
         * 接收到服务端发送的数据
         *
         * @param gatt           Gatt
         * @param characteristic The characteristic that has been updated.
         */
        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };
}
