package com.dravanex.scale.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte helpers for the scale frames. Multi-byte values are big-endian (first byte high); callers
 * that read little-endian fields pass the bytes swapped.
 */
public class ConvertUtils {

    /** Unsigned 16-bit value from a high and a low byte. */
    public static int bytes2Int(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /** Unsigned value of one byte. */
    public static int byte2Int(byte b) {
        return b & 0xFF;
    }

    /** The low {@code len} bytes of {@code value}, high byte first. */
    public static byte[] int2Bytes(int value, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[len - 1 - i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** Upper-case hex, one byte after another separated by spaces; "" for null. For logs. */
    public static String bytesToHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Each byte as an unsigned int. */
    public static int[] bytes2Ints(byte[] data) {
        int[] out = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[i] & 0xFF;
        }
        return out;
    }

    /** ASCII bytes of the string; empty for null. */
    public static byte[] strToAscii(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Splits {@code data} into a first chunk of {@code firstSize} bytes and then chunks of
     * {@code size} bytes; the last chunk may be shorter. Empty input gives an empty list.
     */
    public static ArrayList<byte[]> splitArray(byte[] data, int firstSize, int size) {
        ArrayList<byte[]> out = new ArrayList<>();
        int from = 0;
        int chunk = firstSize;
        while (from < data.length) {
            int to = Math.min(data.length, from + chunk);
            out.add(Arrays.copyOfRange(data, from, to));
            from = to;
            chunk = size;
        }
        return out;
    }

    public static byte[] listToBytes(List<Byte> list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
