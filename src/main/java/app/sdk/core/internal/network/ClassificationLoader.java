package app.sdk.core.internal.network;

import android.content.Context;

import app.sdk.core.internal.storage.SdkStorage;

/**
 * Holds the session's {@link ConnectionManager}, and says whether the socio-economic
 * classification is switched on by the remote configuration.
 */
public class ClassificationLoader {

    public final ConnectionManager connectionManager = new ConnectionManager();

    public static boolean isEnabled(Context context, SdkStorage storage) {
        return storage.preferences.getBoolean("CLASSIFICATION_ENABLED", false);
    }
}
