/*
 * Runs a BLE session with a scale that exposes several GATT services. On service discovery it
 * caches each characteristic handle it finds, reports whether the four OTA characteristics are all
 * present, and then turns on notifications and indications through initGatt. Outgoing traffic runs
 * in two separate one-at-a-time streams. Commands go through addWspCmd, writeCmd and
 * continueWrite, and each read, command-write or descriptor completion advances that stream. OTA
 * items go through writeOTAData, continueOTAWrite and sendOTAData, and only OTA write completions
 * advance that stream. Incoming values go to the callback tagged with the last user index, and a
 * disconnect resets markers, queues and handles.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.model.BleCmd;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Commands come in by characteristic UUID string through addWspCmd, and results go out through the
 * ScaleWspBleManagerCallback that BleManager holds as mCallbacks.
 */
public class ScaleWspBleManager extends BleManager<ScaleWspBleManager.ScaleWspBleManagerCallback> implements AddWSPCmd {

    private String TAG = "ScaleWspBleManager";
    private BluetoothGattService timeService;//时钟
    private BluetoothGattCharacteristic timeReadWrite;//读写 -> 时钟

    private BluetoothGattService userService;//用户
    private BluetoothGattCharacteristic userReadWrite;//读写 -> 用户
    private BluetoothGattCharacteristic userGender;//读写 -> 性别
    private BluetoothGattCharacteristic userHeight;//读写 -> 身高
    private BluetoothGattCharacteristic userBirthday;//读写 -> 生日
    private BluetoothGattCharacteristic userAge;//读写 -> 年龄
    private BluetoothGattCharacteristic algorithm;//读写 -> 算法版本信息

    private BluetoothGattService weightService;//体重
    private BluetoothGattCharacteristic weightNotify;//Notify -> 体重
    private BluetoothGattCharacteristic weightRead;//读写 -> 体重

    private BluetoothGattService bodyService;//体脂
    private BluetoothGattCharacteristic bodyNotify;//Notify -> 体脂
    private BluetoothGattCharacteristic bodyRead;//读写 -> 体脂

    //wifi
    private BluetoothGattCharacteristic wifiWrite;//写
    private BluetoothGattCharacteristic wifiRead;//读

    private BluetoothGattCharacteristic userDefinedRead;//读
    private BluetoothGattCharacteristic userDefinedWrite;//写

    //序列号
    private BluetoothGattService snService;//序列号
    private BluetoothGattCharacteristic snRead;//读写 -> 序列号

    private BluetoothGattService customerService;//定制服务

    /**
     * Holds commands that arrive while latestCmd is set, and continueWrite takes them one per
     * completion. The concurrent queue lets offer and poll run without extra locking.
     */
    private ConcurrentLinkedQueue<WspCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * OTA items wait here while latestOTACmd is set. This queue is kept apart from cmdQueue so
     * each stream has its own busy marker.
     */
    private ConcurrentLinkedQueue<BleCmd> otaQueue = new ConcurrentLinkedQueue<>();


    /**
     * This is only the size asked for in requestMtu, and onMtuChanged stores what the device
     * actually grants.
     */
    private static final int MTU_SIZE = 517;//期望设置的MTU
    private int mtuSizeUse = 20;//支持的MTU值 由于默认值是23实际的可用是23-3=20
    /**
     * This is the busy marker for the command stream. While it is non-null, addWspCmd queues the
     * command instead of writing it. It is set by every command sent, and it is cleared on a failed
     * send or when the queue runs dry.
     */
    private byte[] latestCmd;
    /**
     * Set by writeCmd to the index of the last command whose index was not -1, and every received
     * value is reported with it. It starts at 0 until such a command is sent.
     */
    private int currentUserIndex;
    /**
     * This is the OTA stream's busy marker. sendOTAData sets it when its data is non-null, and it
     * is cleared on a failed start, on an OTA write completion or on disconnect.
     */
    private byte[] latestOTACmd;

    /**
     * These four handles are looked up under OTAConst.UUID_OTA_SERVICES during discovery, and
     * writeOTAData picks one of them by UUID.
     */
    private BluetoothGattCharacteristic recvBgc;
    private BluetoothGattCharacteristic progressBgc;
    private BluetoothGattCharacteristic commandBgc;
    private BluetoothGattCharacteristic customerBgc;
    /**
     * Holds the GATT from the last discovery even without OTA support, because requestMtu needs
     * it.
     */
    private BluetoothGatt otaGatt;

    public ScaleWspBleManager(final Context context) {
        super(context);
    }


    @Override
    protected BleManagerGattCallback getGattCallback() {
        // Returns the single callback object defined below, through which BleManager delivers
        // discovery, setup and completion events.
        return wspManagerGattCallback;
    }

    //用于OTA升级
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeOTAData(UUID uuid, byte[] data) {

        // The UUID selects one of the four cached handles. Any other UUID, or a handle that
        // discovery did not find, leaves bgc null, and then the data is only logged and dropped.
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
            BleCmd otaCmd = new BleCmd();
            otaCmd.setCharacteristics(bgc);
            otaCmd.setData(data);
            // The item is queued before the start attempt, so if an OTA write is still in flight
            // continueOTAWrite does nothing and the item waits for onCharacteristicWrite.
            otaQueue.add(otaCmd);
            continueOTAWrite();
        } else {
            QNLogUtils.logAndWrite(TAG, "writeData发送命令时bgc为null");
        }
    }

    private void continueOTAWrite() {
        // Starts at most one item per call, and only when no OTA write is outstanding.
        if (latestOTACmd == null) {
            if (!otaQueue.isEmpty()) {
                final BleCmd otaCmd = otaQueue.poll();
                sendOTAData(otaCmd.getCharacteristics(), otaCmd.getData());
            }
        }
    }

    private void sendOTAData(BluetoothGattCharacteristic characteristic, byte[] datas) {
        // latestOTACmd stays set until the write completes (or fails to start), so the next OTA
        // item waits for this one.
        boolean cmdRet;
        // With null data the marker keeps whatever value it had.
        if (null != datas) {
            latestOTACmd = datas;
        }
        characteristic.setValue(datas);
        cmdRet = writeCharacteristic(characteristic);
        // On a false start the marker is cleared, so the next writeOTAData call can start a write,
        // and items already queued stay put until a call like that.
        if (!cmdRet) {
            latestOTACmd = null;
            QNLogUtils.logAndWrite(TAG, "sendOTAData发送命令时失败 -> " + ConvertUtils.bytesToHexStr(datas));
        }

    }

    @Override
    public void addWspCmd(WspCmd wspCmd) {
        // When the stream is idle the command is sent at once, and writeCmd sets latestCmd so
        // later calls queue. For example, with three back-to-back calls the first is sent, and the
        // second and third go out on the next two completions.
        if (null == latestCmd) {
            writeCmd(wspCmd.getUuid(), wspCmd.getData(), wspCmd.getUserIndex());
        } else {
            cmdQueue.offer(wspCmd);
        }
    }

    private BleManagerGattCallback wspManagerGattCallback = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            // Each service is looked up on its own, so a missing service leaves its handle fields
            // at their previous values, which are null after a disconnect.
            timeService = gatt.getService(UUID.fromString("00001805-0000-1000-8000-00805f9b34fb"));
            if (null != timeService) {
                timeReadWrite = timeService.getCharacteristic(UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb"));

                // The Wi-Fi handles are read from the time service here, but they are replaced
                // below when the custom ffe0 service exists.
                wifiRead = timeService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                wifiWrite = timeService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            }


            //181C 用户
            userService = gatt.getService(UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb"));
            if (null != userService) {
                userReadWrite = userService.getCharacteristic(UUID.fromString("00002a9f-0000-1000-8000-00805f9b34fb"));
                userGender = userService.getCharacteristic(UUID.fromString("00002a8c-0000-1000-8000-00805f9b34fb"));
                userHeight = userService.getCharacteristic(UUID.fromString("00002a8e-0000-1000-8000-00805f9b34fb"));
                userBirthday = userService.getCharacteristic(UUID.fromString("00002a85-0000-1000-8000-00805f9b34fb"));
                userAge = userService.getCharacteristic(UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb"));
                algorithm = userService.getCharacteristic(UUID.fromString("00002aff-0000-1000-8000-00805f9b34fb"));
            }

            //1D体重服务
            weightService = gatt.getService(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"));
            if (null != weightService) {
                weightNotify = weightService.getCharacteristic(UUID.fromString("00002a9d-0000-1000-8000-00805f9b34fb"));
                weightRead = weightService.getCharacteristic(UUID.fromString("00002a9e-0000-1000-8000-00805f9b34fb"));
            }

            //1B人体服务
            bodyService = gatt.getService(UUID.fromString("0000181b-0000-1000-8000-00805f9b34fb"));
            if (null != bodyService) {
                bodyNotify = bodyService.getCharacteristic(UUID.fromString("00002a9c-0000-1000-8000-00805f9b34fb"));
                bodyRead = bodyService.getCharacteristic(UUID.fromString("00002a9b-0000-1000-8000-00805f9b34fb"));

                // ffe1 and ffe2 are first looked up under the body service, and if the ffe0
                // service is present its handles overwrite these.
                userDefinedRead = bodyService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = bodyService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
            }

            //180A 序列号
            snService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
            if (null != snService) {
                snRead = snService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
            }


            customerService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if (null != customerService) {
                userDefinedRead = customerService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                userDefinedWrite = customerService.getCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"));
                // With the custom service, the Wi-Fi and user-defined fields share the same two
                // characteristics, so a writeCmd for fff2 and one for ffe2 both write the ffe2
                // handle.
                wifiRead = userDefinedRead;
                wifiWrite = userDefinedWrite;
            }

            otaGatt = gatt;
            recvBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_RECV);
            progressBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_PROGRESS);
            commandBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_COMMAND);
            customerBgc = getCharacteristic(gatt, OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_CUSTOMER);
            // OTA counts as supported only when all four handles exist. The callback fires before
            // the required-service check, so it is reported even when discovery then returns
            // false.
            boolean isSupportBleOTA = recvBgc != null && progressBgc != null && commandBgc != null && customerBgc != null;
            mCallbacks.onSupportBleOTA(isSupportBleOTA);

            // Discovery fails if any listed handle is missing. algorithm, snRead and the OTA
            // handles are not in this list, so they are optional.
            return null != timeReadWrite && null != userReadWrite
                    && null != userGender && null != userHeight
                    && null != userBirthday && null != userAge
                    && null != weightNotify && null != weightRead
                    && null != bodyNotify && null != bodyRead
                    && null != wifiWrite && null != wifiRead
                    && null != userDefinedRead
                    && null != userDefinedWrite;
        }

        //设置MTU
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            // A granted MTU of 185 gives 182 usable bytes, because 3 bytes go to the ATT header.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuSizeUse = mtu - 3;//设置mtu成功 可用的数据长度应是我们获取到的值-3
            } else {
                mtuSizeUse = 20;//设置失败 表示沿用默认值 可用的数据长度就是23-3=20
            }
            // The listener receives the usable payload size, not the raw MTU.
            mCallbacks.onMtuChanged(mtuSizeUse);
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Only handles found in discovery get a request, and null ones are skipped.
            final Queue<Request> requests = new LinkedList<>();
            //读写
            if (null != timeReadWrite) {
                requests.add(Request.newEnableNotificationsRequest(timeReadWrite));
            }
            //读写属性
            if (null != userReadWrite) {
                requests.add(Request.newEnableIndicationsRequest(userReadWrite));
            }

            // With the custom service, wifiRead and userDefinedRead are the same characteristic,
            // so one request covers both.
            if (null != customerService) {//定制服务
                if (null != userDefinedRead) {
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
                }
            } else {
                if (null != wifiRead) {
                    requests.add(Request.newEnableNotificationsRequest(wifiRead));
                }
                if (null != userDefinedRead) {
                    requests.add(Request.newEnableNotificationsRequest(userDefinedRead));
                }
            }

            if (recvBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(recvBgc));
            }
            if (progressBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(progressBgc));
            }
            if (commandBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(commandBgc));
            }
            if (customerBgc != null) {
                requests.add(Request.newEnableNotificationsRequest(customerBgc));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Handles and pending commands of a dropped connection must not be reused. The next
            // discovery fills the handles again.
            latestCmd = null;
            latestOTACmd = null;
            cmdQueue.clear();
            otaQueue.clear();
            timeReadWrite = null;
            userReadWrite = null;
            userGender = null;
            userHeight = null;
            userBirthday = null;
            userAge = null;
            weightNotify = null;
            weightRead = null;
            bodyNotify = null;
            bodyRead = null;
            wifiWrite = null;
            wifiRead = null;
            userDefinedRead = null;
            userDefinedWrite = null;
            snRead = null;
            customerBgc = null;
            commandBgc = null;
            progressBgc = null;
            recvBgc = null;
            otaGatt = null;
        }

        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications, indications and reads all go to onReceiveData with currentUserIndex,
            // and the listener tells them apart by the characteristic.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Reads are started as queued commands, for weight, body and serial number, so their
            // completion advances the command stream.
            mCallbacks.onReceiveData(characteristic, currentUserIndex);
            QNLogUtils.logAndWrite(TAG, "onCharacteristicRead," + ConvertUtils.bytesToHexStr(characteristic.getValue()));

            continueWrite();
        }

        // A write completion advances only the queue it belongs to: a command's before the
        // callback, an OTA item's after it.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The service UUID of the written characteristic decides which stream this completion
            // belongs to.
            boolean ota = OTAConst.UUID_OTA_SERVICES.equals(characteristic.getService().getUuid());
            if (!ota) {
                continueWrite();
            }
            mCallbacks.onCharacteristicWrite(gatt, characteristic);
            if (ota) {
                // The marker is cleared only after the listener has seen this completion, so the
                // next OTA item starts after it.
                latestOTACmd = null;
                continueOTAWrite();
            }
        }

        @Override
        protected void onDescribeWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor) {
            // Descriptor writes complete the indication switches that writeCmd starts, and also
            // those queued by initGatt. When the queue is empty this only marks the stream idle.
            continueWrite();
        }

    };

    /**
     * Turns off weight and body indications directly, not through cmdQueue, so latestCmd is not
     * touched.
     */
    public void closeAllNotifyOrIndication() {
        if (null != weightNotify) {
            disableIndications(weightNotify);
        }
        if (null != bodyNotify) {
            disableIndications(bodyNotify);
        }
    }

    /**
     * This is called from each read, command write and descriptor-write completion. It sends one
     * queued command per completion, so only one GATT operation is started at a time. An empty
     * queue marks the stream idle.
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            final WspCmd wspCmdModel = cmdQueue.poll();
            // writeCmd sets latestCmd again, which keeps the stream busy until this command
            // completes.
            writeCmd(wspCmdModel.getUuid(), wspCmdModel.getData(), wspCmdModel.getUserIndex());
        } else {
            latestCmd = null;
        }
    }

    private void writeCmd(String uuid, byte[] datas, int userIndex) {
        boolean cmdRet = false;
        // Reads and indication switches may carry null data; an empty marker still holds the
        // stream busy.
        latestCmd = null != datas ? datas : new byte[0];
        // A null uuid makes this String switch throw NullPointerException. A UUID that no case
        // matches leaves cmdRet false, which clears latestCmd below.
        switch (uuid) {
            case "00002a2b-0000-1000-8000-00805f9b34fb":
                if (null != timeReadWrite) {
                    timeReadWrite.setValue(datas);
                    cmdRet = writeCharacteristic(timeReadWrite);
                }
                break;
            case "00002a9f-0000-1000-8000-00805f9b34fb":
                if (null != userReadWrite) {
                    userReadWrite.setValue(datas);
                    cmdRet = writeCharacteristic(userReadWrite);
                }
                break;
            case "00002a8c-0000-1000-8000-00805f9b34fb":
                if (null != userGender) {
                    userGender.setValue(datas);
                    cmdRet = writeCharacteristic(userGender);
                }
                break;
            case "00002a8e-0000-1000-8000-00805f9b34fb":
                if (null != userHeight) {
                    userHeight.setValue(datas);
                    cmdRet = writeCharacteristic(userHeight);
                }
                break;
            case "00002a85-0000-1000-8000-00805f9b34fb":
                if (null != userBirthday) {
                    userBirthday.setValue(datas);
                    cmdRet = writeCharacteristic(userBirthday);
                }
                break;
            case "00002a80-0000-1000-8000-00805f9b34fb":
                if (null != userAge) {
                    userAge.setValue(datas);
                    cmdRet = writeCharacteristic(userAge);
                }
                break;
            case "00002aff-0000-1000-8000-00805f9b34fb":
                if (null != algorithm) {
                    algorithm.setValue(datas);
                    cmdRet = writeCharacteristic(algorithm);
                    // Sync completion is reported right after the algorithm write starts, carrying
                    // the start result rather than the device's acknowledgement.
                    mCallbacks.syncUserInfoComplete(cmdRet);//同步完
                }
                break;
            case "00002a9d-0000-1000-8000-00805f9b34fb":
                // The ready callback fires right after the indication request, whether or not that
                // request started.
                cmdRet = enableIndications(weightNotify);
                mCallbacks.onReadyReadWeightAndBodyData();
                break;
            case "00002a9e-0000-1000-8000-00805f9b34fb":
                if (null != weightRead) {
                    // Read results arrive through onCharacteristicRead, which forwards the value
                    // and advances the queue.
                    cmdRet = readCharacteristic(weightRead);
                }
                break;
            case "00002a9c-0000-1000-8000-00805f9b34fb":
                if (null != bodyNotify) {
                    cmdRet = enableIndications(bodyNotify);
                }
                break;
            case "00002a9b-0000-1000-8000-00805f9b34fb":
                if (null != bodyRead) {
                    cmdRet = readCharacteristic(bodyRead);
                }

                break;
            case "0000fff2-0000-1000-8000-00805f9b34fb":
                if (null != wifiWrite) {
                    wifiWrite.setValue(datas);
                    cmdRet = writeCharacteristic(wifiWrite);
                }
                break;
            case "0000ffe2-0000-1000-8000-00805f9b34fb":
                if (null != userDefinedWrite) {
                    userDefinedWrite.setValue(datas);
                    cmdRet = writeCharacteristic(userDefinedWrite);
                }
                break;
            case "00002a25-0000-1000-8000-00805f9b34fb":
                if (null != snRead) {
                    cmdRet = readCharacteristic(snRead);
                }
                break;

        }
        QNLogUtils.logAndWrite(TAG, "sendResult=" + cmdRet);
        // If nothing was started, no completion will advance the stream, so the marker is cleared
        // here.
        if (!cmdRet) {
            latestCmd = null;
        }
        //wifi 、用户指令回调回去的userIndex为-1
        if (-1 != userIndex) {
            currentUserIndex = userIndex;
        }
    }

    //请求mtu
    public void requestMtu() {
        // BluetoothGatt.requestMtu exists only from API 21, so older devices just log and keep 20
        // usable bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (otaGatt != null) {
                // The granted value comes back through onMtuChanged, which passes the usable size
                // to the listener.
                otaGatt.requestMtu(MTU_SIZE);
            } else {
                QNLogUtils.logAndWrite(TAG, "otaGatt为null");
            }
        } else {
            QNLogUtils.logAndWrite(TAG, "requestMtu SDK_INT低于21");
        }
    }


    /**
     * The listener for this manager. Every method here is called from the GATT callback or from
     * writeCmd.
     */
    public interface ScaleWspBleManagerCallback extends BleManagerCallbacks {
        /**
         * The index is the one currentUserIndex held when the value arrived, not one carried in
         * the data.
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic, final int currentUserIndex);

        void onReadyReadWeightAndBodyData();

        void syncUserInfoComplete(boolean isSuccess);

        void onSupportBleOTA(boolean isSupport);

        void onMtuChanged(int mtuSizeUse);

        /**
         * Called for every write completion, both command and OTA, after the command queue has
         * advanced and before the OTA queue does.
         */
        void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);
    }
}
