package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ScaleServiceManagerCallBack;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Starts and stops the link to a WSP dual-mode scale: scales advertising only ffa0 speak the new
 * protocol (ScaleNewWspServiceManager), the others the old one (ScaleWspServiceManager).
 */
public class ScaleWspBleService {
    private static final String TAG = "ScaleWspBleService";
    private static ScaleServiceManagerCallBack active;

    public static void start(Context context, BleScale scale, BleUser user) {
        ScaleServiceManagerCallBack next = scale.isNewWspProtocol()
                ? ScaleNewWspServiceManager.getInstance(context) : ScaleWspServiceManager.getInstance(context);
        // A link of the other protocol is closed first; only one WSP link is kept.
        if (active != null && active.getClass() != next.getClass()) {
            active.stopConnect();
        }
        active = next;
        next.startConnect(context, scale, user);
    }

    public static void stop(Context context) {
        if (active != null) {
            active.stopConnect();
            active = null;
        }
    }

    /** The new protocol has no reset frame (NewWspSendManager.reset is empty), so only the old one sends one. */
    public static void reset(Context context) {
        if (active instanceof ScaleWspServiceManager) {
            ((ScaleWspServiceManager) active).reset();
        } else {
            QNLogUtils.logAndWrite(TAG, "reset: no old-protocol WSP link");
        }
    }
}
