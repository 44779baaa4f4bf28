/*
 * Static wrappers that start or stop food-scale broadcast scanning through the single
 * ScaleFoodBroadcastServiceManager, passing along whether the double-function decoder may be used.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

/**
 * 广播连接模式 食物模式
 */
public class ScaleFoodBroadcastService {

    public static void startFoodScan(Context context, Boolean userDoubleFunction) {
        ScaleFoodBroadcastServiceManager.getInstance(context).startFoodScan(userDoubleFunction);
    }

    public static void stopFoodScan(Context context) {
        ScaleFoodBroadcastServiceManager.getInstance(context).stopFoodScan();
    }
}
