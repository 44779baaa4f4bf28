/*
 * Decoder type for height scales, adding the Wi-Fi decoder contract.
 */
package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.config.HeightScaleWifiDecoder;

public interface HeightScaleDecoder extends HeightScaleWifiDecoder {

}
