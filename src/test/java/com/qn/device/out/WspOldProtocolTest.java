/*
 * Runs the old-protocol WSP path against a StandInScale that offers the standard time, user data,
 * weight and body-composition services, the custom ffe0 pair, device information and the OTA
 * service. setUp builds the device from an advertisement whose manufacturer data announces OTA and
 * location support, and records OTA listener calls as strings. Each test connects with a
 * QNWspConfig, inspects what was written to the user control point, custom ffe2 and OTA
 * characteristics, and answers with notifications. It then checks DataEvents, the OTA log and the
 * result codes. Helpers come from WspNewProtocolTest, and the last test drives ScaleWspBleManager
 * directly.
 */
package com.qn.device.out;

import static com.qn.device.out.WspNewProtocolTest.config;
import static com.qn.device.out.WspNewProtocolTest.frame;
import static com.qn.device.out.WspNewProtocolTest.user;
import static com.qn.device.out.WspNewProtocolTest.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.wsp.ble.ScaleWspBleManager;
import com.qn.device.listener.QNBleOTAListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import sdk.internal.core.util.SdkConfig;
import stubs.StandInScale;

/**
 * A WSP scale of the old protocol: the standard weight (181d), body composition (181b), user data
 * (181c) and time services, the custom ffe0 pair, the serial number and the OTA service.
 */
@RunWith(RobolectricTestRunner.class)
public class WspOldProtocolTest {
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    /**
     * NOTIFY carries both the notify and the indicate property bits.
     */
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
            | BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final UUID USER = uuid(0x181C);
    private static final UUID CONTROL = uuid(0x2A9F);
    private static final UUID CUSTOM = uuid(0xFFE0);
    /**
     * The OTA service UUID comes from OTAConst rather than the 16-bit helper.
     */
    private static final UUID OTA = OTAConst.UUID_OTA_SERVICES;

    private QNBleApi api;
    private StandInScale scale;
    private QNBleDevice device;
    private final DataEvents data = new DataEvents();
    /**
     * OTA listener calls in order, as "start", "progress p", "failed e" or "completed".
     */
    private final List<String> ota = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        api = TestSupport.readyApi();
        SdkConfig.physiqueSupported = false;
        api.setDataListener(data);
        // Every callback but onOTAUpgrading adds a line to ota, so the log checks order and
        // progress values.
        api.setQNBleOTAListener(new QNBleOTAListener() {
            @Override public void onOTAStart(QNBleDevice d) { ota.add("start"); }
            @Override public void onOTAUpgrading(QNBleDevice d) { }
            @Override public void onOTACompleted(QNBleDevice d) { ota.add("completed"); }
            @Override public void onOTAProgress(QNBleDevice d, int p) { ota.add("progress " + p); }
            @Override public void onOTAFailed(QNBleDevice d, int e) { ota.add("failed " + e); }
        });
        scale = new StandInScale("C4:11:22:33:44:77");
        // Current time service 0x1805, characteristic 0x2A2B.
        scale.offer(uuid(0x1805), uuid(0x2A2B), WRITE | NOTIFY);
        scale.offer(USER, CONTROL, WRITE | NOTIFY);
        // User data characteristics the SDK only writes.
        for (int c : new int[]{0x2A8C, 0x2A8E, 0x2A85, 0x2A80, 0x2AFF}) {
            scale.offer(USER, uuid(c), WRITE);
        }
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        // Weight measurement (notify) and its read-only partner in 181d; body composition follows
        // the same pattern in 181b.
        scale.offer(uuid(0x181D), uuid(0x2A9D), NOTIFY);
        scale.offer(uuid(0x181D), uuid(0x2A9E), read);
        scale.offer(uuid(0x181B), uuid(0x2A9C), NOTIFY);
        scale.offer(uuid(0x181B), uuid(0x2A9B), read);
        scale.offer(CUSTOM, uuid(0xFFE1), NOTIFY);
        scale.offer(CUSTOM, uuid(0xFFE2), WRITE);
        // Device information 0x180A, serial number 0x2A25, read by the readSN test.
        scale.offer(uuid(0x180A), uuid(0x2A25), read);
        for (UUID c : new UUID[]{OTAConst.UUID_OTA_RECV, OTAConst.UUID_OTA_PROGRESS,
                OTAConst.UUID_OTA_COMMAND, OTAConst.UUID_OTA_CUSTOMER}) {
            scale.offer(OTA, c, WRITE | NOTIFY);
        }
        // Byte 7 = 1 announces OTA, bit 3 of byte 8 the bow (location) support.
        byte[] payload = new byte[17];
        payload[7] = 1;
        payload[8] = 1 << 3;
        // Service 0x181D in the advertisement, with the 17-byte payload under company 0xFFFF.
        byte[] record = TestSupport.advertisement(null, new int[]{0x181D}, 0xFFFF, payload);
        device = api.buildDevice(scale.device, -60, record, (c, m) -> { });
    }

    @After
    public void tearDown() {
        // The SDK's managers are shared across tests, so each test ends its link here.
        api.disconnectDevice(device, (c, m) -> { });
        TestSupport.idle();
    }

    private void connect(QNWspConfig config) {
        api.connectWspDevice(device, config, (c, m) -> results.add(c));
        TestSupport.idle();
    }

    private void reply(UUID service, UUID characteristic, byte[] value) {
        scale.send(service, characteristic, value);
        TestSupport.idle();
    }

    /**
     * Writes to ffe2, in order; screen-off, WiFi, location and reset frames are written there.
     */
    private List<byte[]> custom() {
        return scale.writesTo(uuid(0xFFE2));
    }

    @Test
    public void aWeightMeasurementReachesTheApp() {
        QNWspConfig config = config(user(api, 0, 0));
        config.setVisitor(true);
        connect(config);
        // Flags 0 (kg, no time stamp), weight 13998 x 5 g; without a body composition it is
        // delivered on its own after a wait.
        reply(uuid(0x181D), uuid(0x2A9D), TestSupport.bytes(0, 0xAE, 0x36));
        // With no body composition following, the weight comes through only after this wait.
        TestSupport.idleFor(3000);
        assertEquals(69.99, data.scaleData.get(0).getWeight(), 1e-9);

        // A stored record (time stamp 2024-01-02 03:04:05), then its body fat 20.5 %, water
        // 7600 x 5 g and impedance 500.0 ohm: the app gets the scale's own values.
        reply(uuid(0x181D), uuid(0x2A9D), TestSupport.bytes(2, 0xAE, 0x36, 0xE8, 0x07, 1, 2, 3, 4, 5));
        // 0xCD = 205 gives 20.5 %; 0x1DB0 = 7600, times 5 g, gives 38.0 kg; 0x1388 = 5000 tenths
        // gives 500.0 ohm.
        reply(uuid(0x181B), uuid(0x2A9C), TestSupport.bytes(0, 3, 0xCD, 0, 0xB0, 0x1D, 0x88, 0x13));
        // A record carrying a time stamp goes to data.stored, not scaleData.
        QNScaleData stored = data.stored.get(0).generateScaleData();
        assertEquals(20.5, stored.getItemValue(QNScaleData.TYPE_BODYFAT), 1e-9);
        assertEquals(38.0, stored.getItemValue(QNScaleData.TYPE_WATER), 1e-9);
    }

    @Test
    public void theBowLocationIsSentAndItsReplyReachesTheApp() {
        QNWspConfig config = config(user(api, 2, 1234));
        config.setLongitude("120.5");
        config.setLatitude("30.25");
        config.setReadSN(true);
        // The serial number the scale hands back when it is read.
        scale.setValue(uuid(0x180A), uuid(0x2A25), "SN0001".getBytes());
        connect(config);
        // Millionths of a degree, LE32: 120500000 and 30250000.
        assertArrayEquals(frame(0xB0, 0x20, 0xAF, 0x2E, 0x07, 0x10, 0x94, 0xCD, 0x01), custom().get(0));

        reply(CUSTOM, uuid(0xFFE1), frame(0xB1, 1));
        // The SN is reported first, then the location result.
        assertEquals(List.of("sn SN0001", "location true"), data.wsp);
    }

    @Test
    public void aRegisteredUserIsVisitedAndSynced() {
        QNWspConfig config = config(user(api, 0, 1234));
        config.setRegist(true);
        connect(config);
        // First control write: op 1 with the secret, D2 04.
        assertArrayEquals(TestSupport.bytes(1, 0xD2, 0x04), scale.writesTo(CONTROL).get(0));

        // The indication 0x20 answers op 1 with status 1 and index 4.
        reply(USER, CONTROL, TestSupport.bytes(0x20, 1, 1, 4));
        assertEquals(4, data.registeredUser.getIndex());
        // Then op 2 visits index 4 with the same secret.
        assertArrayEquals(TestSupport.bytes(2, 4, 0xD2, 0x04), scale.writesTo(CONTROL).get(1));
        reply(USER, CONTROL, TestSupport.bytes(0x20, 2, 1));
        // The registration and visit leave events 4, 6 and 10.
        assertEquals(List.of(4, 6, 10), data.events);
    }

    @Test
    public void listedUsersAreDeletedBeforeTheUserIsVisited() {
        QNWspConfig config = config(user(api, 2, 1234));
        config.setDeleteUsers(new ArrayList<>(List.of(1, 3)));
        connect(config);
        assertEquals(2, scale.writesTo(CONTROL).size());
        // Both delete writes go out before any reply; the second names user 3.
        assertArrayEquals(TestSupport.bytes(5, 3), scale.writesTo(CONTROL).get(1));

        reply(USER, CONTROL, TestSupport.bytes(0x20, 5, 1));
        // Each delete reply adds event 8; only after both is the visit written.
        reply(USER, CONTROL, TestSupport.bytes(0x20, 5, 1));
        assertEquals(List.of(8, 8), data.events);
        // Op 2 visits index 2 with secret D2 04.
        assertArrayEquals(TestSupport.bytes(2, 2, 0xD2, 0x04), scale.writesTo(CONTROL).get(2));
    }

    @Test
    public void screenOffWifiAndFactoryResetGoOverTheCustomPair() {
        QNWspConfig config = config(user(api, 2, 1234));
        config.setDelayScreenOff(true);
        config.setWifiConfig(WspNewProtocolTest.wifi("http://s.example"));
        config.setEncryption("0123456789abcdef");
        connect(config);
        // Screen-off is the first ffe2 write; the WiFi start 0x60 is the third.
        assertArrayEquals(frame(0xB2, 1), custom().get(0));
        assertEquals(0x60, custom().get(2)[0]);

        reply(CUSTOM, uuid(0xFFE1), frame(0x61, 1));
        reply(CUSTOM, uuid(0xFFE1), frame(0x74, 1));
        // The 0x61 and 0x74 replies bring events 1 and 2.
        assertEquals(List.of(1, 2), data.events);

        api.restoreFactorySettingsCallback((c, m) -> results.add(c));
        TestSupport.idle();
        // The reset goes out as frame(0xB8, 1) on ffe2, the last write there.
        assertArrayEquals(frame(0xB8, 1), custom().get(custom().size() - 1));
        // Two zeros: one from the connect and one from the reset.
        assertEquals(List.of(0, 0), results);
    }

    private QNWspConfig otaConfig(int size) {
        QNBleOTAConfig otaConfig = new QNBleOTAConfig();
        byte[] firmware = new byte[size];
        for (int i = 0; i < size; i++) {
            // Firmware byte i is i truncated to a byte.
            firmware[i] = (byte) i;
        }
        otaConfig.setOTAData(firmware);
        QNWspConfig config = config(user(api, 2, 1234));
        config.setOtaConfig(otaConfig);
        return config;
    }

    /** The ack of command 1 (start): id 3, acked id, status, each LE16, in a 20-byte packet. */
    private void ackStart(int status) {
        // A 20-byte packet: id 3 at byte 0, acked command 1 at byte 2 and the status at byte 4,
        // each low byte first.
        byte[] ack = new byte[20];
        ack[0] = 3;
        ack[2] = 1;
        ack[4] = (byte) status;
        reply(OTA, OTAConst.UUID_OTA_COMMAND, ack);
    }

    @Test
    public void otaSendsTheFirmwareAsAcknowledgedSectors() {
        connect(otaConfig(6000));
        assertEquals(List.of("start"), ota);
        // Start: id 1, length 6000 LE32.
        byte[] start = scale.writesTo(OTAConst.UUID_OTA_COMMAND).get(0);
        // Id 1, then 6000 = 0x1770 as 70 17 00 00.
        assertArrayEquals(TestSupport.bytes(1, 0, 0x70, 0x17, 0, 0), Arrays.copyOf(start, 6));
        // Status 0 accepts the start and lets the upgrade send data.
        ackStart(0);

        // The upgrade sends from its own thread: drive the main looper until the end command is
        // written, and ack each sector whose last packet (sequence 0xFF) has been written.
        long deadline = System.nanoTime() + 20_000_000_000L;
        int acked = 0;
        while (scale.writesTo(OTAConst.UUID_OTA_COMMAND).size() < 2 && System.nanoTime() < deadline) {
            TestSupport.idle();
            int sectorsSent = 0;
            for (byte[] packet : scale.writesTo(OTAConst.UUID_OTA_RECV)) {
                // Byte 2 is 0xFF only on the last packet of a sector.
                sectorsSent += packet[2] == (byte) 0xFF ? 1 : 0;
            }
            if (sectorsSent > acked) {
                // An ack is the sector number followed by three zeros; at most one goes out per
                // pass, in sector order.
                scale.send(OTA, OTAConst.UUID_OTA_RECV, TestSupport.bytes(acked++, 0, 0, 0));
            }
            // Gives the upgrade thread a chance to write its next packets.
            Thread.yield();
        }
        // 6000 bytes filled two sectors, and each was acknowledged once.
        assertEquals(2, acked);
        assertEquals(List.of("start", "progress 0", "progress 50", "progress 100", "completed"), ota);
        int payload = 0;
        for (byte[] packet : scale.writesTo(OTAConst.UUID_OTA_RECV)) {
            // The last packet of a sector carries 5 bytes besides data and the others 3, so the
            // data sums back to 6000.
            payload += packet.length - (packet[2] == (byte) 0xFF ? 5 : 3);
        }
        assertEquals(6000, payload);
        // The second command write is the end command, id 2.
        assertEquals(2, scale.writesTo(OTAConst.UUID_OTA_COMMAND).get(1)[0]);
    }

    @Test
    public void aRefusedOtaStartIsReportedAsAFailure() {
        connect(otaConfig(100));
        ackStart(1);
        // Status 1 ends the upgrade with failure 1 before any data packet is written.
        assertEquals(List.of("start", "failed 1"), ota);
        assertTrue(scale.writesTo(OTAConst.UUID_OTA_RECV).isEmpty());
    }

    @Test
    public void commandsAndOtaChunksEachGoOutOneAtATime() {
        ScaleWspBleManager manager = new ScaleWspBleManager(RuntimeEnvironment.getApplication());
        manager.setGattCallbacks(TestSupport.callback(ScaleWspBleManager.ScaleWspBleManagerCallback.class,
                (p, m, a) -> null));
        manager.connect(scale.device);
        TestSupport.idle();
        // Indications are switched on with no data; the command after it waits for that to finish.
        manager.addWspCmd(WspNewProtocolTest.cmd(uuid(0x2A9D), null));
        manager.addWspCmd(WspNewProtocolTest.cmd(CONTROL, TestSupport.bytes(2, 1)));
        assertEquals(0, scale.writesTo(CONTROL).size());
        TestSupport.idle();
        // The command went out only once the looper finished the indication setup.
        assertEquals(1, scale.writesTo(CONTROL).size());

        // The second chunk waits for the first; a command is in flight beside them, with one queued.
        manager.writeOTAData(OTAConst.UUID_OTA_RECV, TestSupport.bytes(0, 0, 0));
        manager.writeOTAData(OTAConst.UUID_OTA_RECV, TestSupport.bytes(0, 0, 1));
        // The first chunk goes out at once; the second waits for its completion.
        assertEquals(1, scale.writesTo(OTAConst.UUID_OTA_RECV).size());
        manager.addWspCmd(WspNewProtocolTest.cmd(CONTROL, TestSupport.bytes(2, 2)));
        // The first of these goes out beside the pending chunk; the second waits for it.
        manager.addWspCmd(WspNewProtocolTest.cmd(CONTROL, TestSupport.bytes(2, 3)));
        // The chunk's completion sends the next chunk only; the commands wait for their own.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(2, scale.writesTo(OTAConst.UUID_OTA_RECV).size());
        assertEquals(2, scale.writesTo(CONTROL).size());
        TestSupport.idle();
        // Idling lets the queued command follow its predecessor's completion.
        assertEquals(3, scale.writesTo(CONTROL).size());
        manager.close();
    }
}
