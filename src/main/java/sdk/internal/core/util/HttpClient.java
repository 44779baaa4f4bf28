package sdk.internal.core.util;

/**
 * QNBleApi imports the cloud client from this package; the calls themselves (get and
 * registerDevice) live in {@link sdk.internal.core.network.HttpClient} and are inherited here.
 */
public final class HttpClient extends sdk.internal.core.network.HttpClient {

    private HttpClient() {
    }
}
