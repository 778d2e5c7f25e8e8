/*
 * Answers whether the device has a connection by asking a new ConnectivityChecker on every call.
 */
package app.sdk.core.internal.util;

import android.content.Context;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return new ConnectivityChecker().isConnected(context);
    }
}
