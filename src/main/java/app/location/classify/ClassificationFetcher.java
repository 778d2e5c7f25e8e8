/*
 * Picks the vanilla cluster with the highest count among those that have points. The first two
 * values of its centre go to the classification service along with the framework credentials, and
 * the returned code is stored in the preferences. Each failure path records the error through
 * ConnectionManager and returns false.
 */
package app.location.classify;

import android.content.Context;

import app.sdk.core.internal.network.ClassificationLoader;
import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.socioeconomic.SeiPostcode;

import java.io.IOException;

import retrofit2.Response;

/**
 * Classifies the area of the user's most visited place and keeps its acorn code (USER_ACORN_CODE)
 * for the ad metadata. Runs on the calling thread.
 */
public class ClassificationFetcher {

    public final Context context;
    public final SdkStorage storage;

    public ClassificationFetcher(Context context, SdkStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * @return true when a classification was stored
     */
    public boolean fetch() {
        FrameworkData frameworkData = storage.getFrameworkData();
        // Without framework data there are no credentials for the request; the loader's switch can
        // also turn the feature off.
        if (frameworkData == null || !ClassificationLoader.isEnabled(context, storage)) {
            return false;
        }
        Cluster mostVisited = null;
        for (Cluster cluster : storage.getClusters(context, Cluster.ClusterType.VANILLA)) {
            // Clusters with no points are passed over; on equal counts the earlier cluster stays,
            // e.g. counts 4, 7, 7 pick the first 7.
            if (cluster.getPointsCount() > 0 && (mostVisited == null || cluster.getCount() > mostVisited.getCount())) {
                mostVisited = cluster;
            }
        }
        // No vanilla cluster with points exists yet, so there is no place to classify.
        if (mostVisited == null) {
            return false;
        }
        double[] centre = mostVisited.getCentre();
        // Start time in nanoseconds, passed to recordError together with the status code.
        long startTime = System.nanoTime();
        Response<SeiPostcode> response;
        try {
            response = ApiClientFactory.getInstance(storage).service.getClassification(
                    frameworkData.getAuthenticationToken(), frameworkData.getClientId(), frameworkData.getFrameworkId(),
                    centre[0], centre[1]).execute();
        } catch (IOException e) {
            // 499 marks a call that failed before any HTTP status came back.
            new ConnectionManager().recordError(context, storage, "classification", startTime, 499);
            return false;
        }
        if (!response.isSuccessful() || response.body() == null) {
            new ConnectionManager().recordError(context, storage, "classification", startTime, response.code());
            return false;
        }
        // A successful response with no body was rejected above, so getAcornCode always reads a
        // real body here.
        storage.preferences.new Editor().putInt("USER_ACORN_CODE", response.body().getAcornCode()).apply();
        return true;
    }
}
