package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Decodes one advertisement of a broadcast kitchen scale (spelling kept).
 */
public interface FoodietMeaureDecoder {
    void decodeData(byte[] scanRecordBytes, ScanResult scanResult);
}
