package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;

/**
 * VA scale decoder: besides measuring it syncs the clock and manages the users stored on the
 * scale.
 */
public interface VADecoder extends QNDecoder {
    void syncTime();

    void syncUserInfo();

    void deleteUser(ArrayList<VisitUser> visitUsers);

    void deleteUser(int userSn, int userKey);
}
