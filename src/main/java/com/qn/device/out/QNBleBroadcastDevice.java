package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A broadcast scale (category 120, or 121 for the variant) whose weights travel in its
 * advertisements.
 */
public class QNBleBroadcastDevice {

    private String mac;
    private String name;
    private int rssi;
    private String modeId;
    private boolean broadcastVariant;

    /**
     * The context is part of the public signature; nothing in the advertisement needs it.
     */
    public void buildData(Context context, ScanResult scanResult) {
        mac = scanResult.getMac();
        name = scanResult.getLocalName();
        rssi = scanResult.getRssi();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        broadcastVariant = ScaleBleUtils.checkScaleType(scanResult) == 121;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getModeId() {
        return modeId;
    }

    public boolean isBroadcastVariant() {
        return broadcastVariant;
    }
}
