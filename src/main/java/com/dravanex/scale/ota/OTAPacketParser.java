package com.dravanex.scale.ota;

/**
 * Checksums of the OTA packets: CRC-16/XMODEM (polynomial 0x1021, initial value 0, MSB first, no
 * reflection, no final XOR; "123456789" gives 0x31C3).
 */
public final class OTAPacketParser {

    private OTAPacketParser() {
    }

    public static int crc(byte[] data) {
        return crc(data, 0, data.length);
    }

    /**
     * CRC over len bytes starting at offset.
     */
    public static int crc(byte[] data, int offset, int len) {
        int crc = 0;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
