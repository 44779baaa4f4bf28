package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * Adds the WiFi handshake, unit and OTA-gate callbacks of the new-protocol decoder, which the
 * old-protocol service also uses for its WiFi setup.
 */
public interface NewWspDecoderCallback extends WspDecoderCallback {
    void writeWeightUnit(int unitType);

    void onWriteWIFIData(byte[] command);

    void getWIFIConnectStatus(boolean connectStatus);

    void getWifiException(int errCode);

    void setWIFISuccess();

    void onFetchWifiInfo(WSPWiFIInfo wifiInfo);

    void writeWifiReply(byte cmd);

    void writeWifiScanOver();

    void onStartBleOTA(boolean isStart);
}
