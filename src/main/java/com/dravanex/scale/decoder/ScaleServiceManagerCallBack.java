package com.dravanex.scale.decoder;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Start and stop of one scale connection manager.
 */
public interface ScaleServiceManagerCallBack {
    void startConnect(Context context, BleScale bleScale, BleUser bleUser);

    void stopConnect();
}
