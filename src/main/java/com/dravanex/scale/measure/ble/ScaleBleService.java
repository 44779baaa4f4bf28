package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 蓝牙体脂秤连接启动类: VA scales go to ScaleVAManagerService, every other BLE body
 * scale to the standard-protocol ScaleBleServiceManager.
 */
public class ScaleBleService {
    /** Which managers were started, so stop tears down only those. */
    private static boolean sStandardStarted, sVAStarted;

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        if (bleScale.isVA()) {
            sVAStarted = true;
            ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
        } else {
            sStandardStarted = true;
            ScaleBleServiceManager.getInstance(context).startConnect(context, bleScale, bleUser);
        }
    }

    /** Safe when nothing runs. */
    public static void stop(Context context) {
        if (sVAStarted) {
            sVAStarted = false;
            ScaleVAManagerService.getInstance(context).stopConnect();
        }
        if (sStandardStarted) {
            sStandardStarted = false;
            ScaleBleServiceManager.getInstance(context).stopConnect();
        }
    }
}
