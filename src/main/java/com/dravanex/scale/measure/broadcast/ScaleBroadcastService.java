/*
 * Static entry point for broadcast-mode measuring: start hands a scale, user and GPS flag to the
 * shared ScaleBroadcastServiceManager, and stop asks it to disconnect.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 广播连接模式启动类
 */
public class ScaleBroadcastService {

    public static void start(Context context, BleScale bleScale, BleUser bleUser, boolean isNotOpenGPS) {
        // A missing user or scale makes start do nothing.
        if (bleUser == null || bleScale == null) {
            return;
        }
        // 蓝牙连接
        ScaleBroadcastServiceManager.getInstance(context).startConnect(bleScale, bleUser, isNotOpenGPS);
    }

    public static void stop(Context context) {
        // 蓝牙断开连接
        ScaleBroadcastServiceManager.getInstance(context).stopConnect();
    }
}
