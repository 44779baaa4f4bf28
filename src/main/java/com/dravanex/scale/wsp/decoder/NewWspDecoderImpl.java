/*
 * Decodes notification frames from a body-composition scale and drives the step-by-step Wi-Fi and
 * server provisioning exchange with it. decode and decodeData route each frame by its first byte.
 * Weight frames (0xA4) set flags and build a pending record for the user slot, and the following
 * pair of 0xA5 frames fills in body-composition values and delivers it. Provisioning begins in
 * sendWIFIInfo, which cuts the SSID, password, server URL and OTA URL into chunk lists and starts
 * a retried 0x60 command. After that, each acknowledgement from the scale makes buildWIFICmd or
 * buildServerCmd send the next chunk, counted by mNum or serverNum, so the replies must arrive in
 * protocol order. Results reach the caller through the callback and through changeMeasureState.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NewWspDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

	private static final String TAG = "NewWspDecoderImpl";

	/**
	 * Holds the unit the scale has confirmed. The 0xA4 handler compares it with the configured
	 * unit to decide whether to write a unit, and only a successful 0xA7 reply updates it.
	 */
	private ScaleInfo mScaleInfo;

	private BleUser storeUser, measureUser; //同步过来的用户
	/**
	 * Stored (history) readings and live readings are kept apart, so each record gets its
	 * composition values from the 0xA5 frames that follow its own final 0xA4 frame.
	 */
	private BleScaleData storeScaleData, measureScaleData;
	/**
	 * Stored readings build up here and are handed over as one batch just before the next live
	 * result is delivered.
	 */
	private List<ScaleMeasuredBean> storeList = new ArrayList<>();

	private boolean isStoreData; //是否是同步数据
	/**
	 * Set by each full 0xA4 frame and read again when the paired 0xA5 frames arrive, which ties
	 * the composition data to the weight frame before it.
	 */
	private boolean isFinalData;
	/**
	 * Stops the unit from being written again on every real-time frame; the 0xA7 reply clears it.
	 */
	private boolean isSetUnit;
	private boolean isPregnant;
	/**
	 * Kept across frames, because a raw value of 0xFF leaves the previous left weight in place.
	 */
	private double leftWeight = 0.00d;

	private int weightRatio = 4;

	private NewWspDecoderCallback callback;

	/**
	 * Collects the Base64 SSID fragments until the fragment whose index equals the announced total
	 * arrives.
	 */
	private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<byte[]>();
	/**
	 * Holds the first half of a 0xA5 pair until the second half arrives.
	 */
	private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Number of 0x60 start commands still allowed before provisioning is reported as failed.
	 */
	private int intervalNum = 3;
	private static final long INTERVAL_MILLS = 2 * 1000;
	/**
	 * Shared by the name phase and the password phase: it counts the chunks already sent in the
	 * current phase and is reset before each phase starts.
	 */
	private int mNum;
	private ArrayList<byte[]> mWIFINameList;
	private ArrayList<byte[]> mWIFISecretList;
	private ArrayList<byte[]> serverUrlList;
	private ArrayList<byte[]> fotaUrlList;
	private String encryptionKey;
	/**
	 * Plays the same role as mNum for the server URL chunks and the OTA URL chunks.
	 */
	private int serverNum = 0;

	public NewWspDecoderImpl(BleScale scale, BleUser user, NewWspDecoderCallback dataCallback) {
		super(scale, user, dataCallback);
		this.callback = dataCallback;
		this.mScaleInfo = new ScaleInfo();
		mScaleInfo.setScaleCategory(scale.getScaleCategory());
	}

	/**
	 * Frames that are null or empty are ignored. Branches that read fixed positions first pass
	 * through checkLength, which logs and drops frames that are too short.
	 */
	@Override
	public void decodeData(UUID type, byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		switch (data[0]) {
			case (byte) 0xA1: //同步时间
				if (!checkLength(data, 3)) {
					break;
				}
				// Byte 2 equal to 1 means the time was accepted; the result is only logged.
				boolean timeResult = (data[2] & 0xFF) == 0x01;
				QNLogUtils.logAndWrite(TAG, "同步时间结果返回，timeResult=" + timeResult);
				break;
			case (byte) 0xA3: //用户管理
				if (!checkLength(data, 5)) {
					break;
				}
				// Byte 2 selects the operation, byte 3 carries the result and byte 4 the slot
				// index. Any option other than 1 or 2 is handled as a delete.
				int userIndex = data[4] & 0xFF;
				byte option = data[2];
				boolean userOperate = data[3] == 0x01;
				if (option == (byte) 0x01) { //用户注册
					UserRegisterResult userRegisterResult = new UserRegisterResult();
					userRegisterResult.setSuccess(userOperate);
					if (userOperate) {
						userRegisterResult.setUserIndex(userIndex);
						userRegisterResult.setUserId(mUser.getUserId());
						// The assigned slot is written back into mUser before the profile sync is
						// requested.
						mUser.setUserIndex(userIndex);
						mUser.setNeedSyncUserInfo(true);
						callback.onNeedSyncUserInfo(mUser);
						QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userIndex);
					} else {
						userRegisterResult.setUserId(mUser.getUserId());
						QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
					}
					callback.getUserRegisterResult(userRegisterResult);
				} else if (option == (byte) 0x02) { //用户校验
					// The raw byte 3 is passed on unchanged as the visit result.
					int visitResult = data[3] & 0xFF;
					UserVisitResult userVisitResult = new UserVisitResult();
					userVisitResult.setUserIndex(userIndex);
					userVisitResult.setVisitResult(visitResult);
					callback.getUserVisitResult(userVisitResult);
					QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + visitResult + "，1-访问成功，4-访问失败（UserIndex 错误）5-访问失败（Key错误)");
					changeMeasureState(5);
				} else {  //删除用户
					boolean deleteResult = data[3] == 0x01;
					UserDeleteResult userDeleteResult = new UserDeleteResult();
					userDeleteResult.setDeleteResult(data[3]);
					callback.getUserDeleteResult(userDeleteResult);
					QNLogUtils.logAndWrite(TAG, "删除用户结果： " + deleteResult);
					QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
					// After a delete, a user info sync is requested again for mUser.
					callback.onNeedSyncUserInfo(mUser);
				}
				break;
			case (byte) 0xA4://发送实时体重
				if (data.length < 16) {
					QNLogUtils.logAndWrite(TAG, "0xA4返回的数据长度异常");
					break;
				}
				// Bits of byte 2: bit 0 body fat, bit 1 heart rate, bit 2 stored, bit 3 final, bit
				// 4 pregnant. For example, 0x0C (binary 1100) marks a stored, final reading.
				byte state = data[2];
				boolean isMeasureBodyFat = (state & 0x01) == 0x01;
				boolean isMeasureHeart = ((state >> 1) & 0x01) == 0x01;
				isStoreData = ((state >> 2) & 0x01) == 0x01;
				isFinalData = ((state >> 3) & 0x01) == 0x01;
				isPregnant = ((state >> 4) & 0x01) == 0x01;
				QNLogUtils.logAndWrite(TAG, "isMeasureBodyFat:" + isMeasureBodyFat);
				QNLogUtils.logAndWrite(TAG, "isMeasureHeart:" + isMeasureHeart);
				QNLogUtils.logAndWrite(TAG, "isStoreData:" + isStoreData);
				QNLogUtils.logAndWrite(TAG, "isFinalData:" + isFinalData);
				QNLogUtils.logAndWrite(TAG, "isPregnant:" + isPregnant);

				// Byte 3 is the user slot that the reading belongs to.
				int userNum = data[3] & 0xFF;

				// If the converted ratio is zero, the weight stays 0 and the problem is only
				// logged.
				double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);
				double weight = 0;
				if (realWeightRatio != 0) {
					weight = WspUtils.decodeWeight(ConvertUtils.bytes2Int(data[12], data[11]), realWeightRatio);
				} else {
					QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
				}

				// The impedance and heart-rate phases return before the left weight is read and
				// before bodyDatas is cleared.
				if (isMeasureBodyFat) { // 开始测阻抗
					callback.getStableWeightData(weight);
					changeMeasureState(7);
					return;
				}

				// 测心率中状态，不发送体重
				if (isMeasureHeart) {
					changeMeasureState(8);
					return;
				}

				// Scaled by 0.1, so a raw value of 523 gives 52.3.
				int rawLeftWeight = ConvertUtils.bytes2Int(data[14], data[13]);
				QNLogUtils.logAndWrite(TAG, "左重量为：" + rawLeftWeight);
				if (rawLeftWeight != 0xFF) {
					leftWeight = rawLeftWeight * 0.1;
				}


				if (!isFinalData) { // 实时体重
					changeMeasureState(6);
					callback.onGetRealTimeWeight(weight, isPregnant, leftWeight);

					// Unit codes map as follows: 1, 2 and 4 stay the same, 8 becomes 3, 16 becomes
					// 5, and any other value falls back to 1. The unit is written once and not
					// again until the 0xA7 reply.
					if (!isSetUnit) {
						BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
						if (scaleConfig.getScaleUnit() != mScaleInfo.getScaleUnit()) {
							isSetUnit = true;
							int unit = 1;
							switch (scaleConfig.getScaleUnit()) {
								case 1:
									unit = 1;
									break;
								case 2:
									unit = 2;
									break;
								case 4:
									unit = 4;
									break;
								case 8:
									unit = 3;
									break;
								case 16:
									unit = 5;
									break;
							}
							callback.writeWeightUnit(unit);
						}
					}
				} else {
					// Year comes from bytes 4–5, month from byte 6 (minus 1 because Calendar
					// months start at 0), and day, hour, minute and second from bytes 7–10.
					// Milliseconds keep the current value.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, ConvertUtils.bytes2Int(data[5], data[4]));
					calendar.set(Calendar.MONTH, data[6] - 1);
					calendar.set(Calendar.DAY_OF_MONTH, data[7]);
					calendar.set(Calendar.HOUR_OF_DAY, data[8]);
					calendar.set(Calendar.MINUTE, data[9]);
					calendar.set(Calendar.SECOND, data[10]);

					//将日历转化为时区
					int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
					int dstOffset = calendar.get(Calendar.DST_OFFSET);
					// Adding the zone and DST offsets moves the time forward by the local offset.
					// For example, UTC+8 with no DST adds 28,800,000 ms, which is 8 hours.
					calendar.add(Calendar.MILLISECOND, zoneOffset + dstOffset);

					//设置UserIndex
					userNum = data[3] & 0xFF;

					Date date;
					long currentTimeMillis = System.currentTimeMillis();
					// A frame time later than now is replaced with now.
					if (calendar.getTimeInMillis() > currentTimeMillis) {
						date = new Date(currentTimeMillis);
					} else {
						date = calendar.getTime();
					}


					// Both branches build the record with the current time, then overwrite the
					// measure time with the frame's date. The user copy gets the slot from the
					// frame.
					if (isStoreData) { // 这里是存储的数据，单项秤只需要解析出体重
						storeScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0,
								true);
						storeUser = buildUser();
						storeScaleData.setPregnantWoman(isPregnant);
						storeScaleData.setLeftWeight(leftWeight);
						storeScaleData.setMeasureTime(date);
						storeUser.setUserIndex(userNum);

					} else {
						measureScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0,
								true);
						measureUser = buildUser();
						measureScaleData.setPregnantWoman(isPregnant);
						measureScaleData.setLeftWeight(leftWeight);
						measureScaleData.setMeasureTime(date);
						measureUser.setUserIndex(userNum);

						if (!isMeasureBodyFat) {
							callback.getStableWeightData(weight);
						}
					}
				}
				// Reaching this line, after a real-time or final weight, throws away any
				// half-received 0xA5 pair.
				bodyDatas.clear();
				break;
			case (byte) 0xA5: //发送体重脂肪称量结果
				// The two frames are joined in arrival order; for example, two 20-byte halves give
				// 40 bytes. A joined buffer shorter than 39 bytes is dropped after both halves
				// have been removed, so the next frame starts a new pair.
				bodyDatas.offer(data);
				if (bodyDatas.size() == 2) {
					byte[] data1 = bodyDatas.poll();
					byte[] data2 = bodyDatas.poll();
					byte[] realDatas = new byte[data1.length + data2.length];
					System.arraycopy(data1, 0, realDatas, 0, data1.length);
					System.arraycopy(data2, 0, realDatas,
							data1.length, data2.length);


					if (realDatas.length < 39) {
						QNLogUtils.logAndWrite(TAG, "人体成分返回数据长度异常：" + realDatas.length);
						return;
					}

					decodeMeasureData(realDatas);
				}
				break;
			case (byte) 0xA7: //单位设置
				if (!checkLength(data, 3)) {
					break;
				}
				// Clearing the flag lets the next real-time frame write the unit again if the
				// units still differ.
				isSetUnit = false;
				int setResult = data[2] & 0xff;
				QNLogUtils.logAndWrite(TAG, "单位设置结果：" + setResult);
				// A nonzero result adopts the configured unit as the scale's unit, so later
				// comparisons match.
				if (setResult != 0) {
					BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
					mScaleInfo.setScaleUnit(config.getScaleUnit());
				}
				break;
			case (byte) 0x58: //查询WIFI列表结束
				callback.writeWifiScanOver();
				break;
			case (byte) 0x56: //查询WIFI列表
				if (!checkLength(data, 4)) {
					break;
				}
				// Byte 1 is the RSSI as a signed byte. Byte 2 packs the total in its high nibble
				// and the index in its low nibble: 0x32 means total 3, index 2, and assembly only
				// starts at 0x33.
				int rssi = data[1];
				int total = (data[2] >> 4) & 0xF;
				int index = (data[2]) & 0xF;
				byte[] ssidData = new byte[data.length - 4];
				System.arraycopy(data, 3, ssidData, 0, ssidData.length);

				ssidList.offer(ssidData);
				// Every fragment is acknowledged by echoing byte 2.
				callback.writeWifiReply(data[2]);
				if (total == index) {
					StringBuilder ssid = new StringBuilder();
					// Fragments are joined only when the queue holds exactly total pieces.
					// Otherwise they are dropped, so a partial set does not mix into the next
					// SSID.
					if (!ssidList.isEmpty() && ssidList.size() == total) {
						List<Byte> addDatas = new ArrayList<>();
						for (int j = 0; j < total; j++) {
							byte[] fragment = ssidList.poll();
							for (byte b : fragment) {
								addDatas.add(b);
							}
						}
						Byte[] tempData = addDatas.toArray(new Byte[addDatas.size()]);
						byte[] bytes = new byte[tempData.length];
						for (int i = 0; i < tempData.length; i++) {
							bytes[i] = tempData[i];
						}

						try {
							// Invalid Base64 leaves ssid empty, and then no Wi-Fi info is
							// reported.
							ssid.append(new String(Base64.decode(bytes, Base64.NO_WRAP)));
						} catch (IllegalArgumentException e) {
							QNLogUtils.logAndWrite(TAG, "WiFi名称数据解析异常");
						}
					} else {
						ssidList.clear();
					}
					if (!TextUtils.isEmpty(ssid.toString())) {
						WSPWiFIInfo wifiInfo = new WSPWiFIInfo();
						wifiInfo.setRssi(rssi);
						wifiInfo.setWifiName(ssid.toString());
						callback.onFetchWifiInfo(wifiInfo);
						QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wifiInfo);
					}
				}
				break;
			case (byte) 0x61://wifi设置开始命令
				if (!checkLength(data, 3)) {
					break;
				}
				// A 0x61 reply cancels the pending 0x60 retries and restores the retry budget. On
				// success it sends the first name chunk.
				intervalNum = 3;
				mHandler.removeCallbacks(startWifiRunnable);
				if (data[2] != 1) {
					//说明懒设备没收到或者没给回复
					changeMeasureState(21); // 设置WiFi失败
					callback.getWifiException(1243);
				} else {
					//设置WIFI名称
					buildWIFICmd(true);
				}
				break;
			case (byte) 0x63: //用户设置wifi名称发送
				// Acknowledgements are ignored until the first name chunk has gone out, that is,
				// while mNum is 0 or there is no list.
				if (mWIFINameList == null || mNum == 0)
					return;
				// Once the counter reaches the chunk count, the name phase is over: the counter is
				// reset and 0x64 announces the number of password chunks. Otherwise the next name
				// chunk is sent.
				if (mNum == mWIFINameList.size()) {
					QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
					//发送设置WIFI密码的命令
					if (mWIFISecretList != null) {
						mNum = 0;
						byte[] cmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size());
						callback.onWriteWIFIData(cmd);
					} else {
						//说明懒设备没收到或者没给回复
						changeMeasureState(21); // 设置WiFi失败
						callback.getWifiException(1243);
					}
				} else {
					buildWIFICmd(true);
				}
				break;
			case (byte) 0x65: //wifi密码设置开始
				if (!checkLength(data, 3)) {
					break;
				}
				if (data[2] != 1) { //wifi密码设置开始命令未收到
					//说明懒设备没收到或者没给回复
					changeMeasureState(21); // 设置WiFi失败
					callback.getWifiException(1243);
				} else {
					buildWIFICmd(false);
				}
				break;
			case (byte) 0x67: //设置wifi密钥
				if (mWIFISecretList == null || mNum == 0) {
					return;
				}
				// With an empty password list, one 0x66 frame without payload brings mNum to 1,
				// which is above size 0, so the ">" test still ends the phase.
				if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
					QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
					//发送启动服务器配置命令 (0x68)
					changeMeasureState(30); // WiFi开始连接服务器
					// serverNum starts from zero, and 0x68 announces how many server URL chunks
					// follow.
					serverNum = 0;
					byte[] cmd = CmdBuilder.buildCmd(0x68, serverUrlList.size());
					callback.onWriteWIFIData(cmd);
					QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
				} else {
					buildWIFICmd(false);
				}
				break;
			case (byte) 0x69: //发送配置服务器URL开始
				if (!checkLength(data, 3)) {
					break;
				}
				if (data[2] != 1) {
					QNLogUtils.logAndWrite(TAG, "server ip设置失败");
					changeMeasureState(31); // 服务器设置失败，不会进行后续设置
					callback.getWifiException(1243);
				} else {
					// Sends the first server URL chunk.
					buildServerCmd(0);
				}
				break;
			case (byte) 0x6B: //设置serverURL
				if (serverUrlList == null || serverNum == 0) {
					break;
				}
				// When every server URL chunk has been acknowledged, the counter is reset and 0x6E
				// announces the number of OTA URL chunks.
				if (serverNum == serverUrlList.size()) {
					serverNum = 0;
					QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
					byte[] cmd = CmdBuilder.buildCmd(0x6E, fotaUrlList.size());
					callback.onWriteWIFIData(cmd);
				} else {
					buildServerCmd(0);
				}
				break;
			case (byte) 0x6F: //设置fota lUrl开始
				if (!checkLength(data, 3)) {
					break;
				}
				if (data[2] != 1) {
					QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
					changeMeasureState(31); // 服务器设置失败，不会进行后续设置
					callback.getWifiException(1243);

				} else {
					buildServerCmd(1);
				}
				break;
			case (byte) 0x71: //设置fota lUrl
				if (fotaUrlList == null || serverNum == 0) {
					break;
				}
				// When every OTA URL chunk has been acknowledged, 0x72 carries the stored
				// encryption key as ASCII values.
				if (serverNum == fotaUrlList.size()) {
					serverNum = 0;
					QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
					byte[] cmd = CmdBuilder.buildCmdOther(0x72, 1, ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
					callback.onWriteWIFIData(cmd);
				} else {
					buildServerCmd(1);
				}
				break;
			case (byte) 0x73: //加密秘钥总设置命令
				if (!checkLength(data, 3)) {
					break;
				}
				if (data[2] != 1) {
					QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
					changeMeasureState(31); // 服务器设置失败，不会进行后续设置
					callback.getWifiException(1243);
				} else {
					changeMeasureState(32); // 服务器设置成功
					QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
					QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
				}
				break;
			case (byte) 0x74://wifi配网结果返回
				if (!checkLength(data, 3)) {
					break;
				}
				if (data[2] != 1) {
					//配网失败
					changeMeasureState(21); // 设置WiFi失败
					QNLogUtils.logAndWrite(TAG, "秤端配网失败");
					callback.getWifiException(1240);
				} else {
					//配网成功
					QNLogUtils.logAndWrite(TAG, "秤端配网成功");
					changeMeasureState(22); // 设置WiFi成功
					callback.setWIFISuccess();
				}
				// The result is acknowledged with 0x75 whether provisioning succeeded or failed.
				byte[] resultCmd = CmdBuilder.buildCmd(0x75, 1);
				callback.onWriteWIFIData(resultCmd);
				break;
			case (byte) 0x77: //wifi连接状态
				if (!checkLength(data, 3)) {
					break;
				}
				// Byte 2 equal to 1 means connected.
				boolean isConnect = data[2] == 1;
				if (data[2] != 1) {
					QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
				} else {
					QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
				}
				callback.getWIFIConnectStatus(isConnect);
				break;
		}
	}


	/**
	 * Checks run in this order: name null, name longer than 32 characters, password longer than 64
	 * ASCII bytes, then empty server URL, OTA URL and key. Each failure sets its own state and
	 * returns false without touching the chunk lists. A true result only means the command
	 * sequence has started.
	 */
	@Override
	public boolean sendWIFIInfo(WSPWiFIInfo wifiInfo) {
		//解析出SSID和密码
		String ssid = wifiInfo.getWifiName();
		String password = wifiInfo.getWifiPassword();
		String serverUrl = wifiInfo.getServerUrl();
		String fotaUrl = wifiInfo.getFotaUrl();
		String encryptionKey = wifiInfo.getEncryptionKey();
		QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + ssid + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);

		if (ssid == null) {
			QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置"); // WiFi名称为空
			changeMeasureState(201);
			return false;
		}

		byte[] wifiSecret = TextUtils.isEmpty(password) ? new byte[0] : ConvertUtils.strToAscii(password);
		// The SSID is Base64-encoded from its default-charset bytes and then turned into ASCII,
		// which matches the Base64 decoding in the 0x56 branch. The 32 limit is checked on the
		// original characters, not on the encoded text.
		byte[] wifiName = ConvertUtils.strToAscii(Base64.encodeToString(ssid.getBytes(), Base64.NO_WRAP));

		if (wifiInfo.getWifiName().length() > 32) {
			QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
			changeMeasureState(201);
			return false;
		}

		if (wifiSecret.length > 64) {
			QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
			changeMeasureState(202);
			return false;
		}

		if (TextUtils.isEmpty(serverUrl)) {
			QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
			changeMeasureState(26);
			return false;
		}

		if (TextUtils.isEmpty(fotaUrl)) {
			QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
			changeMeasureState(28);
			return false;
		}

		if (TextUtils.isEmpty(encryptionKey)) {
			QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
			changeMeasureState(29);
			return false;
		}


		mWIFINameList = ConvertUtils.splitArray(wifiName, 16, 16);
		// An empty password gives an empty list rather than null, so the password phase still runs
		// with a single empty 0x66 frame.
		mWIFISecretList = (wifiSecret.length > 0) ? ConvertUtils.splitArray(wifiSecret, 16, 16) : new ArrayList<byte[]>();
		// Stored in the field because the 0x72 command is built from it much later, in the 0x71
		// branch.
		this.encryptionKey = encryptionKey;

		byte[] serverUrlAscii = ConvertUtils.strToAscii(serverUrl);
		byte[] fotaUrlAscii = ConvertUtils.strToAscii(fotaUrl);
		serverUrlList = ConvertUtils.splitArray(serverUrlAscii, 16, 16);
		fotaUrlList = ConvertUtils.splitArray(fotaUrlAscii, 16, 16);
		serverNum = 0;
		changeMeasureState(20);
		// Starts the retry loop with a full budget: 0x60 is sent at most 3 times, 2 s apart, until
		// a 0x61 reply cancels it.
		intervalNum = 3;
		mHandler.post(startWifiRunnable);
		return true;
	}


	/**
	 * When the retries run out without a 0x61 reply, provisioning fails with 1242. intervalNum
	 * stays at 0 until a 0x61 reply or the next sendWIFIInfo resets it.
	 */
	private Runnable startWifiRunnable = new Runnable() {
		@Override
		public void run() {
			if (intervalNum <= 0) {
				QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
				//说明懒设备没收到或者没给回复
				callback.getWifiException(1242);
				changeMeasureState(21);
				return;
			}
			// Each attempt resets the name counter, so a late 0x61 reply still starts from the
			// first chunk. 0x60 announces the number of name chunks.
			mNum = 0;
			//开始启动配网
			byte[] cmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
			callback.onWriteWIFIData(cmd);
			intervalNum--;
			QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
			// The runnable reposts itself every 2 s and each run uses one of intervalNum. Starting
			// from 3, it sends at 0, 2 and 4 s and reports failure at 6 s.
			mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
		}
	};


	/**
	 * Sends the chunk at index mNum, then increments the counter, so the sequence number in the
	 * command is 1-based: the first call sends chunk 0 labelled 1. A counter beyond the list logs
	 * and sends nothing. An empty list sends a frame with only the sequence number.
	 */
	private void buildWIFICmd(boolean isName) {
		int headCmd;
		ArrayList<byte[]> list;
		if (isName) {
			headCmd = 0x62;
			list = mWIFINameList;
			QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
		} else {
			headCmd = 0x66;
			list = mWIFISecretList;
			QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
		}


		if (list == null) {
			QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
			return;
		}


		byte[] cmd;
		if (!list.isEmpty()) {
			if (mNum > list.size() - 1) {
				QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
				return;
			}
			int[] ssid = ConvertUtils.bytes2Ints(list.get(mNum));
			mNum++;
			cmd = CmdBuilder.buildCmd(headCmd, mNum, ssid);
		} else {
			mNum++;
			cmd = CmdBuilder.buildCmd(headCmd, mNum);
		}
		callback.onWriteWIFIData(cmd);
	}

	/**
	 * Works like buildWIFICmd but uses serverNum. Type 0 sends server URL chunks with 0x6A, and
	 * any other type sends OTA URL chunks with 0x70. A null or empty list, or a counter past the
	 * end, logs and sends nothing.
	 */
	private void buildServerCmd(int type) {
		int headCmd;
		ArrayList<byte[]> list;
		if (type == 0) {
			headCmd = 0x6A;
			list = serverUrlList;
			QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
		} else {
			headCmd = 0x70;
			list = fotaUrlList;
			QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
		}

		if (list == null || list.isEmpty()) {
			QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
			return;
		}

		if (serverNum > list.size() - 1) {
			QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
			return;
		}
		int[] serverData = ConvertUtils.bytes2Ints(list.get(serverNum));
		serverNum++;
		byte[] cmd = CmdBuilder.buildCmd(headCmd, serverNum, serverData);
		callback.onWriteWIFIData(cmd);
	}


	/**
	 * Offsets refer to the joined 0xA5 buffer. Two-byte fields scaled by 0.1 keep one decimal, and
	 * those scaled by 0.05 (bone, skeletal muscle, lean mass) keep two, so a raw bone value of 52
	 * gives 2.6.
	 */
	private void decodeMeasureData(byte[] realDatas) {
		int resistance50 = ConvertUtils.bytes2Int(realDatas[4], realDatas[3]);
		int resistance500 = ConvertUtils.bytes2Int(realDatas[6], realDatas[5]);
		double bmi = ConvertUtils.bytes2Int(realDatas[8], realDatas[7]) * 0.1d;//乘以0.1(保留一位小数)
		double bodyFat = ConvertUtils.bytes2Int(realDatas[10], realDatas[9]) * 0.1d;//乘以0.1(保留一位小数))
		double water = ConvertUtils.bytes2Int(realDatas[12], realDatas[11]) * 0.1d;//乘以0.1(保留一位小数))
		double muscle = ConvertUtils.bytes2Int(realDatas[14],//肌肉量重量
				realDatas[13]) * 0.1d;//乘以0.1(保留一位小数))
		int bmr = ConvertUtils.bytes2Int(realDatas[16], realDatas[15]);
		double bone = ConvertUtils.bytes2Int(realDatas[18], realDatas[17]) * 0.05d;//乘以0.05(保留二位小数)
		int heartRate = realDatas[23] & 0xFF;//心率/脉搏
		double heartIndex = (realDatas[24] & 0xFF) * 0.1d;
		int visFat = realDatas[25] & 0xFF;//内脏脂肪等级
		int bodyAge = realDatas[26] & 0xFF;//体年龄
		int bodyShape = realDatas[27] & 0xFF;//体型
		double subFat = ConvertUtils.bytes2Int(realDatas[29], realDatas[28]) * 0.1d;//皮下脂肪重量
		double protein = ConvertUtils.bytes2Int(realDatas[31], realDatas[30]) * 0.1d;//蛋白质重量
		double bodyScore = ConvertUtils.bytes2Int(realDatas[33], realDatas[32]) * 0.1d;//身体得分
		double muscleMass = ConvertUtils.bytes2Int(realDatas[35], realDatas[34]) * 0.05d;//骨骼肌重量
		double lbm = ConvertUtils.bytes2Int(realDatas[37], realDatas[36]) * 0.05d;//去脂体重

		// A stored reading is only added to storeList; nothing is delivered yet.
		if (isStoreData) { //存储数据
			initScaleData(storeScaleData, bmi, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyFat, bone, visFat,
					subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex, mScale.getAlgorithm());
			ScaleMeasuredBean bean = buildBean(storeScaleData, storeUser);
			bean.setScaleProtocolType(1);
			storeList.add(bean);
		} else {
			// A copy of the stored batch is handed over before the live result, and then storeList
			// is cleared.
			if (!storeList.isEmpty()) {
				ArrayList<ScaleMeasuredBean> list = new ArrayList<>();
				list.addAll(storeList);
				mCallback.onGetStoreData(list);
				storeList.clear();
			}

			initScaleData(measureScaleData, bmi, bmr, muscle, muscleMass, lbm, water, resistance50, resistance500, bodyFat, bone, visFat,
					subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex, mScale.getAlgorithm());
			ScaleMeasuredBean bean = buildBean(measureScaleData, measureUser);
			bean.setScaleProtocolType(1);
			// While the state is already 9, further live results are not delivered again.
			if (mBleState != 9) {
				changeMeasureState(9);
				mCallback.onGetData(bean);
			}
		}
	}


	/**
	 * The ffm argument fills lbm. The true impedance fields always keep the raw values, while the
	 * reported ones are zeroed when body fat is 0.
	 */
	private void initScaleData(BleScaleData item, double bmi, int bmr, double muscle, double muscleMass,
							   double ffm, double water, int resistance50, int resistance500, double bodyfat,
							   double bone, int visfat, double subfat, double protein, int bodyAge, int heartRate,
							   double score, int bodyShape, double heartIndex, int method) {
		item.setBmi(bmi);
		item.setBodyfat(bodyfat);
		item.setBmr(bmr);
		item.setMuscle(muscle);
		item.setMuscleMass(muscleMass);
		item.setLbm(ffm);
		item.setWater(water);
		item.setTrueResistance50(resistance50);
		item.setTrueResistance500(resistance500);

		if (bodyfat == 0) {
			resistance50 = 0;
			resistance500 = 0;
		}
		item.setResistance50(resistance50);
		item.setResistance500(resistance500);
		item.setBone(bone);
		item.setVisfat(visfat);
		item.setSubfat(subfat);
		item.setProtein(protein);

		item.setBodyAge(bodyAge);
		item.setHeartRate(heartRate);
		item.setScore(score);
		item.setBodyShape(bodyShape);
		item.setHeartIndex(heartIndex);
		item.setMethod(method);
	}

	/**
	 * Logs the actual length when the frame is shorter than minLength.
	 */
	private boolean checkLength(byte[] data, int minLength) {
		if (data.length < minLength) {
			QNLogUtils.logAndWrite(TAG, "返回的数据长度异常：" + data.length);
			return false;
		}
		return true;
	}

	/**
	 * Copies profile fields of mUser into a new object. The slot index is not copied; callers set
	 * it from the frame.
	 */
	private BleUser buildUser() {
		BleUser bleUser = new BleUser();
		bleUser.setAthleteType(mUser.getAthleteType());
		bleUser.setBirthday(mUser.getBirthday());
		bleUser.setHeight(mUser.getHeight());
		bleUser.setGender(mUser.getGender());
		bleUser.setUserId(mUser.getUserId());
		bleUser.setClothesWeight(mUser.getClothesWeight());
		bleUser.setAlgorithm(mUser.getAlgorithm());
		return bleUser;
	}

	/**
	 * Reads the characteristic's current value and passes it, with its UUID, to decodeData. A null
	 * value is dropped.
	 */
	@Override
	public void decode(BluetoothGattCharacteristic characteristic, int userIndex) {
		byte[] value = characteristic.getValue();
		if (value == null) {
			return;
		}
		UUID uuid = characteristic.getUuid();
		decodeData(uuid, value);
	}
}
