package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleUser;

/**
 * Builds complete command frames: [cmd, total length, type, data..., checksum], where the length
 * counts every byte including the checksum and the checksum is the low byte of the sum of all
 * bytes before it. Arguments are cast to bytes, so negative (sign-extended) bytes are fine.
 */
public class CmdBuilder {
    /** Seconds from the Unix epoch to the scales' time origin, 2000-01-01 00:00 UTC+8. */
    public static final long SCALE_EPOCH_SECONDS = 946656000L;

    public static byte[] buildCmd(int cmd, int type, int... data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) cmd;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = (byte) data[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** Same layout as buildCmd; the second field is a packet number (1-based). */
    public static byte[] buildCmdOther(int cmd, int packetNo, int[] data) {
        return buildCmd(cmd, packetNo, data);
    }

    /** 0x1F acknowledgement of the frame {@code ackedCmd}. */
    public static byte[] buildOverCmd(int scaleType, int ackedCmd) {
        return buildCmd(0x1F, scaleType, ackedCmd);
    }

    /**
     * The user profile after a stable weight: height (cm), age and gender on the wire's terms
     * (0 male, 1 female).
     */
    public static byte[] buildUserInfoCmd(int cmd, int scaleType, BleUser user) {
        return buildCmd(cmd, scaleType, user.getHeight(), user.calcAge(), user.getGender() == 1 ? 0 : 1);
    }

    /**
     * 0x20 time sync: seconds since the scales' time origin, 4 bytes least significant first,
     * the mirror of how the stored records (0x23) carry their time.
     */
    public static byte[] buildTimeCmd(int deviceType, long millis) {
        long s = millis / 1000 - SCALE_EPOCH_SECONDS;
        return buildCmd(0x20, deviceType, (int) s, (int) (s >> 8), (int) (s >> 16), (int) (s >> 24));
    }
}
