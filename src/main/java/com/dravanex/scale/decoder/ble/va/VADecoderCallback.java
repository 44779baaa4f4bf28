/*
 * Callback the VA decoder uses to hand outgoing bytes to the link and to report register, visit
 * and delete results, on top of the measurement events.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.UUID;

public interface VADecoderCallback extends MeasureCallback {
    void onWriteBleData(final UUID uuid, final byte[] bytes);

    void onUserRegisterResult(final UserRegisterResult result);

    void onUserVisitResult(final UserVisitResult result);

    void onDeleteUserResult(String userId);
}
