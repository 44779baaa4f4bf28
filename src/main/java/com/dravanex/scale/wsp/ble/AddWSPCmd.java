package com.dravanex.scale.wsp.ble;

import com.dravanex.scale.model.WspCmd;

/**
 * Entry point of a WSP link's command queue; senders hand every frame to it.
 */
public interface AddWSPCmd {
    void addWspCmd(WspCmd cmd);
}
