/*
 * Runs a device registration request as an async task and reports the outcome through a
 * QNResultCallback. The caller passes the business URL, mac and app secret as the execute
 * parameters. doInBackground checks them, sends them through HttpClient.registerDevice, decrypts
 * the reply with EncryptUtils and reads its "code" field. On success the mac is appended to a list
 * the caller supplied, so that list is state shared with the caller. onPostExecute then drops the
 * callback reference.
 */
package com.qn.device.out;

import sdk.internal.core.network.AsyncTaskBase;
import sdk.internal.core.network.HttpClient;

import android.text.TextUtils;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * 注册设备异步任务
 */
class DeviceRegisterTask extends AsyncTaskBase<QNBleApi, String, Void, Void> {
  //回调
  private QNResultCallback resultCallback;
  //注册成功的设备mac
  private List<String> registeredDevices;

  /**
   * The list reference is stored as given, so each successful registration is added straight into
   * the caller's own list.
   */
  public DeviceRegisterTask(QNBleApi bleApi, QNResultCallback resultCallback,
      List<String> registeredDevices) {
    super(bleApi);
    this.resultCallback = resultCallback;
    this.registeredDevices = registeredDevices;
  }

  @Override
  protected void onPreExecute(QNBleApi bleApi) {

  }

  @Override
  protected Void doInBackground(QNBleApi bleApi, String... params) {
    // params must hold at least three entries, in this order: business URL, mac, app secret.
    String businessUrl = params[0];
    String mac = params[1];
    String appSecret = params[2];

    // Empty inputs are logged and reported as a register error.
    if (TextUtils.isEmpty(businessUrl)) {
      QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + businessUrl);
      resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
          CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
      return null;
    }
    if (TextUtils.isEmpty(mac)) {
      QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + mac);
      resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
          CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
      return null;
    }
    if (TextUtils.isEmpty(appSecret)) {
      QNLogUtils.logAndWrite("RegisterAsyncTask", "doInBackground中数据异常:" + appSecret);
      resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
          CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
      return null;
    }
    //注册设备
    try {
      // The raw reply is decrypted before parsing; a request, decrypt or JSON failure, including a
      // missing "code" field, lands in the catch block and reports the register error.
      String data =
          EncryptUtils.decrypt(HttpClient.registerDevice(businessUrl, mac, appSecret));
      //没有返回数据
      if (TextUtils.isEmpty(data)
      ) {
        QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器数据返回数据为空" );
        resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
            CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        return null;
      }
      String code = new JSONObject(data).getString("code");
      // Only "20000" records the mac and reports OK; "50000" and every other code report the
      // register error, and the "50000" branch also writes a log line.
      if (code.equalsIgnoreCase("50000")) {
        QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器缺少参数" );
        resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
            CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
        return null;
      } else if (code.equalsIgnoreCase("20000")) {
       // The mac is added without a duplicate check, so registering the same device twice leaves
       // it in the list twice.
       registeredDevices.add(mac);
        resultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
      } else {
        resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
            CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      QNLogUtils.logAndWrite("RegisterAsyncTask", "注册设备服务器请求错误："+ex.getMessage() );
      resultCallback.onResult(CheckStatus.ERROR_REGISTER_DEVICE.getCode(),
          CheckStatus.ERROR_REGISTER_DEVICE.getMsg());
      return null;
    }
    return null;
  }

  @Override
  protected void onPostExecute(QNBleApi bleApi,Void aVoid) {
    // Clearing the reference lets the callback be released once the task has finished.
    resultCallback=null;
  }
}
