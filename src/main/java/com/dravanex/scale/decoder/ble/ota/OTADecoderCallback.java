package com.dravanex.scale.decoder.ble.ota;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * What an OTA decoder reports and the writes it needs. Only onStartOTA and the start command's
 * write come from the caller's thread; the rest come from the decoder's transfer thread.
 */
public interface OTADecoderCallback extends MeasureCallback {
    void onStartOTA();

    void onUpgradingOTA();

    void onProgressOTA(int progress);

    void onEndOTA();

    void onWriteOTAData(UUID uuid, byte[] data);
}
