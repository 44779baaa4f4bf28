package com.dravanex.heightscale.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 身高一体机连接启动类, static like the other scale services.
 */
public class HeightScaleBleService {

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        // A null scale or user makes the manager tear down instead of connecting.
        HeightScaleBleServiceManager.getInstance(context).startConnect(context, bleScale, bleUser);
    }

    /**
     * Safe when nothing runs: a fresh manager is built and destroyed at once.
     */
    public static void stop(Context context) {
        HeightScaleBleServiceManager.getInstance(context).stopConnect();
    }
}
