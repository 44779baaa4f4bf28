package com.dravanex.scale.config;

/**
 * Holds the decoder of the WSP link that is up, so that WiFi settings can be handed to it later.
 */
public class DecoderAdapterManager {
    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();
    private DoubleWspDecoderAdapter doubleWspDecoderAdapter;

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public DoubleWspDecoderAdapter getDoubleWspDecoderAdapter() {
        return doubleWspDecoderAdapter;
    }

    public void setDoubleWspDecoderAdapter(DoubleWspDecoderAdapter adapter) {
        this.doubleWspDecoderAdapter = adapter;
    }
}
