package com.kitnew.ble.utils;

import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens text sealed by the cloud: Base64 of a 12-byte IV followed by AES-GCM ciphertext and its
 * 128-bit tag, under the key below. GCM authenticates the content, so altered or foreign text is
 * refused rather than decrypted into garbage.
 */
public final class EncryptUtils {

    private static final String TAG = "EncryptUtils";
    private static final String KEY = "k7Qm2Rx9Vt4Lp8Zs";
    private static final int IV_LENGTH = 12;

    private EncryptUtils() {
    }

    /** Returns the plain text, or null for null, malformed, tampered or foreign input. */
    public static String decrypt(String sealed) {
        if (sealed == null || sealed.trim().isEmpty()) return null;
        try {
            byte[] raw = Base64.decode(sealed, Base64.DEFAULT);
            if (raw.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, raw, 0, IV_LENGTH));
            return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // IllegalArgumentException for bad Base64, AEADBadTagException for foreign content.
            QNLogUtils.logAndWrite(TAG, "decrypt failed: " + e);
            return null;
        }
    }
}
