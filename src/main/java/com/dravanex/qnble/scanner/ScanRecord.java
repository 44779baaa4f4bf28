package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An advertisement (with its scan response), parsed from the raw bytes: a series of AD
 * structures, each a length byte, a type byte and length - 1 bytes of data. The raw bytes stay
 * available as received, because scale detection reads fixed offsets of them.
 */
public final class ScanRecord {
    /** Lower half of the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB. */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final byte[] bytes;
    private final int advertiseFlags;
    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;

    private ScanRecord(byte[] bytes, int advertiseFlags, List<ParcelUuid> serviceUuids,
                       SparseArray<byte[]> manufacturerSpecificData, String deviceName) {
        this.bytes = bytes;
        this.advertiseFlags = advertiseFlags;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * Null only for null input. Malformed data gives a record with the raw bytes and empty
     * fields. A zero length byte ends the data (the rest is padding).
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int flags = -1;
        List<ParcelUuid> uuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String name = null;
        try {
            int pos = 0;
            while (pos < scanRecord.length) {
                int length = scanRecord[pos] & 0xFF;
                if (length == 0) {
                    break;
                }
                int type = scanRecord[pos + 1] & 0xFF;
                int start = pos + 2;
                int dataLength = length - 1;
                if (start + dataLength > scanRecord.length) {
                    throw new IllegalArgumentException("AD structure runs past the end");
                }
                switch (type) {
                    case 0x01:
                        flags = dataLength > 0 ? scanRecord[start] & 0xFF : -1;
                        break;
                    case 0x02:
                    case 0x03:
                        addUuids(scanRecord, start, dataLength, 2, uuids);
                        break;
                    case 0x04:
                    case 0x05:
                        addUuids(scanRecord, start, dataLength, 4, uuids);
                        break;
                    case 0x06:
                    case 0x07:
                        addUuids(scanRecord, start, dataLength, 16, uuids);
                        break;
                    case 0x08:
                    case 0x09:
                        // The complete name wins over a shortened one.
                        if (type == 0x09 || name == null) {
                            name = new String(scanRecord, start, dataLength, StandardCharsets.UTF_8);
                        }
                        break;
                    case 0xFF:
                        // Company id first, little-endian; the payload is what follows it.
                        if (dataLength >= 2) {
                            int companyId = (scanRecord[start] & 0xFF) | ((scanRecord[start + 1] & 0xFF) << 8);
                            manufacturerData.put(companyId,
                                    Arrays.copyOfRange(scanRecord, start + 2, start + dataLength));
                        }
                        break;
                    default:
                        break;
                }
                pos = start + dataLength;
            }
        } catch (RuntimeException e) {
            return new ScanRecord(scanRecord, -1, null, new SparseArray<>(), null);
        }
        return new ScanRecord(scanRecord, flags, uuids.isEmpty() ? null : uuids, manufacturerData, name);
    }

    /** 16- and 32-bit UUIDs are short forms of the base UUID; all are little-endian. */
    private static void addUuids(byte[] data, int start, int length, int width, List<ParcelUuid> out) {
        for (int off = start; off + width <= start + length; off += width) {
            long low = 0;
            long high = 0;
            for (int k = 0; k < width; k++) {
                long b = data[off + k] & 0xFFL;
                if (width == 16 && k < 8) {
                    low |= b << (8 * k);
                } else {
                    high |= b << (8 * (width == 16 ? k - 8 : k));
                }
            }
            out.add(new ParcelUuid(width == 16 ? new UUID(high, low)
                    : new UUID((high << 32) | 0x1000L, BASE_UUID_LSB)));
        }
    }

    /** The raw bytes exactly as received. */
    public byte[] getBytes() {
        return bytes;
    }

    /** The flags byte, or -1 when absent. */
    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    /** Null when the advertisement names no service. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /** Keyed by company id; never null, possibly empty. */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
