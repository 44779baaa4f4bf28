// Stand-in (tests only): a scale, a plain remote LE device on Robolectric's Bluetooth shadows, with no protocol of its own.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a scale, for tests only: a scale is a device, so this is a plain remote LE device
 * built on Robolectric's Bluetooth shadows. It offers the GATT services and characteristics a
 * test names, records every value the project writes, sends the notifications (or indications)
 * and read values a test gives it, and puts advertisements into the LE scanner shadow. It holds no
 * scale protocol of its own: every frame comes from the caller.
 */
public final class StandInScale {

    /** Client characteristic configuration descriptor, which the project writes to subscribe. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final List<Write> writes = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    /** One value the project wrote to a characteristic. */
    private record Write(UUID characteristic, byte[] value) {
    }

    public StandInScale(String mac) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The link comes up when the project calls connectGatt; connected is posted so the
        // project has its BluetoothGatt before the first callback, as on a phone.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            callback = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new Recorder());
            for (BluetoothGattService service : services.values()) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(mac));
        });
    }

    /** Offers a characteristic (with its CCCD) in a service; the service is made on first use. */
    public void offer(UUID service, UUID characteristic, int properties) {
        BluetoothGattService gattService = services.get(service);
        if (gattService == null) {
            gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(service, gattService);
        }
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(ch);
    }

    /** Sends bytes from the scale on a characteristic, as a notification or an indication. */
    public void send(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic ch = characteristic(service, characteristic);
        ch.setValue(value);
        callback.onCharacteristicChanged(gatt, ch, value);
    }

    /** Sets the value the scale answers when the project reads the characteristic. */
    public void setValue(UUID service, UUID characteristic, byte[] value) {
        characteristic(service, characteristic).setValue(value);
    }

    /** How many values the project has written, to any characteristic. */
    public int writeCount() {
        return writes.size();
    }

    /** The values written to one characteristic, in order. */
    public List<byte[]> writesTo(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Write write : writes) {
            if (write.characteristic().equals(characteristic)) {
                values.add(write.value());
            }
        }
        return values;
    }

    /**
     * Puts one advertisement (raw scan-record bytes) into the LE scanner shadow: a scan already
     * running gets it now, a later scan when it starts.
     */
    public void advertise(int rssi, byte[] scanRecord) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (scanner.getScanCallbacks().isEmpty()) {
            scanner.addScanResult(result);
        }
        for (ScanCallback scanCallback : new ArrayList<>(scanner.getScanCallbacks())) {
            scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        return services.get(service).getCharacteristic(characteristic);
    }

    /** Sits between the shadow and the project's callback, recording each characteristic write. */
    private final class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            callback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            callback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            writes.add(new Write(ch.getUuid(), ch.getValue()));
            callback.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            callback.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            callback.onMtuChanged(g, mtu, status);
        }
    }
}
