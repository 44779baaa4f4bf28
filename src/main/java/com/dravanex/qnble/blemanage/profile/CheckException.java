package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reports an error found while checking data from the scale. It travels as the same error
 * broadcast as link errors, without a device address, because the caller knows none.
 */
public final class CheckException {

    private CheckException() {
    }

    public static void sendCheckException(Context context, int errCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errCode);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", "check error " + errCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
