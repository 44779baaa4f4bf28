package com.dravanex.heightscale.decoder;

import com.dravanex.scale.decoder.ble.QNDecoderCallback;

/**
 * The connected-scale callbacks plus the height a height scale measures.
 */
public interface HeightScaleDecoderCallBack extends QNDecoderCallback {
    /** Height in cm while the scale is measuring it. */
    void getRealTimeHeight(double height);

    /** The scale could not measure the height. */
    void getRealTimeHeightFail();
}
