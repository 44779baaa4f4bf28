/*
 * Turns scale broadcasts into listener callbacks for a set of known devices. Devices are kept in a
 * map keyed by mac, which the constructor and addDevice fill. Each broadcast's device address
 * extra selects the device, and broadcasts for unknown addresses reach no listener. The intent
 * action picks the branch, and most branches reduce a result extra to an integer event code passed
 * to onScaleEventChange. Listeners that also implement QNWspScaleDataListener receive the SN,
 * location and registered-user results. After a successful user registration, the current user is
 * updated with the index the scale assigned.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 秤的广播
 */
public class ScaleEventReceiver extends BroadcastReceiver {

  /**
   * Keyed by mac; adding a device whose mac is already present replaces the earlier entry.
   */
  private Map<String, QNBleDevice> devices;

  private QNUser user;

  private QNScaleDataListener listener;

  /**
   * Despite the annotation, a null device is skipped, which leaves the map empty so every
   * broadcast is dropped until addDevice supplies a device.
   */
  public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user,
      QNScaleDataListener listener) {
    devices= new HashMap<>();
    if (device!=null){
      devices.put(device.getMac(),device);
    }
    this.user = user;
    this.listener = listener;
  }

  //添加设备
  public void addDevice(QNBleDevice device){
    if (device!=null){
      devices.put(device.getMac(),device);
    }
  }
  //设置当前用户
  public void setUser(QNUser user) {
    this.user = user;
  }
  @Override public void onReceive(Context context, Intent intent) {

    if (intent == null) {
      return;
    }

    // With no devices or no user nothing can be matched or updated, so the broadcast is logged and
    // dropped.
    if (devices.isEmpty()) {
      QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
      return;
    }
    if (user == null) {
      QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
      return;
    }
    String action = intent.getAction();
    // Each case reads the device address from the same extra key and looks it up in devices; a
    // missing or unknown address skips the listener call, but the result is still logged.
    switch (action) {
      case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
        // Only states 20, 21 and 22 produce events, as codes 1, 3 and 2 respectively; any other
        // state, including the default 0 when the extra is absent, is only ignored.
        int connectState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        switch (connectState) {
          case 20:// 正在设置wifi
            if (listener != null && devices.get(address)!= null) {
              listener.onScaleEventChange(devices.get(address), 1);
            }
            QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
            break;
          case 21:// 设置wifi失败
            if (listener != null && devices.get(address)!= null) {
              listener.onScaleEventChange(devices.get(address), 3);
            }
            QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
            break;
          case 22:// 设置wifi成功
            if (listener != null && devices.get(address)!= null) {
              listener.onScaleEventChange(devices.get(address), 2);
            }
            QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
            break;
        }

        break;

      case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE"://同步用户信息广播
        // A missing result extra defaults to false and is reported as failure with code 11;
        // success gives code 10.
        boolean isSyncUserSuccess = intent.getBooleanExtra(
            "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
        String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (listener != null && devices.get(macAddress)!= null) {
          if (isSyncUserSuccess) {
            listener.onScaleEventChange(devices.get(macAddress), 10);
          } else {
            listener.onScaleEventChange(devices.get(macAddress), 11);
          }
        }
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN"://获取蓝牙秤的SN
        String sn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
        String macAddress1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        // The SN is delivered only to QNWspScaleDataListener implementations; plain listeners get
        // nothing for this action.
        if (listener != null && devices.get(macAddress1)!= null && listener instanceof QNWspScaleDataListener) {
          ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(macAddress1), sn);
        }
        QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + sn);
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION"://WSP秤的同步地理位置广播
        // An absent extra reads as false, so the listener sees a failed location sync.
        boolean isSyncLocation =
            intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
        String macAddress2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (listener != null && devices.get(macAddress2)!= null && listener instanceof QNWspScaleDataListener) {
          ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(macAddress2), isSyncLocation);
        }
        QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isSyncLocation);
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA"://WSP秤注册用户广播
        String macAddress3 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        UserRegisterResult userRegisterResult =
            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
        // Returning here ends onReceive for a missing payload and skips the result log below.
        if (userRegisterResult == null) {
          QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userRegisterResult对象为null");
          return;
        }
        if (listener != null && devices.get(macAddress3)!= null ) {
          // Code 4 marks success and 5 failure, and any listener receives it before the
          // WSP-specific callback runs.
          if (userRegisterResult.isSuccess()) {
            listener.onScaleEventChange(devices.get(macAddress3), 4);
          } else {
            listener.onScaleEventChange(devices.get(macAddress3), 5);
          }
          if (listener instanceof QNWspScaleDataListener){
            if (userRegisterResult.isSuccess() &&  devices != null && user != null) {
              // The index the scale assigned is written into the shared user before the listener
              // is called, so wspRegisterUserComplete receives the updated user and later
              // broadcasts keep that index.
              user.updateUserIndex(userRegisterResult.getUserIndex());
              ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(macAddress3), user);
            }
          }
        }
        QNLogUtils.log("ScaleEventReceiver", "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA"://用户访问广播
        UserVisitResult userVisitResult =
            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
        String macAddress4 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (userVisitResult == null) {
          QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤访问用户结果: userVisitResult 对象为null");
          return;
        }
        if (listener != null && devices.get(macAddress4)!= null) {
          // Only a visit result of exactly 1 counts as success and gives code 6; every other value
          // gives 7.
          if (userVisitResult.getVisitResult() == 1) {
            listener.onScaleEventChange(devices.get(macAddress4), 6);
          } else {
            listener.onScaleEventChange(devices.get(macAddress4), 7);
          }
        }
        QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA"://WSP秤删除用户广播
        UserDeleteResult userDeleteResult =
            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
        String macAddress5 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        if (userDeleteResult == null) {
          QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
          return;
        }
        if (listener != null && devices.get(macAddress5)!= null) {
          // A delete result of 1 gives code 8, and any other value gives 9.
          if (userDeleteResult.getDeleteResult() == 1) {
            listener.onScaleEventChange(devices.get(macAddress5), 8);
          } else {
            listener.onScaleEventChange(devices.get(macAddress5), 9);
          }
        }
        QNLogUtils.logAndWrite("ScaleEventReceiver",
            "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
        break;

      case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA"://自定义删除的广播
        String macAddress6 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
        UserDefinedDeleteResult userDefinedDeleteResult =
            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
        if (userDefinedDeleteResult == null) {
          QNLogUtils.logAndWrite("ScaleEventReceiver",
              "WSP秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
          return;
        }
        if (listener != null && devices.get(macAddress6)!= null) {
          // This branch uses the same codes 8 and 9 as the standard delete branch, so the listener
          // cannot tell the two kinds of delete apart by code.
          if (userDefinedDeleteResult.isDeleteSuccess()) {
            listener.onScaleEventChange(devices.get(macAddress6), 8);
          } else {
            listener.onScaleEventChange(devices.get(macAddress6), 9);
          }
        }

        QNLogUtils.logAndWrite("ScaleEventReceiver",
            "WSP秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
        break;

      default:
        break;
    }
  }
}
