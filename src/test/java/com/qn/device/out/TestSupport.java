package com.qn.device.out;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

/** Shared setup: a phone with BLE on, and the SDK past its licence check, as initSdk leaves it. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * A fresh QNBleApi on this test's application. Tests begin behind the licence check: sdkReady
     * is set and the receivers that a successful initSdk registers are registered.
     */
    static QNBleApi readyApi() {
        Application app = RuntimeEnvironment.getApplication();
        // Singletons from an earlier test hold that test's application.
        setStatic(field("com.qn.device.out.QNBleApi$InstanceHolder", "instance"), null);
        setStatic(field(LocalBroadcastManager.class.getName(), "mInstance"), null);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        QNBleApi.sdkReady = true;
        QNBleApi api = QNBleApi.getInstance(app);
        try {
            Method register = QNBleApi.class.getDeclaredMethod("registerConnectionReceivers");
            register.setAccessible(true);
            register.invoke(api);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return api;
    }

    /** An implementation of a callback interface whose calls all go to the handler. */
    @SuppressWarnings("unchecked")
    static <T> T callback(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** Runs what is due on the main looper, where the SDK delivers its callbacks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Raw advertising data: flags, an optional local name, 16-bit service UUIDs, manufacturer data. */
    static byte[] advertisement(String name, int[] services16, int companyId, byte[] manufacturerPayload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (name != null) {
            out.write(name.length() + 1);
            out.write(0x09);
            out.writeBytes(name.getBytes());
        }
        if (services16 != null) {
            out.write(services16.length * 2 + 1);
            out.write(0x03);
            for (int uuid : services16) {
                out.write(uuid & 0xFF);
                out.write(uuid >> 8);
            }
        }
        if (manufacturerPayload != null) {
            out.write(manufacturerPayload.length + 3);
            out.write(0xFF);
            out.write(companyId & 0xFF);
            out.write(companyId >> 8);
            out.writeBytes(manufacturerPayload);
        }
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static Field field(String className, String name) {
        try {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
