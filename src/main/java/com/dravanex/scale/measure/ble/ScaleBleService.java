package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 蓝牙体脂秤连接启动类: VA scales (category 128) go to ScaleVAManagerService, every other BLE body
 * scale to the standard-protocol ScaleBleServiceManager.
 */
public class ScaleBleService {
    /** Which managers were started, so stop tears down only those. */
    private static boolean sStandardStarted, sVAStarted;

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        if (bleScale == null || bleUser == null) {
            return;
        }
        if (bleScale.isVA() || bleScale.getScaleCategory() == 128) {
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
