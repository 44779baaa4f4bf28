/*
 * Turns decoded WSP scale events into local broadcasts tagged with the device address, and for
 * eight-electrode scales reworks measurement data before it goes out. Each callback builds an
 * Intent with a fixed action string and attaches the inherited mDeviceAddress plus its payload. It
 * then sends the Intent through LocalBroadcastManager on the inherited mCtx, so only receivers in
 * the same process get it. Live readings enter through onGetData, which drops zero-weight
 * readings, and stored history enters through onGetStoreData before going on to the parent class.
 * Both paths share generateFinalData, which rewrites the bean's data object and sets it back on
 * the bean.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description:处理WSP解析后的数据，广播用户注册、删除、访问结果; 处理称端返回的实时数据、历史数据结果
 * </p>
 *
 */


public class WspMeasurePresenter extends MeasurePresenter {

	public WspMeasurePresenter(String deviceAddress, Context context) {
		super(deviceAddress, context);
	}

	/**
	 * Handles one live measurement; isEightWsp decides whether generateFinalData reworks it before
	 * it is logged and broadcast.
	 */
	public void onGetData(ScaleMeasuredBean bean, boolean isEightWsp) {
		// 过滤掉体重是0的数据
		if (bean.getData().getWeight() == 0) {
			QNLogUtils.log("过滤掉为0的那些体重数据");
			// Returning here also means generateFinalData is never reached with a zero weight from
			// this method.
			return;
		}


		if (isEightWsp) {
			generateFinalData(bean);
		}

		QNLogUtils.logAndWrite("WSP最终的测量数据: " + bean.toString());
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	// 8电极：重新计算专业指标后，保留秤端输出的指标，肌肉、蛋白、水换算为占体重的百分比
	private void generateFinalData(ScaleMeasuredBean bean) {
		BleScaleData scaleData = bean.getData();
		BleUser bleUser = bean.getUser();
		// The clone is taken before the recalculation so that oldData keeps the scale's own
		// values. The setters below copy those values back over whatever calcSpecialtyBodyData
		// produced for the same fields, which is why they must run after it.
		BleScaleData oldData = (BleScaleData) scaleData.clone();
		scaleData.calcSpecialtyBodyData(bleUser);
		scaleData.setBmi(oldData.getBmi());
		scaleData.setBodyAge(oldData.getBodyAge());
		scaleData.setBodyfat(oldData.getBodyfat());
		scaleData.setBodyShape(oldData.getBodyShape());
		scaleData.setBone(oldData.getBone());
		scaleData.setHeartRate(oldData.getHeartRate());
		scaleData.setHeartIndex(oldData.getHeartIndex());
		// Muscle, protein and water become percentages of the old weight. For example, muscle 30
		// with weight 60 gives 30 * 100 / 60 = 50.
		scaleData.setMuscle(oldData.getMuscle() * 100 / oldData.getWeight());
		scaleData.setMuscleMass(oldData.getMuscleMass());
		scaleData.setProtein(oldData.getProtein() * 100 / oldData.getWeight());
		scaleData.setWater(oldData.getWater() * 100 / oldData.getWeight());
		scaleData.setVisfat(oldData.getVisfat());
		scaleData.setSubfat(oldData.getSubfat());
		bean.setData(scaleData);
	}


	/**
	 * Only eight-electrode lists are rebuilt; any other list, including null, goes to the parent
	 * unchanged.
	 */
	public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList, boolean isEightWsp) {
		if (isEightWsp) {
			// In eight-electrode mode a null or empty list is dropped here and the parent is not
			// called at all.
			if (null != storeBeanList && !storeBeanList.isEmpty()) {
				List<ScaleMeasuredBean> finalList = new ArrayList<ScaleMeasuredBean>();
				for (ScaleMeasuredBean scaleMeasuredBean : storeBeanList) {
					BleUser bleUser = scaleMeasuredBean.getUser();
					// Records with user index 255, or with an index of 0 or below, are left as
					// received; every other positive index is recalculated.
					if (bleUser.getUserIndex() != 255 && bleUser.getUserIndex() > 0) {
						generateFinalData(scaleMeasuredBean);
					}
					// Records that were not recalculated are still added, so finalList keeps every
					// entry in its original order.
					finalList.add(scaleMeasuredBean);
				}
				super.onGetStoreData(finalList);
			}
		} else {
			super.onGetStoreData(storeBeanList);
		}
	}


	/**
	 * The result callbacks from here down share one shape: action string, device address extra,
	 * then payload extra. Receivers must use exactly these strings.
	 */
	public void onGetUserRegisterResult(UserRegisterResult bean) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", bean);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	public void onGetUserDeleteResult(UserDeleteResult bean) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", bean);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	public void onGetUserVisitResult(UserVisitResult bean) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", bean);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	public void onGetWIFIConnectStatus(boolean success) {
		Intent intent = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", success);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	public void onReadyReadWeightAndBodyData() {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDeleteResult);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}


	/**
	 * Sends user id, index and result as three separate extras rather than as one object.
	 */
	public void syncUserInfoComplete(String userId, int userIndex, boolean syncResult) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX", userIndex);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", syncResult);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	/**
	 * Because weight is a boxed Double, Java picks the Serializable overload of putExtra here.
	 */
	public void onGetStableWeight(Double weight) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	/**
	 * 开关弓定位响应
	 */
	public void getScaleLocationResult(boolean success) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", success);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	/**
	 * 广播获取到的弓序列号
	 */
	public void getSNResult(String sn) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN", sn);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	/**
	 * 上报实时重量
	 */
	public void onGetRealTimeWeight(double allWeight, boolean isPregnantWoman, double leftWeight) {
		Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
		// Connection state is always sent as 1 with this broadcast, next to the total and left
		// weights.
		intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", allWeight);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN", isPregnantWoman);
		intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", leftWeight);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	public void onFetchWifiInfo(WSPWiFIInfo wifiInfo) {
		// The wifi and OTA broadcasts use short action and extra names without the package prefix
		// used above, so listeners must register for these exact strings.
		Intent intent = new Intent("broadcast_wsp_wifi_info");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		intent.putExtra("extra_wsp_wifi_info", wifiInfo);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	/**
	 * The OTA start, progress, upgrading and end broadcasts carry no ordering check here; each is
	 * sent whenever its method is called.
	 */
	public void onStartOTA() {
		Intent intent = new Intent("action_ota_start");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	public void onProgressOTA(int progress) {
		Intent intent = new Intent("action_ota_progress");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		// Progress is forwarded as received, with no range check.
		intent.putExtra("extra_ota_progress", progress);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	public void onEndOTA() {
		Intent intent = new Intent("action_ota_completed");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}

	public void onUpgradingOTA() {
		Intent intent = new Intent("action_ota_upgrading");
		intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
	}
}
