package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * Results of a WSP decoder, and the next steps of the user flow it asks its service to send.
 */
public interface WspDecoderCallback extends MeasureCallback {
    void onNeedSyncUserInfo(BleUser user);

    void getUserRegisterResult(UserRegisterResult userRegisterResult);

    void getUserDeleteResult(UserDeleteResult userDeleteResult);

    void getUserVisitResult(UserVisitResult userVisitResult);

    void getUserDefinedDeleteResult(UserDefinedDeleteResult userDefinedDeleteResult);

    /** Asks for the current user to be visited (after a registration). */
    void visitUser();

    /** Ask for weight and body-composition measurements to be indicated. */
    void readWeightData();

    void readBodyData();

    void getStableWeightData(double weight);

    void onGetRealTimeWeight(double weight, boolean isPregnant, double leftWeight);

    void getScaleLocationResult(boolean success);

    void getSNString(String snString);

    void onReadWspDeviceInfo(boolean isSupportST, boolean isSupportReset, boolean isSupportDisSwitch);
}
