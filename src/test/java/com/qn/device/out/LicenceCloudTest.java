package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class LicenceCloudTest {

    private static final String APP_ID = "demo-app";

    private QNBleApi api;
    private StandInCloud cloud;
    // initSdk and registration report from a worker thread.
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    private final QNResultCallback recorder = (code, msg) -> codes.add(code);

    @Before
    public void setUp() throws Exception {
        api = TestSupport.readyApi();
        cloud = StandInCloud.start();
        SdkConfig.setBaseUrl(cloud.baseUrl());
    }

    @After
    public void tearDown() {
        cloud.close();
        SdkConfig.setBaseUrl(null);
        SdkConfig.appId = "";
    }

    /**
     * Waits for one result, running the main looper meanwhile, and takes it. The work runs on
     * real threads (file, HTTP), so the wait has a real-time deadline, generous for slow machines.
     */
    private int nextCode() throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        Integer code = null;
        while (code == null && System.nanoTime() < deadline) {
            TestSupport.idle();
            code = codes.poll(10, TimeUnit.MILLISECONDS);
        }
        TestSupport.idle();
        assertNotNull("no result", code);
        assertEquals(List.of(), List.copyOf(codes));
        return code;
    }

    @Test
    public void initSdkReportsEachFailureWithItsCode() throws Exception {
        // Only the first goes to the background: the end of a run drops the current callback,
        // so a run started before the last one ended would report nothing.
        QNBleApi.sdkReady = false;
        api.initSdk(APP_ID, "/no/such/licence.qn", recorder);
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), nextCode());

        api.initSdk(null, new File("licence.qn").toURI(), recorder);
        assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), nextCode());
        api.initSdk(APP_ID, "bm90IGxpY2VuY2UgZGF0YQ==\n", true, recorder);
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), nextCode());
        assertFalse(QNBleApi.sdkReady);
    }

    @Test
    public void onlineCheckRefusedByTheCloudLeavesInitNotReady() throws Exception {
        // Behind the licence check: local data applied, online mode asks the cloud. Were the
        // request lost, the compiled appId would pass and init would be ready.
        QNBleApi.sdkReady = false;
        SdkConfig.appId = APP_ID;
        setAppId();
        Method fetch = QNBleApi.class.getDeclaredMethod("fetchFileFromServer", String.class, QNResultCallback.class);
        fetch.setAccessible(true);
        fetch.invoke(api, APP_ID, recorder);

        assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), nextCode());
        assertEquals(1, cloud.requestCount());
        assertFalse(QNBleApi.sdkReady);
    }

    @Test
    public void registerWiFiBleDeviceRegistersEachMacOnce() throws Exception {
        setAppId();
        byte[] payload = new byte[12];
        payload[11] = 0x30; // WiFi dual-mode
        QNBleDevice wifi = device("C4:11:22:33:44:66", 0xFFE0, payload);
        api.registerWiFiBleDevice(wifi, recorder);
        assertEquals(CheckStatus.OK.getCode(), nextCode());
        assertEquals(Set.of(wifi.getMac()), cloud.registeredMacs(APP_ID));

        api.registerWiFiBleDevice(wifi, recorder);
        assertEquals(CheckStatus.OK.getCode(), nextCode());
        api.registerWiFiBleDevice(device("C4:11:22:33:44:77", 0x181D, new byte[15]), recorder); // type 140
        assertEquals(CheckStatus.ERROR_DEVICE_TYPE.getCode(), nextCode());
        assertEquals(1, cloud.requestCount());
    }

    @Test
    public void generateScaleDataAcceptsOnlyTheSealedValues() {
        QNUser user = api.buildUser("u1", 175, "male", new Date(0), recorder);
        Date time = new Date(1_700_000_000_000L);
        String sealed = StandInCloud.seal("0A01", 72.4, time, 500, 480, 70);

        QNScaleData data = api.generateScaleData(user, "0A01", 72.4, 500, 480, 70, sealed, time);
        assertEquals(72.4, data.getWeight(), 0.001);
        assertEquals(23.6, data.getItemValue(QNScaleData.TYPE_BMI), 0.05);
        assertNull(api.generateScaleData(user, "0A01", 72.5, 500, 480, 70, sealed, time));
    }

    private QNBleDevice device(String mac, int service, byte[] payload) {
        byte[] record = TestSupport.advertisement(null, new int[]{service}, 0xFFFF, payload);
        return api.buildDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), -60, record, recorder);
    }

    /** The appId a successful initSdk leaves on the instance; registration sends it. */
    private void setAppId() throws ReflectiveOperationException {
        Field appId = QNBleApi.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(api, APP_ID);
    }
}
