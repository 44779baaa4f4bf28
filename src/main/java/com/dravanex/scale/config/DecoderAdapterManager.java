package com.dravanex.scale.config;

/**
 * Holds the WiFi-capable decoder of the new-protocol WSP link while it is up (set on connect,
 * cleared on destroy).
 */
public class DecoderAdapterManager {
    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();
    private DoubleWspDecoderAdapter doubleWspDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public void setDoubleWspDecoderAdapter(DoubleWspDecoderAdapter adapter) {
        this.doubleWspDecoderAdapter = adapter;
    }
}
