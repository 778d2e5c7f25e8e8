/*
 * Sends one request per set that has quadkeys, turns the geohash of each returned POI into a
 * position with its own quadkey, and saves the list under the POI lock. A set whose call fails is
 * skipped and the rest go on. Cluster labelling runs once at the end, and only if at least one set
 * was saved.
 */
package app.reporting.poi;

import android.content.Context;
import android.util.Pair;

import app.location.cluster.ClusterManager;
import app.sdk.core.internal.dbscan.GeoProjector;
import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.PoiDao;
import app.sdk.core.internal.util.CollectionUtils;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Requests the POIs of each needed set in the tiles of the user's clusters, stores them, and tags
 * the clusters with the sets found near them. Runs on the calling thread.
 */
public class PoiReporter {

    public void report(Context context, SdkStorage storage, List<Pair<String, List<String>>> setsAndQuadkeys) {
        FrameworkData frameworkData = storage.getFrameworkData();
        // No framework data means no credentials, so nothing is requested.
        if (frameworkData == null) {
            return;
        }
        boolean stored = false;
        for (Pair<String, List<String>> setAndQuadkeys : setsAndQuadkeys) {
            // A set for which hasItems is false is skipped without a request.
            if (!CollectionUtils.hasItems(setAndQuadkeys.second)) {
                continue;
            }
            JsonObject request = new JsonObject();
            request.addProperty("set", setAndQuadkeys.first);
            JsonArray quadkeys = new JsonArray();
            for (String quadkey : setAndQuadkeys.second) {
                quadkeys.add(quadkey);
            }
            request.add("quadkeys", quadkeys);
            JsonArray requests = new JsonArray();
            requests.add(request);
            JsonObject body = new JsonObject();
            // The body holds a single request: {"requests":[{"set":S,"quadkeys":[...]}]}.
            body.add("requests", requests);

            long startTime = System.nanoTime();
            Response<ResponsePOI> response;
            try {
                // The call blocks the calling thread; a failed set does not stop the others.
                response = ApiClientFactory.getInstance(storage).service.getPois(frameworkData.getAuthenticationToken(),
                        frameworkData.getClientId(), frameworkData.getFrameworkId(), body).execute();
            } catch (IOException e) {
                new ConnectionManager().recordError(context, storage, "pois", startTime, 499);
                continue;
            }
            if (!response.isSuccessful() || response.body() == null) {
                new ConnectionManager().recordError(context, storage, "pois", startTime, response.code());
                continue;
            }
            List<ContainerClientPoi> pois = new ArrayList<>();
            // A null POI list still saves an empty list for the set and counts as stored.
            if (response.body().getPois() != null) {
                for (POI poi : response.body().getPois()) {
                    // POIs without a geohash have no position and are dropped.
                    if (!CollectionUtils.hasText(poi.getGeohash())) {
                        continue;
                    }
                    // The geohash cell centre gives the position, and its quadkey is computed at
                    // Cluster.QUADKEY_ZOOM.
                    double[] latLng = GeoProjector.decodeGeohash(poi.getGeohash());
                    pois.add(new ContainerClientPoi(setAndQuadkeys.first, poi.getPoiId(), latLng[0], latLng[1],
                            GeoProjector.toQuadKey(latLng[0], latLng[1], Cluster.QUADKEY_ZOOM)));
                }
            }
            // Saves hold DbLocks.POI_LOCK so they do not interleave with other code that locks on
            // it.
            synchronized (DbLocks.POI_LOCK) {
                new PoiDao(context).savePois(setAndQuadkeys.first, setAndQuadkeys.second, pois);
            }
            stored = true;
        }
        if (stored) {
            // Runs once after the loop rather than once per set, and only when something was
            // saved.
            new ClusterManager(context, storage).labelClusters();
        }
    }
}
