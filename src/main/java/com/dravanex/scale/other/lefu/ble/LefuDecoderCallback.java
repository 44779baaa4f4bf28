package com.dravanex.scale.other.lefu.ble;

import com.dravanex.scale.decoder.ble.QNDecoderCallback;

/**
 * Callbacks of the Lefu decoder; it needs nothing beyond the connected-scale ones.
 */
public interface LefuDecoderCallback extends QNDecoderCallback {
}
