/*
 * Extends MeasurePresenter for VA scales: it filters and reshapes measured data before
 * broadcasting it, and turns user register, visit and delete results into local broadcasts. Each
 * broadcast carries the presenter's device address along with the result, under its own action.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public class VAMeasurePresenter extends MeasurePresenter {
    public VAMeasurePresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        // Only an exact zero weight is dropped; any other value, however small, goes through.
        if (scaleData.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The copy is taken before generate() and holds the body fat value as received.
        BleScaleData oldData = scaleData.getData().clone();
        ScaleMeasuredBean updatedBean = scaleData.generate();
        // If generate() returns null, nothing is broadcast for this reading.
        if (updatedBean == null) {
            return;
        }
        // The generated bean gets the body fat from the copy, so listeners see the value that came
        // from the decoder.
        updatedBean.getData().setBodyfat(oldData.getBodyfat());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", updatedBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        // Sends the decoder's result object unchanged, tagged with the device address.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", userRegisterResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onUserVisitResult(UserVisitResult userVisitResult) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", userVisitResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onDeleteUserResult(String userId) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The user id goes in its own extra next to the result object.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_ID", userId);
        // Called only for a delete the scale confirmed; the result is what ScaleEventReceiver reads.
        UserDeleteResult result = new UserDeleteResult();
        result.setDeleteResult(1);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
