package com.dravanex.scale.decoder;

/**
 * Outcome of starting an LE advertisement.
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
