package com.dravanex.scale.utils;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's own MAC, which broadcast scales echo back to show which phone they are paired with.
 * Android 6+ masks the adapter MAC, so it is read from the network interfaces.
 */
public class MacUtils {
    private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    /**
     * Upper-case "AA:BB:CC:DD:EE:FF", from wlan0 when it has one, else from the first interface
     * with a 6-byte address; never null.
     */
    public static String getMacFromHardware() {
        String found = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] addr = nif.getHardwareAddress();
                if (addr == null || addr.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : addr) {
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
                }
                if ("wlan0".equalsIgnoreCase(nif.getName())) {
                    return sb.toString();
                }
                if (found == null) {
                    found = sb.toString();
                }
            }
        } catch (Exception ignored) {
            // No interface list (no permission or none present): fall back below.
        }
        return found == null ? UNKNOWN_MAC : found;
    }
}
