package sdk.internal.core.config;

import com.qn.device.out.QNConfig;

/** Holds the app's QNConfig for the SDK's internals. */
public final class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();
    private volatile QNConfig config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /** May be null until QNBleApi installs one. */
    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
