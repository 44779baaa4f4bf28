package com.dravanex.scale.decoder.broadcast;

/**
 * Link-like events of a two-way broadcast scale, which has no GATT link.
 */
public interface BroadcastManagerCallbacks {
    /** The scale shows that it is paired with this phone. */
    void onDeviceConnected();

    void onDeviceDisconnected();

    void onError(String msg, int type);
}
