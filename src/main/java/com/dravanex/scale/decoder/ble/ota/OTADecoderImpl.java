/*
 * Uploads a firmware file over BLE, sending start and end frames on the command characteristic and
 * data on the receive characteristic. The constructor cuts the file into 4096-byte sectors, and
 * postCommandStart sends a start frame holding the file length. An accepting device ack starts a
 * background thread that sends each sector as numbered packets. Each packet write waits on
 * binCondition until onCharacteristicWrite signals, and each sector waits on binAckQueue for the
 * device ack queued by decodeData. onMtuChanged has to set packetSize before the transfer starts.
 */
package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.ota.OTAPacketParser;
import com.dravanex.scale.utils.ConvertUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * OTA升级解码类
 */
public class OTADecoderImpl extends MeasureDecoder implements OTADecoder {

    private static final String TAG = "OTADecoderImpl";
    /**
     * 分包发送的包大小
     */
    private int packetSize;
    /**
     * 升级文件数据
     */
    private byte[] otaFileData;
    /**
     * 升级文件按照一个扇区4k进行切割，每个元素为一个扇区数据
     */
    private ArrayList<byte[]> sectors;
    /**
     * 扇区数据写入回执队列
     * Bin file ack queue
     */
    private LinkedBlockingQueue<byte[]> binAckQueue = new LinkedBlockingQueue<>();
    /**
     * Bin file block lock
     */
    private ReentrantLock binLock = new ReentrantLock();
    /**
     * Bin file condition
     */
    private Condition binCondition = binLock.newCondition();
    /**
     * 升级业务回调
     */
    private OTADecoderCallback otaDecoderCallback;

    /**
     * OTA状态流程指令id
     */
    private static final int COMMAND_ID_START = 1; // 0x0001 告知起始帧
    private static final int COMMAND_ID_END = 2; // 0x0002 告知结束帧
    private static final int COMMAND_ID_ACK = 3; // 0x0003 通知ACK回执，设备->APP

    /**
     * COMMAND_ID_ACK下的回执指令，id表示告诉APP哪个指令的回执
     */
    private static final int COMMAND_ACK_ACCEPT = 0; // 接收 成功
    private static final int COMMAND_ACK_REFUSE = 1; // 拒绝

    /**
     * 扇区回执，设备返回，APP内根据这个判断该扇区的数据传输的状态
     */
    private static final int BIN_ACK_SUCCESS = 0x0000;
    private static final int BIN_ACK_CRC_ERROR = 0x0001;
    private static final int BIN_ACK_SECTOR_INDEX_ERROR = 0x0002;
    private static final int BIN_ACK_PAYLOAD_LENGTH_ERROR = 0x0003;


    public OTADecoderImpl(BleScale scale, byte[] fileData, OTADecoderCallback callback) {
        // No user is passed, and the sectors are cut once here from the given file data.
        super(scale, null, callback);
        sectors = new ArrayList<>();
        this.otaFileData = fileData;
        this.otaDecoderCallback = callback;
        initSectors();
    }

    /**
     * 读取升级文件的数据，按照4k一个扇区分包缓存到集合中
     */
    private void initSectors() {
        // Each read fills up to 4096 bytes, and copyOf trims the sector to the bytes actually
        // read; a 10000-byte file gives sectors of 4096, 4096 and 1808 bytes, and an empty file
        // gives no sectors.
        int amount;
        sectors.clear();
        try {
            byte[] buf = new byte[4096];
            ByteArrayInputStream fis = new ByteArrayInputStream(otaFileData);
            while ((amount = fis.read(buf)) != -1) {
                byte[] newSector = Arrays.copyOf(buf, amount);
                sectors.add(newSector);
            }
        } catch (IOException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "IOException: " + e.toString());
        }
    }

    /**
     * 写数据回调情况
     */
    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        // Incoming data is routed by characteristic UUID: sector acks are queued for the upload
        // thread, command packets are parsed, and progress and customer data are ignored.
        if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            // 扇区写入结果回执
            binAckQueue.add(datas);
        } else if (OTAConst.UUID_OTA_PROGRESS.equals(uuid)) {
            // 升级进度，不处理
        } else if (OTAConst.UUID_OTA_COMMAND.equals(uuid)) {
            // 回复状态流程指令
            parseCommandPacket(datas);
        } else if (OTAConst.UUID_OTA_CUSTOMER.equals(uuid)) {
        }
    }

    /**
     * 解析指令包
     */
    private void parseCommandPacket(byte[] packet) {
        // Fields are little-endian 16-bit values: bytes 0-1 hold the command id, and in an ACK
        // bytes 2-3 name the acknowledged command and bytes 4-5 hold the status; for example, 03
        // 00 01 00 00 00 accepts the start frame and starts the upload.
        int id = (packet[0] & 0xFF) | ((packet[1] << 8) & 0xFF00);
        QNLogUtils.logAndWrite(TAG, "parseCommandPacket id："+id);
        if (id == COMMAND_ID_ACK) {
            int ackId = (packet[2] & 0xFF) | ((packet[3] << 8) & 0xFF00);
            int ackStatus = (packet[4] & 0xFF) | ((packet[5] << 8) & 0xFF00);
            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackId："+ackId);
            QNLogUtils.logAndWrite(TAG, "parseCommandPacket ackStatus："+ackStatus);
            switch (ackId) {
                case COMMAND_ID_START:
                    receiveCommandStartAck(ackStatus);
                    break;
                case COMMAND_ID_END:
                    receiveCommandEndAck(ackStatus);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 收到结束指令的回执
     */
    private void receiveCommandEndAck(int ackStatus) {
        // The end ack is only logged, and nothing further happens after it.
        QNLogUtils.logAndWrite(TAG, "receiveCommandEndAck: " + ackStatus);
    }

    /**
     * ackStatus = 0,APP才可以继续后续的 bin 文件传输
     */
    private void receiveCommandStartAck(int ackStatus) {
        QNLogUtils.logAndWrite(TAG, "receiveCommandStartAck: " + ackStatus);
        // Any status other than accept is only logged, and the upload never starts.
        if (ackStatus == COMMAND_ACK_ACCEPT) {
            // 新开线程执行升级文件的后续传递指令
            // shutdown() lets the thread end once the transfer has run.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // postOTAFileData waits for acks and write completions that only come in through later
            // decodeData and onCharacteristicWrite calls, so it runs on its own thread rather than
            // inside the call that delivered the start ack.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        postOTAFileData();
                    } catch (IOException e) {
                        e.printStackTrace();
                        QNLogUtils.logAndWrite(TAG, "receiveCommandStartAck IOException: " + e.toString());
                    }
                }
            });
            executor.shutdown();
        }
    }

    /**
     * 遍历发送OTA文件数据
     */
    private void postOTAFileData() throws IOException {
        int packetNum;
        int sectorCount = sectors.size();
        // 读取文件做升级的 扇区的数量
        QNLogUtils.logAndWrite(TAG, "postOTAFileData: sector size = " + sectorCount);
        // Each packet carries packetSize - 3 payload bytes, leaving room for the three header
        // bytes; with packetSize 20, a 4096-byte sector becomes 240 packets of 17 bytes plus a
        // last packet of 16.
        byte[] chunk = new byte[packetSize - 3];
        for (int sectorNum = 0; sectorNum < sectorCount; sectorNum++) {
            byte[] sectorBytes = sectors.get(sectorNum);
            ByteArrayInputStream sector = new ByteArrayInputStream(sectorBytes);
            packetNum = 0;
            while (true) {
                // 将扇区数据按packetSize大小依次读入临时字节数组，到达末尾read()方法returns -1
                int amount = sector.read(chunk);
                QNLogUtils.log(TAG, "postOTAFileData: read的值："+amount);
                // read returns -1 only after the sector's bytes are all sent, so the ack wait
                // always follows the sector's last packet.
                if (amount == -1) {
                    // 该扇区的数据包都发完了，挂起等回执指令
                    boolean postSectorSuc = takeSectorAck(sectorNum);
                    QNLogUtils.log(TAG, "postOTAFileData: postSectorSuc= " + postSectorSuc);
                    // A failed ack returns without sending the end frame. On success, progress is
                    // the index of the acked sector times 100 divided by the sector count, so four
                    // sectors report 0, 25, 50 and 75, and postCommandEnd reports 100.
                    if (!postSectorSuc) {
                        // 如果接收扇区失败，就不再往下走
                        return;
                    } else {
                        // 接收扇区成功后更新进度
                        otaDecoderCallback.onProgressOTA(sectorNum * 100 / sectorCount);
                        break;
                    }
                }
                // 当前包最后一包 dataLength 长度不足 packageSize
                int crc = 0;
                // available() is 0 right after the read that takes the sector's final bytes, even
                // when the sector length is an exact multiple of the chunk size, so that packet
                // gets sequence -1 and the whole-sector CRC.
                if (sector.available() == 0) {
                    //当前扇区最后一个数据包的序列号标志
                    packetNum = -1;
                    //计算这个扇区数据中的CRC
                    crc = OTAPacketParser.crc(sectorBytes);
                }
                // 写入一个数据包
                // chunk为读到的扇区数据
                // amount是本包数据的长度
                // sectorNum为当前扇区
                // packetNum为包序列
                // crc为扇区的CRC校验（非最后一包为0）
                boolean wrote = writeOTAFile(chunk, amount, sectorNum, packetNum, crc);
                //至此，单个数据包的写入完成。
                packetNum++;
                // The write result is only logged, and onUpgradingOTA fires once per packet.
                QNLogUtils.log(TAG, "postOTAFileData: wrote= " + wrote);
                otaDecoderCallback.onUpgradingOTA();
            }
        }
        //至此，整个文件的写完成
        postCommandEnd();
    }

    /**
     * OTA升级完成后将结束帧发给目标设备
     */
    private void postCommandEnd() {
        // Progress 100 and onEndOTA are reported before the end frame is written; the device's ack
        // to that frame is only logged.
        QNLogUtils.log(TAG, "postCommandEnd");
        // 参数
        byte[] param = new byte[0];
        byte[] command = fetchCommandPacket(COMMAND_ID_END, param);
        QNLogUtils.logAndWrite(TAG, "postCommandEnd: " + ConvertUtils.bytesToHexStr(command));
        otaDecoderCallback.onProgressOTA(100);
        otaDecoderCallback.onEndOTA();
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, command);
    }

    /**
     * 等待该扇区接收完成
     * @param sectorNum 当前写入扇区的下标
     */
    private boolean takeSectorAck(int sectorNum) {
        try {
            // take blocks with no timeout until an ack is queued, and acks that arrived earlier
            // wait in the queue.
            byte[] data = binAckQueue.take();
            QNLogUtils.log(TAG, "takeSectorAck: Got index: " + sectorNum);
            QNLogUtils.log(TAG, "takeSectorAck: Got data: " + ConvertUtils.bytesToHexStr(data));
            // The ack holds the little-endian sector index in bytes 0-1 and the status in bytes
            // 2-3; it counts as success only if the index matches and the status is 0, so 02 00 00
            // 00 accepts sector 2. An interrupt also returns false.
            int receivedSectorNum = (data[0] & 0xFF) | ((data[1] << 8) & 0xFF00);
            if (receivedSectorNum != sectorNum) {
                QNLogUtils.log(TAG, "takeSectorAck: Receive error index: " + receivedSectorNum + " expect: " + sectorNum);
                return false;
            }
            int status = (data[2] & 0xFF) | ((data[3] << 8) & 0xFF00);
            QNLogUtils.log(TAG, "takeSectorAck: index= " + receivedSectorNum + ", status= " + status);
            return status == BIN_ACK_SUCCESS;
        } catch (InterruptedException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "takeSectorAck InterruptedException: " + e.toString());
        }
        return false;
    }

    /**
     * 扇区数据包写入，并等待BLE写入完成
     */
    private boolean writeOTAFile(byte[] packet, int packetLength, int sectorNum, int packetNum, int crc) {
        boolean result = true;
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: dataLength= " + packetLength);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: index= " + sectorNum);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: sequence= " + packetNum);
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: crc= " + crc);
        // The lock is held from before the write until await releases it, so signalWriteOTAFile,
        // which needs the same lock, cannot signal before this thread is waiting, and the
        // completion is not missed.
        binLock.lock();
        // 若是该扇区最后一包指令帧，则将CRC校验码放进去
        int otaDataLength = packetNum == -1 ? packetLength + 5 : packetLength + 3;
        byte[] data = new byte[otaDataLength];
        data[0] = (byte) (sectorNum & 0xFF);
        data[1] = (byte) ((sectorNum >> 8) & 0xFF);
        data[2] = (byte) (packetNum);
        System.arraycopy(packet, 0, data, 3, packetLength);
        if (packetNum == -1) {
            data[otaDataLength - 2] = (byte) (crc & 0xFF);
            data[otaDataLength - 1] = (byte) ((crc >> 8) & 0xFF);
        }
        QNLogUtils.logAndWrite(TAG, "writeOTAFile: otaData= " + ConvertUtils.bytesToHexStr(data));
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_RECV, data);

        // 等待写入BLE完成, 避免异步写入断开连接
        try {
            binCondition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            QNLogUtils.log(TAG, "writeBin: InterruptedException");
            // false is returned only when the wait is interrupted.
            result = false;
        }
        binLock.unlock();
        return result;
    }

    /**
     * Notified when a write operation has completed.
     *
     * @param gatt           GATT client invoked {@link BluetoothGatt#writeCharacteristic}
     * @param characteristic Written characteristic.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        // Only writes on the receive characteristic release the waiting upload thread; command
        // frame writes wait on nothing.
        if (OTAConst.UUID_OTA_RECV.equals(uuid)) {
            // 写入BLE本地跟设备通讯的uuid成功时，其他写入取消堵塞，可以往下发送指令
            signalWriteOTAFile();
        }
    }

    /**
     * 写入BLE完成后释放该线程
     */
    private void signalWriteOTAFile() {
        binLock.lock();
        binCondition.signal();
        binLock.unlock();
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        decodeData(uuid, data);
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        // do nothing
    }

    @Override
    public void onMtuChanged(int mtuSize) {
        // The MTU value is used directly as packetSize, so later data packets carry mtuSize - 3
        // payload bytes.
        this.packetSize = mtuSize;
    }

    @Override
    public void postCommandStart() {
        // 参数
        long length = otaFileData.length;
        // The file length is sent as four little-endian bytes; for example, 70000 becomes 70 11 01
        // 00.
        byte[] param = new byte[]{
                (byte) (length & 0xFF),
                (byte) ((length >> 8) & 0xFF),
                (byte) ((length >> 16) & 0xFF),
                (byte) ((length >> 24) & 0xFF)
        };

        byte[] data = fetchCommandPacket(COMMAND_ID_START, param);
        QNLogUtils.logAndWrite(TAG, "postCommandStart: " + ConvertUtils.bytesToHexStr(data));
        // onStartOTA is reported before the start frame is written.
        otaDecoderCallback.onStartOTA();
        otaDecoderCallback.onWriteOTAData(OTAConst.UUID_OTA_COMMAND, data);
    }

    /**
     * 通过指令和指令参数拼接得到最终的要发给目标设备的指令data，总长度20
     */
    private byte[] fetchCommandPacket(int commandId, byte[] param) {
        // Every frame is 20 bytes: the id low byte then high byte, the parameters from byte 2 with
        // unused bytes left zero, and crc(packet, 0, 18) stored low byte first in bytes 18-19. The
        // parameters therefore have to fit in 16 bytes.
        byte[] packet = new byte[20];
        packet[0] = (byte) (commandId & 0xFF);
        packet[1] = (byte) ((commandId >> 8) & 0xFF);
        System.arraycopy(param, 0, packet, 2, param.length);
        int crc = OTAPacketParser.crc(packet, 0, 18);
        packet[18] = (byte) (crc & 0xFF);
        packet[19] = (byte) ((crc >> 8) & 0xFF);
        return packet;
    }

}
