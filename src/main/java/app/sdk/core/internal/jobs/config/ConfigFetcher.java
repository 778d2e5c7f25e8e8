/*
 * Makes one config call with the framework credentials and writes the response into the
 * preferences through a single editor. Numbers are written only when positive and the notification
 * type only when present, while the four switches are written every time. A failed call records
 * the error and changes no setting.
 */
package app.sdk.core.internal.jobs.config;

import android.content.Context;

import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.preferences.PreferenceStore;

import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import java.io.IOException;

import retrofit2.Response;

/**
 * Fetches the remote configuration into the settings: clustering window and limits, DBSCAN and
 * POI distances, the push, processing, reporting and classification switches and the notification
 * type. Runs on the calling thread.
 */
public class ConfigFetcher {

    public void fetch(Context context, SdkStorage storage) {
        FrameworkData frameworkData = storage.getFrameworkData();
        if (frameworkData == null) {
            return;
        }
        // Start time in nanoseconds, handed to recordError for a failed call.
        long startTime = System.nanoTime();
        Response<ResponseConfig> response;
        try {
            response = ApiClientFactory.getInstance(storage).service.getConfig(frameworkData.getAuthenticationToken(),
                    frameworkData.getClientId(), frameworkData.getFrameworkId()).execute();
        } catch (IOException e) {
            // 499 marks a call that failed with no HTTP status.
            new ConnectionManager().recordError(context, storage, "config", startTime, 499);
            return;
        }
        ResponseConfig config = response.body();
        // A non-success status or an empty body changes no setting.
        if (!response.isSuccessful() || config == null) {
            new ConnectionManager().recordError(context, storage, "config", startTime, response.code());
            return;
        }
        PreferenceStore.Editor editor = storage.preferences.new Editor();
        // zero means the server left a number out: the stored value or default stays
        if (config.maxClusterLocationsMs > 0) {
            // The value is stored as the server sends it, as a long, with no unit conversion.
            editor.putLong("MAX_CLUSTER_LOCATIONS_DAYS_LABEL", config.maxClusterLocationsMs);
        }
        putPositive(editor, "MAX_CLUSTER_LOCATION_COUNT_LABEL", config.maxClusterLocationCount);
        putPositive(editor, "RADIUS_M", config.radius);
        putPositive(editor, "EPS_M", config.eps);
        putPositive(editor, "MIN_PTS", config.minPts);
        putPositive(editor, "PROTO_EPS_M", config.protoEps);
        putPositive(editor, "PROTO_MIN_PTS", config.protoMinPts);
        // The switches have no skip rule, so the response always replaces the stored ones.
        editor.putBoolean("PUSH_ALLOWED", config.pushAllowed)
                .putBoolean("PROCESSING_ENABLED", config.processingEnabled)
                .putBoolean("REPORTING_ENABLED", config.reportingEnabled)
                .putBoolean("CLASSIFICATION_ENABLED", config.classificationEnabled);
        if (config.notificationType != null) {
            editor.putString("NOTIFICATION_TYPE", config.notificationType);
        }
        // Every put above goes through this one editor and is applied here once.
        editor.apply();
    }

    /**
     * Zero and negative values are skipped, e.g. 0 or -5 keep the stored setting while 30 is
     * written.
     */
    private static void putPositive(PreferenceStore.Editor editor, String key, int value) {
        if (value > 0) {
            editor.putInt(key, value);
        }
    }
}
