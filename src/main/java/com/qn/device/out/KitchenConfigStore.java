package com.qn.device.out;

/**
 * Holds the kitchen config the app set last, for the kitchen scale to read when it is ready.
 */
public class KitchenConfigStore {

    private static final KitchenConfigStore INSTANCE = new KitchenConfigStore();

    private QNBleKitchenConfig config;

    private KitchenConfigStore() {
    }

    public static KitchenConfigStore getInstance() {
        return INSTANCE;
    }

    public synchronized void save(QNBleKitchenConfig config) {
        this.config = config;
    }

    /** The saved config, or null when none was set. */
    public synchronized QNBleKitchenConfig get() {
        return config;
    }
}
