/*
 * Adds nothing to MeasurePresenter; it only forwards the device address and context to its
 * constructor.
 */
package com.dravanex.scale.ota;

import android.content.Context;

import com.dravanex.scale.measure.MeasurePresenter;

public class OTAPresenter extends MeasurePresenter {

    public OTAPresenter(String deviceAddress, Context ctx) {
        super(deviceAddress, ctx);
    }

}
