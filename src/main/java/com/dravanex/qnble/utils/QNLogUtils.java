package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * The SDK's log. Every line goes to logcat and to the external log listener, when one is set.
 * It needs no initialisation and may be called from any thread. A null message is printed as
 * "null" (logcat refuses null): generateScaleData logs its decrypted text before checking it.
 */
public final class QNLogUtils {
    private static final String TAG = "QNBle";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private QNLogUtils() {
    }

    public static void logAndWrite(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void logAndWrite(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void log(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * Joins the parts into one line.
     */
    public static void companyLog(String tag, String... msgs) {
        print(Log.INFO, tag, String.join("", msgs));
    }

    /**
     * Upper-case hex without separators; "" for null.
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    private static void print(int priority, String tag, String msg) {
        String m = String.valueOf(msg);
        Log.println(priority, tag, m);
        QNExternalLogListener listener = QNExternalLogManager.getInstance().getQnExternalLogListener();
        if (listener != null) {
            listener.onExternalLog(tag + ": " + m);
        }
    }
}
