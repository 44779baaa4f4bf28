package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class LicenceCloudTest {

    private static final String APP_ID = "demo-app";

    private QNBleApi api;
    private StandInCloud cloud;
    private final List<Integer> codes = new ArrayList<>();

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

    /** initSdk reports from a worker thread; the main looper is run while waiting for it. */
    private int awaitCode(CountDownLatch done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            TestSupport.idle();
        }
        TestSupport.idle();
        assertEquals(1, codes.size());
        return codes.get(0);
    }

    private QNResultCallback recorder(CountDownLatch done) {
        return (code, msg) -> {
            synchronized (codes) {
                codes.add(code);
            }
            done.countDown();
        };
    }

    @Test
    public void initSdkReportsEachFailureWithItsCode() throws Exception {
        QNBleApi.sdkReady = false;
        CountDownLatch done = new CountDownLatch(1);
        api.initSdk(APP_ID, "/no/such/licence.qn", recorder(done));
        assertEquals(CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), awaitCode(done));

        codes.clear();
        File notLicence = File.createTempFile("licence", ".qn");
        Files.writeString(notLicence.toPath(), "bm90IGxpY2VuY2UgZGF0YQ==\n");
        done = new CountDownLatch(1);
        api.initSdk(APP_ID, notLicence.toURI(), recorder(done));
        assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), awaitCode(done));

        codes.clear();
        api.initSdk(null, "bm90IGxpY2VuY2UgZGF0YQ==", true, recorder(new CountDownLatch(1)));
        assertEquals(List.of(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode()), codes);
        assertFalse(QNBleApi.sdkReady);
    }

    @Test
    public void onlineCheckRefusedByTheCloudLeavesInitNotReady() throws Exception {
        // Behind the licence check: the local data has been applied and online mode now asks the
        // cloud. Were the request lost, the compiled appId would pass and init would be ready.
        QNBleApi.sdkReady = false;
        SdkConfig.appId = APP_ID;
        setAppId();
        Method fetch = QNBleApi.class.getDeclaredMethod("fetchFileFromServer", String.class, QNResultCallback.class);
        fetch.setAccessible(true);
        fetch.invoke(api, APP_ID, recorder(new CountDownLatch(1)));

        assertEquals(List.of(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode()), codes);
        assertEquals(1, cloud.requestCount());
        assertFalse(QNBleApi.sdkReady);
    }

    @Test
    public void registerWiFiBleDeviceRegistersEachMacOnce() throws Exception {
        setAppId();
        String mac = "C4:11:22:33:44:66";
        byte[] payload = new byte[12];
        payload[11] = 0x30;
        QNBleDevice wifi = device(mac, new int[]{0xFFE0}, payload);
        assertTrue(wifi.getDeviceType() == 100 && wifi.isSupportWifi());

        CountDownLatch done = new CountDownLatch(1);
        api.registerWiFiBleDevice(wifi, recorder(done));
        assertEquals(CheckStatus.OK.getCode(), awaitCode(done));
        assertEquals(Set.of(mac), cloud.registeredMacs(APP_ID));

        codes.clear();
        api.registerWiFiBleDevice(wifi, recorder(new CountDownLatch(1)));
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
        assertEquals(1, cloud.requestCount());

        codes.clear();
        QNBleDevice wsp = device("C4:11:22:33:44:77", new int[]{0x181D}, new byte[15]);
        assertEquals(140, wsp.getDeviceType());
        api.registerWiFiBleDevice(wsp, recorder(new CountDownLatch(1)));
        assertEquals(List.of(CheckStatus.ERROR_DEVICE_TYPE.getCode()), codes);
        assertEquals(1, cloud.requestCount());
    }

    @Test
    public void generateScaleDataAcceptsOnlyTheSealedValues() {
        QNUser user = api.buildUser("u1", 175, "male", new Date(System.currentTimeMillis() - 30L * 365 * 86400000L),
                (code, msg) -> { });
        Date time = new Date(1_700_000_000_000L);
        String sealed = StandInCloud.seal("0A01", 72.4, time, 500, 480, 70);

        QNScaleData data = api.generateScaleData(user, "0A01", 72.4, 500, 480, 70, sealed, time);
        assertNotNull(data);
        assertEquals(72.4, data.getWeight(), 0.001);
        assertEquals(23.6, data.getItemValue(QNScaleData.TYPE_BMI), 0.05);

        assertNull(api.generateScaleData(user, "0A01", 72.5, 500, 480, 70, sealed, time));
    }

    private QNBleDevice device(String mac, int[] services, byte[] payload) {
        byte[] record = TestSupport.advertisement(null, services, 0xFFFF, payload);
        return api.buildDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), -60, record,
                (code, msg) -> { });
    }

    /** The appId a successful initSdk leaves on the instance, which registration sends. */
    private void setAppId() throws ReflectiveOperationException {
        Field appId = QNBleApi.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(api, APP_ID);
    }
}
