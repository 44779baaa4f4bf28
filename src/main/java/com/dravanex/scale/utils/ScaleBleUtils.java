/*
 * Classifies Bluetooth scan results from scales into numeric type codes and reads model, state,
 * count and capability fields from their advertisement bytes. checkScaleType is the hub: it picks
 * a branch by exact local name, or by advertised service UUIDs for any other name, and most
 * branches also require the manufacturer id to pass isCompany, which reads the company id from the
 * scale config singleton. Most public decoders call checkScaleType again on every call and read
 * bytes only when the returned code is one they handle. The exceptions are decodeCompanyID,
 * decodeCP30AInternalModel, decodeState and isNewWspProtocol. Bytes come from two places: the raw
 * record from getBytes(), or the first manufacturer-specific entry, valueAt(0).
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;
import java.util.UUID;

/**
 * All members are static and keep no state between calls; the only outside state read is the scale
 * config, through isCompany.
 */
public class ScaleBleUtils {

    private static final String TAG = "ScaleBleUtils";
    /**
     * Hex manufacturer id accepted by isCompany alongside the configured one, parsed with radix
     * 16.
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";
    /**
     * Hex fallback id used by isCompany when the configured company id is empty.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";

    /**
     * 是否是旧版Yolanda设备
     *
     * @param scanResult
     * @return
     */
    private static boolean isOldYolandaDevice(ScanResult scanResult) {

        // Exact, case-sensitive match on the local name; a null name gives false. checkScaleType
        // applies this after all its branches.
        if (null != scanResult.getLocalName() && scanResult.getLocalName().equals("Yolanda-CS10C")) {
            return true;
        }

        return false;
    }

    /**
     * 该scanResult搜索到的设备是否是可识别的秤
     *
     * @param scanResult
     * @return 是否是可识别的秤
     */
    public static boolean isQNScale(ScanResult scanResult) {
        // -1 is the only value checkScaleType uses for an unrecognised device, so every other
        // code, including 1, counts as a scale.
        int scaleCategory = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleCategory == -1) {
            return false;
        }
        return true;

    }

    /**
     * 解析厂商id，用于各个厂商识别设备
     * param guangbo 广播包
     *
     * @return 厂商ID
     */
    public static int decodeCompanyID(ScanRecord guangbo) {
        // Returns 0 when the record has no manufacturer-specific entries.
        QNLogUtils.logAndWrite(TAG, "广播数据:" + QNLogUtils.byte2hex(guangbo.getBytes()));

        int companyID = 0;
        SparseArray<byte[]> manufacturerData = guangbo.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {

            // SparseArray keeps its keys in ascending order, so keyAt(0) is the smallest
            // manufacturer id present, paired with the valueAt(0) payload that other methods read.
            companyID = manufacturerData.keyAt(0);
        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(companyID));
        return companyID;
    }

    /**
     * 获取设备类型
     *
     * @param scanResult 扫描结果
     * @return 设备类型
     */
    public static int checkScaleType(ScanResult scanResult) {
        // Stays -1 unless a branch below matches. Names other than the five listed fall through to
        // the service-UUID check.
        int scaleType = -1;
        String name = scanResult.getLocalName();
        // A QN-S3 device needs manufacturer data, an accepted company id, a raw record longer than
        // 30 bytes, and a fixed five-byte raw prefix.
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) { // 普通广播秤
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                boolean isCompany = isCompany(scanResult);

                if (isCompany) {
                    byte[] guangboData = scanResult.getScanRecord().getBytes();
                    if (guangboData != null && guangboData.length > 30) {
                        // The first five raw bytes become ten uppercase hex digits, which are
                        // compared as a string against the fixed prefix.
                        String guangboQianzhui = String.format("%02X%02X%02X%02X%02X", guangboData[0], guangboData[1], guangboData[2], guangboData[3], guangboData[4]);
                        QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + guangboQianzhui);
                        if (guangboQianzhui.equals("0201060609")) {
                            int biaoji = guangboData[20];
                            // Bit 7 of raw byte 20 selects 121 when set and 120 when clear.
                            // Example: 0x85 is -123 as a Java byte; -123 >> 7 is -1, and & 1 gives
                            // 1, so the type is 121. For 0x05 the same steps give 0, so the type
                            // is 120. Sign extension cannot change the result because only the
                            // lowest bit is kept.
                            boolean isDoubleBroadcast = (((biaoji >> 7) & 1) == 0x01);
                            scaleType = isDoubleBroadcast ? 121 : 120;
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                }


            }
        } else if (!TextUtils.isEmpty(name) && "QS1".equals(name)) {
            // QS1 is accepted only with an accepted company id, the fixed raw prefix in bytes 0 to
            // 4, and raw bytes 7 and 8 reading AABB or AACC; all three give 124.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                boolean isCompany = isCompany(scanResult);

                if (isCompany) {
                    byte[] guangboData = scanResult.getScanRecord().getBytes();
                    String guangboQianzhui = String.format("%02X%02X%02X%02X%02X", guangboData[0], guangboData[1], guangboData[2], guangboData[3], guangboData[4]);
                    if (guangboQianzhui.equals("0201061BFF")) {
                        String qs1mark = String.format("%02X%02X", guangboData[7], guangboData[8]);
                        if (qs1mark.equals("AABB") || qs1mark.equals("AACC")) {
                            scaleType = 124;
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "OKOK".equals(name)) {
            // OKOK skips the company check and needs only a raw record longer than 16 bytes with
            // bytes 2 and 3 equal to AA75, compared case-insensitively.
            byte[] guangboData = scanResult.getScanRecord().getBytes();
            if (null != guangboData && guangboData.length > 16) {

                String guangboQianzhui = String.format("%02X%02X", guangboData[2], guangboData[3]);
                QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + guangboQianzhui);

                if ("AA75".equalsIgnoreCase(guangboQianzhui)) {
                    scaleType = 122;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
            }
        } else if (!TextUtils.isEmpty(name) && "KitchenScale".equals(name)) {

            // Raw bytes 2 and 3 are tested first. A record matching both 7A5F and 7A60 (bytes 7
            // and 8) therefore gets 123, never 125.
            byte[] guangboData = scanResult.getScanRecord().getBytes();
            if (null != guangboData && guangboData.length > 16) {

                String guangboQianzhui = String.format("%02X%02X", guangboData[2], guangboData[3]);
                String guangboQianzhuiDouble = String.format("%02X%02X", guangboData[7], guangboData[8]);

                QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + guangboQianzhui + ",双向前缀：" + guangboQianzhuiDouble);

                if ("7A5F".equalsIgnoreCase(guangboQianzhui)) {
                    scaleType = 123;
                } else if ("7A60".equalsIgnoreCase(guangboQianzhuiDouble)) {
                    scaleType = 125;
                }

            } else {
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
            }

        } else if (!TextUtils.isEmpty(name) && name.equals("QN-HS")) {
            // QN-HS gets 126 from its name alone, with no byte check and no company check.
            scaleType = 126;
        } else {
            // A device not matched by name must list at least one of five service UUIDs, then
            // carry manufacturer data, then pass isCompany.
            List<ParcelUuid> parcelUuidList = scanResult.getScanRecord().getServiceUuids();
            if (parcelUuidList != null && (parcelUuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || parcelUuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || parcelUuidList.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                    || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")))
                    || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
            )) {
                SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerData != null && manufacturerData.size() > 0) {
                    ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                    boolean isCompany = isCompany(scanResult);
                    if (isCompany) {

                        // 181d is tested before ffa0, so a record listing both with a first
                        // payload longer than 14 bytes gets 131. When the payload has 14 bytes or
                        // fewer, these UUIDs make no difference and byte 11 decides. So 131 and
                        // 132 always guarantee at least 15 payload bytes.
                        if (parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))) && manufacturerData.valueAt(0).length > 14) {
                            scaleType = 131;
                        } else if (parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"))) && manufacturerData.valueAt(0).length > 14) {
                            scaleType = 132;
                        } else {
                            // Byte 11 of the first payload maps as follows: 0x30 or 0x31 gives
                            // 130, 0x21 gives 101, 0x50 gives 127, 0x60 gives 128, and any other
                            // value gives 100. A payload of 11 bytes or fewer also gives 100.
                            byte[] guangboData = manufacturerData.valueAt(0);
                            if (guangboData != null && guangboData.length > 11) {
                                if (guangboData[11] == 0x30 || guangboData[11] == 0x31) {
                                    scaleType = 130;
                                } else if (guangboData[11] == 0x21) {
                                    scaleType = 101;
                                } else if (guangboData[11] == 0x50) {
                                    scaleType = 127;
                                } else if (guangboData[11] == 0x60) {
                                    scaleType = 128;
                                } else {
                                    scaleType = 100;
                                }
                            } else {
                                scaleType = 100;
                            }
                        }

                    } else {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "不是qnScale--scanResult:" + scanResult);
            }

        }
        // Runs after every branch, so an exact name match replaces any code found above with 1,
        // including -1.
        if (isOldYolandaDevice(scanResult)) {
            QNLogUtils.logAndWrite(TAG, "getLocalName=" + scanResult.getLocalName() + ",deviceName=" + scanResult.getDevice().getName());
            scaleType = 1;
        }
        return scaleType;
    }

    /**
     * Reads the configured hex company id on each call and falls back to ffff when it is empty.
     * Example: a first manufacturer key of 0xFFFF (65535) equals Integer.parseInt("ffff", 16), so
     * the check passes. A configured id that is not valid hex makes parseInt throw
     * NumberFormatException.
     */
    private static boolean isCompany(ScanResult scanResult) {
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        String companyId = scaleConfig.getCompanyId();
        if (TextUtils.isEmpty(companyId)) {
            companyId = QN_SCALE_COMPANY_BLE_ID;
        }
        int decodeCompanyID = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "秤的设备厂商字段  decodeCompanyID -> " + decodeCompanyID + "  companyId -> " + companyId);

        return decodeCompanyID == Integer.parseInt(companyId, 16) || decodeCompanyID == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
    }

    /**
     * 解析CP30A内部型号
     *
     * @param scanResult
     * @return
     */
    public static String decodeCP30AInternalModel(ScanResult scanResult) {
        // Does not use checkScaleType. It returns "0000" unless the local name is exactly QN-HS2
        // and the first payload has more than 2 bytes. In that case bytes 0 and 1 are printed in
        // order, so 0x12, 0x34 gives "1234".
        String internalModel = "0000";
        if ("QN-HS2".equals(scanResult.getLocalName())) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] guangboData = manufacturerData.valueAt(0);
                if (guangboData != null && guangboData.length > 2) {
                    internalModel = String.format("%02X%02X", guangboData[0], guangboData[1]);
                }
            }


        }
        return internalModel;
    }

    /**
     * 返回该设备的内部型号
     *
     * @param scanResult
     * @return
     */
    public static String decodeInternalModel(ScanResult scanResult) {

        // An unrecognised device returns "". A recognised device whose payload is too short for
        // its type returns "0000".
        int scaleType = checkScaleType(scanResult);
        String internalModel = "0000";
        if (scaleType == -1) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }

        // Types 120 and 121 read payload bytes 14 then 13, high byte last in memory: [13]=0x01 and
        // [14]=0x02 give "0201".
        if (scaleType == 120 || scaleType == 121) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] guangboData = manufacturerData.valueAt(0);
                if (guangboData != null && guangboData.length > 16) {
                    internalModel = String.format("%02X%02X", guangboData[14], guangboData[13]);
                }
            }
        } else if (scaleType == 124) {
            // Type 124 needs more than 23 payload bytes and reads bytes 21 then 20, in the same
            // reversed order as 120 and 121.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] guangboData = manufacturerData.valueAt(0);
                if (guangboData != null && guangboData.length > 23) {
                    internalModel = String.format("%02X%02X", guangboData[21], guangboData[20]);
                }
            }
        } else if (scaleType == 122 || scaleType == 123) {
            // Types 122 and 123 read the raw record, not the manufacturer payload, at bytes 8 and
            // 9 in that order.
            byte[] guangboData = scanResult.getScanRecord().getBytes();
            if (guangboData != null && guangboData.length > 16) {
                internalModel = String.format("%02X%02X", guangboData[8], guangboData[9]);
            }

        } else if (scaleType == 125) {
            byte[] guangboData = scanResult.getScanRecord().getBytes();
            if (guangboData != null && guangboData.length > 26) {
                // Type 125 reads bytes 22 and 23 of the raw record, and requires more than 26
                // bytes.
                internalModel = String.format("%02X%02X", guangboData[22], guangboData[23]);
            }
        } else if (scaleType == 126) {
            // Type 126 reads payload bytes 0 and 1 but requires more than 11 bytes.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] guangboData = manufacturerData.valueAt(0);
                if (guangboData != null && guangboData.length > 11) {
                    internalModel = String.format("%02X%02X", guangboData[0], guangboData[1]);
                }
            }
        } else { //其它设备
            // Covers every other code, namely 1, 100, 101, 127, 128, 130, 131 and 132. Each reads
            // payload bytes 0 and 1, and gives "0000" when there is no manufacturer entry.
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] guangboData = manufacturerData.valueAt(0);
                if (guangboData != null && guangboData.length > 1) {
                    internalModel = String.format("%02X%02X", guangboData[0], guangboData[1]);
                }
            }
        }

        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internalModel);

        return internalModel;
    }

    /**
     * 获取设备管理后的状态
     *
     * @param guangbo return boolean 提交管理后的状态
     */
    public static boolean decodeState(ScanRecord guangbo) {
        // Defaults to true when there is no payload or it has 3 bytes or fewer. Otherwise it
        // returns false only when payload byte 3 is exactly 0x01; values such as 0x00 or 0x02 give
        // true.
        boolean state = true;
        SparseArray<byte[]> manufacturerData = guangbo.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            byte[] guangboData = manufacturerData.valueAt(0);
            if (guangboData != null && guangboData.length > 3) {
                int biaoji = guangboData[3];
                state = (biaoji == 0x01);
                state = !state;
            }

        }

        return state;
    }

    /**
     * 获取测量数据条数
     *
     * @param result 扫描结果
     * @return
     */
    public static int getWSPToTalNumber(ScanResult result) {
        // Types 131 and 132 guarantee a payload of at least 15 bytes, so byte 2 is in range. The
        // byte is returned signed: 0x05 gives 5 and 0x85 gives -123.
        int scaleType = checkScaleType(result);
        if (scaleType == 131 || scaleType == 132) {
            byte[] wspByte = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(wspByte) + ",总数为：" + wspByte[2]);
            return wspByte[2];
        } else {
            return 0;
        }
    }


    /**
     * 获取已注册成功的数据条数
     *
     * @param result 扫描结果
     * @return
     */
    public static int getWSPRegisterNumber(ScanResult result) {
        // Same guarantee as getWSPToTalNumber, reading byte 3, also returned as a signed byte.
        int scaleType = checkScaleType(result);
        if (scaleType == 131 || scaleType == 132) {
            byte[] wspByte = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(wspByte) + ",已注册数为：" + wspByte[3]);
            return wspByte[3];
        } else {
            return 0;
        }
    }

    /**
     * 获取测量数据条数
     *
     * @param result 扫描结果
     * @return
     */
    public static int getVAToTalNumber(ScanResult result) {
        int scaleType = checkScaleType(result);
        // Only type 128 is read here, and its counts sit at bytes 12 and 13; a payload that ends
        // before the count gives 0.
        if (scaleType == 128 && result.getScanRecord().getManufacturerSpecificData().valueAt(0).length > 12) {
            byte[] wspByte = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(wspByte) + ",总数为：" + wspByte[12]);
            return wspByte[12];
        } else {
            return 0;
        }
    }


    /**
     * 获取已注册成功的数据条数
     *
     * @param result 扫描结果
     * @return
     */
    public static int getVARegisterNumber(ScanResult result) {
        int scaleType = checkScaleType(result);
        // Type 128 implies a payload of at least 12 bytes, since it comes from byte 11. Byte 13
        // still needs the explicit check for more than 13 bytes.
        if (scaleType == 128 && result.getScanRecord().getManufacturerSpecificData().valueAt(0).length > 13) {
            byte[] wspByte = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(wspByte) + ",已注册数为：" + wspByte[13]);
            return wspByte[13];
        } else {
            return 0;
        }
    }


    /**
     * 全新的wsp协议：广播中只有一个服务UUID，且为ffa0
     *
     * @param result
     * @return
     */
    public static boolean isNewWspProtocol(ScanResult result) {
        // True only when exactly one service UUID is listed and it is ffa0. A list with ffa0 plus
        // any other UUID gives false. This method does not consult checkScaleType.
        List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();

        if (serviceUuids != null && serviceUuids.size() == 1) {
            ParcelUuid parcelUuid = serviceUuids.get(0);
            UUID uuid = parcelUuid.getUuid();
            UUID bowsUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
            // UUID.toString always gives the same lowercase form, so equal strings here mean equal
            // UUIDs.
            if (uuid.toString().equals(bowsUuid.toString())) {
                return true;
            }
        }


        return false;
    }

    /**
     * 是否支持bow协议
     *
     * @param result
     * @return
     */
    public static boolean getWspSupportBow(ScanResult result) {
        // Only type 131 qualifies here, not 132. Bit 3 of payload byte 8 decides: 0x08 gives true
        // and 0x80 gives false.
        int scaleType = checkScaleType(result);
        boolean isWspSruppoerBow = false;
        if (scaleType == 131) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);

            if (bytes.length > 8) {
                isWspSruppoerBow = (((bytes[8] >> 3) & 1) == 1);
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持bow协议：" + isWspSruppoerBow);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持bow协议");
            }

        }
        return isWspSruppoerBow;

    }

    /**
     * 是否支持wifi 扫描
     *
     * @param result
     * @return
     */
    public static boolean isWspSupportWifiScan(ScanResult result) {
        // Bit 7 of payload byte 8 decides. Example: 0x88 is -120 as a byte; -120 >> 7 is -1, and &
        // 1 gives 1, so the result is true. The same byte also sets the bow bit read by
        // getWspSupportBow.
        int scaleType = checkScaleType(result);

        boolean isWspSruppoerWifiScan = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);

            if (bytes.length > 8) {
                isWspSruppoerWifiScan = (((bytes[8] >> 7) & 1) == 1);
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持wifi扫描协议：" + isWspSruppoerWifiScan);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持wifi扫描协议");
            }

        }
        return isWspSruppoerWifiScan;

    }


    /**
     * 是否wsp ota升级
     *
     * @param result
     * @return
     */
    public static WspOTAInfo isWspSupportBleOTA(ScanResult result) {
        // Only type 131 with more than 16 payload bytes and byte 7 equal to exactly 1, unsigned,
        // returns an object; every other case returns null. decodeInternalModel runs
        // checkScaleType again, and for 131 reads payload bytes 0 and 1.
        int scaleType = checkScaleType(result);
        if (scaleType == 131) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "isWspSupportOTA wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));

            if (bytes.length > 16) {
                int otaFlag = bytes[7] & 0xff;

                if (otaFlag == 1) { //OTA标识
                    WspOTAInfo wspOTAInfo = new WspOTAInfo();
                    // Bytes 15 and 16 form a big-endian 16-bit value: 0x01, 0x02 gives 256 + 2 =
                    // 258. Masking with 0xff keeps bytes above 0x7F positive. Bytes 5 and 6 below
                    // are likewise unsigned, from 0 to 255.
                    int hardwareVersion = (((bytes[15] & 0xff) << 8) + (bytes[16] & 0xff));
                    int current_firmware_version = bytes[5] & 0xff;
                    int scaleVersion = bytes[6] & 0xff;
                    wspOTAInfo.setHardware_model(hardwareVersion); //获取当前硬件版本
                    wspOTAInfo.setInternal_model(decodeInternalModel(result)); //获取内部型号
                    wspOTAInfo.setCurrent_firmware_version(current_firmware_version);
                    wspOTAInfo.setScaleVersion(scaleVersion);
                    wspOTAInfo.setMac(result.getMac());
                    return wspOTAInfo;
                } else {

                    QNLogUtils.logAndWrite(TAG, "wsp协议双模称 不 支持OTA");
                }

            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp协议双模称是否支持OTA");
            }
        }

        return null;


    }

    /**
     * 获取wspOTA信息
     *
     * @param result
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult result) {
        // Fills the same fields as isWspSupportBleOTA, but for both 131 and 132 and without the
        // byte-7 test. It returns null for other types and for payloads of 16 bytes or fewer.
        int scaleType = checkScaleType(result);
        if (scaleType == 131 || scaleType == 132) {
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 16) {
                int hardwareVersion = (((bytes[15] & 0xff) << 8) + (bytes[16] & 0xff));
                int current_firmware_version = bytes[5] & 0xff;
                int scaleVersion = bytes[6] & 0xff;
                wspOTAInfo.setHardware_model(hardwareVersion); //获取当前硬件版本
                wspOTAInfo.setInternal_model(decodeInternalModel(result)); //获取内部型号
                wspOTAInfo.setCurrent_firmware_version(current_firmware_version);
                wspOTAInfo.setScaleVersion(scaleVersion);
                wspOTAInfo.setMac(result.getMac());
                return wspOTAInfo;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取OTA信息");
                return null;
            }

        } else {
            return null;
        }

    }

    /**
     * 是否支持心率测量
     *
     * @param result
     * @return
     */
    public static boolean isWspSupportHeartRate(ScanResult result) {
        // Bit 1 of payload byte 8 decides: 0x02 gives true and 0x01 gives false.
        int scaleType = checkScaleType(result);
        boolean isHeartRate = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                int data = (bytes[8] >> 1) & 1;

                isHeartRate = data == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持心率");
            }

        }
        return isHeartRate;
    }


    /**
     * 是否支持语音播报功能
     *
     * @param result
     * @return
     */
    public static boolean isWspSupportVoiceBroadcast(ScanResult result) {

        // Needs more than 18 payload bytes, which is more than the 15 that types 131 and 132
        // guarantee. Bit 0 of byte 18 decides: 0x05 gives true and 0x04 gives false.
        int scaleType = checkScaleType(result);
        boolean isVoiceBroadcast = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                int data = (bytes[18]) & 1;

                isVoiceBroadcast = data == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持语音播报功能");
            }

        }
        return isVoiceBroadcast;
    }

    /**
     * 是否支持读取设备信息
     *
     * @param result
     * @return
     */
    public static boolean isWspSupportReadDeviceInfo(ScanResult result) {
        // Bit 2 of payload byte 18 decides. It shares that byte with the voice flag, so 0x05 gives
        // true for both.
        int scaleType = checkScaleType(result);
        boolean isReadDeviceInfo = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);

            if (bytes.length > 18) {
                int data = (bytes[18] >> 2) & 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + " 是否支持设备信息读取：" + data);
                isReadDeviceInfo = data == 1;

            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持设备信息读取");
            }

        }
        return isReadDeviceInfo;
    }


    /**
     * 是否支持八电极
     *
     * @param result
     * @return
     */
    public static boolean isWspSurpportEight(ScanResult result) {
        // Bit 4 of payload byte 8 decides: 0x10 gives true and 0xEF gives false.
        int scaleType = checkScaleType(result);
        boolean isSurpportEight = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                isSurpportEight = (((bytes[8] >> 4) & 1) == 1);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持八电极");
            }

        }
        return isSurpportEight;
    }

    /**
     * 是否阻抗扰乱
     *
     * @param result
     * @return
     */
    public static boolean isWspResistanceDisrupt(ScanResult result) {
        // True only when payload byte 7 is exactly 1, unsigned. isWspSupportBleOTA tests the same
        // byte.
        int scaleType = checkScaleType(result);
        boolean isDisrupt = false;
        if (scaleType == 131 || scaleType == 132) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 7) {
                int data = bytes[7] & 0xff;
                isDisrupt = data == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否阻抗扰乱");
            }
        }
        return isDisrupt;
    }

    /**
     * 检测广播是否连接
     *
     * @param result
     * @return
     */
    public static boolean checkoutBroadCastConnected(ScanResult result) {
        // Returns true only when the broadcast carries an address other than FFFFFF and other than
        // this device's. No connection and a connection from this device both give false, as do
        // other types and short records. The comparison uses the last three colon-separated fields
        // of the hardware MAC, reversed: "AA:BB:CC:11:22:33" gives "332211". For type 124 that
        // matches raw bytes [19]=0x11, [20]=0x22 and [21]=0x33.
        int scaleType = checkScaleType(result);
        if (scaleType == 124) {
            byte[] broadCastBeans = result.getScanRecord().getBytes();
            if (broadCastBeans.length > 21) {
                String appMac = String.format("%02X%02X%02X", broadCastBeans[21], broadCastBeans[20], broadCastBeans[19]);
                String macArrayStr = MacUtils.getMacFromHardware();
                String[] macArray = macArrayStr.split(":");
                String matchMac = macArray[5] + macArray[4] + macArray[3];
                if (appMac.equals("FFFFFF")) { //没有连接
                    return false;
                } else if (!appMac.equals("FFFFFF") && appMac.equals(matchMac)) { //本机连接
                    return false;
                } else {
                    return true;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "广播秤广播异常，无法获取是否已连接");
            }
        } else if (scaleType == 125) {
            // Type 125 uses the same comparison, but reads raw bytes 18, 17 and 16 and needs more
            // than 19 bytes.
            byte[] broadCastBeans = result.getScanRecord().getBytes();
            if (broadCastBeans.length > 19) {
                String appMac = String.format("%02X%02X%02X", broadCastBeans[18], broadCastBeans[17], broadCastBeans[16]);
                String macArrayStr = MacUtils.getMacFromHardware();
                String[] macArray = macArrayStr.split(":");
                String matchMac = macArray[5] + macArray[4] + macArray[3];
                if (appMac.equals("FFFFFF")) { //没有连接
                    return false;
                } else if (!appMac.equals("FFFFFF") && appMac.equals(matchMac)) { //本机连接
                    return false;
                } else {
                    return true;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "厨房秤广播异常，无法获取是否已连接");
            }

        }

        return false;
    }

    /**
     * 检测广播类型
     *
     * @return
     */
    public static int checkBroadCastType(ScanResult result) {
        // Returns -1 unless the type is 124 and the raw record has more than 22 bytes. In that
        // case it returns bit 4 of raw byte 22, either 0 or 1: 0x10 gives 1 and 0x0F gives 0.
        int broadcastType = -1;
        int scaleType = checkScaleType(result);
        if (scaleType == 124) {
            byte[] broadCastBeans = result.getScanRecord().getBytes();
            if (broadCastBeans.length > 22) {
                broadcastType = ((broadCastBeans[22] >> 4) & 1);
            }
        }

        return broadcastType;
    }


}
