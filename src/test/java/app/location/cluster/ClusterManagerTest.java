/*
 * Writes made-up location fixes straight into the locations table, stores one POI in the map tile
 * of the home visit, and runs ClusterManager over them. The assertions read back the stored
 * clusters of each type (vanilla, proto, noise) and their tags. ClusterTagChecker is then asked
 * whether a POI set tag appears on clusters of the given types.
 */
package app.location.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import app.sdk.core.internal.dbscan.GeoProjector;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.PoiDao;
import app.sdk.core.internal.storage.db.SdkDatabase;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Two-pass DBSCAN over made-up stored locations, then tagging the clusters with a nearby POI set. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClusterManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GeoProjector projector = new GeoProjector();
    /**
     * Starts one day (86400000 ms) back so that every fix, each 60 s after the one before, lies
     * before the processing time passed to processLocations.
     */
    private long time = System.currentTimeMillis() - 86400000L;

    @Test
    public void denseVisitsBecomeClustersLooseOnesProtoClustersAndTheRestNoise() {
        SdkStorage storage = new SdkStorage(app);
        visit(53.8000, -1.5500, 6);   // home: 6 fixes a few metres apart
        visit(53.4800, -2.2400, 5);   // work: 5 fixes
        visit(53.6000, -1.9000, 1);   // two fixes ~55 m apart: too loose for the vanilla pass
        visit(53.6005, -1.9000, 1);
        visit(52.0000, -1.0000, 1);   // alone
        // The POI goes in the quadkey tile, at the cluster zoom, of a point 0.0001° north of home;
        // tagging is expected to find it through that tile.
        String homeTile = GeoProjector.toQuadKey(53.8001, -1.5500, Cluster.QUADKEY_ZOOM);
        new PoiDao(app).savePois("venues", Collections.singletonList(homeTile), Collections.singletonList(
                new ContainerClientPoi("venues", "v1", 53.8001, -1.5500, homeTile)));

        ClusterManager manager = new ClusterManager(app, storage);
        assertTrue(manager.processLocations(System.currentTimeMillis()));

        List<Cluster> vanilla = storage.getClusters(app, Cluster.ClusterType.VANILLA);
        assertEquals(2, vanilla.size());
        // Home is expected first, labelled v_0 with all 6 fixes, and only it carries the venues
        // tag; the work cluster has none.
        assertEquals("v_0", vanilla.get(0).getLabel());
        assertEquals(6, vanilla.get(0).getPointsCount());
        assertEquals(Collections.singletonList("venues"), vanilla.get(0).getTags());
        assertTrue(vanilla.get(1).getTags().isEmpty());
        // The two loose fixes form one proto cluster and the lone fix forms one noise cluster.
        assertEquals(2, storage.getClusters(app, Cluster.ClusterType.PROTO).get(0).getPointsCount());
        assertEquals(1, storage.getClusters(app, Cluster.ClusterType.NOISE).get(0).getPointsCount());

        ClusterTagChecker checker = new ClusterTagChecker(app, storage);
        // The venues tag matches when vanilla clusters are included and does not match when only
        // proto clusters are checked.
        assertTrue(checker.hasTagMatch("venues", Arrays.asList("vanilla", "proto")));
        assertFalse(checker.hasTagMatch("venues", Collections.singletonList("proto")));
    }

    @Test
    public void withNoNoiseTheClustersAreStillCountedAndTagged() {
        SdkStorage storage = new SdkStorage(app);
        visit(53.8000, -1.5500, 6);
        String homeTile = GeoProjector.toQuadKey(53.8001, -1.5500, Cluster.QUADKEY_ZOOM);
        new PoiDao(app).savePois("venues", Collections.singletonList(homeTile), Collections.singletonList(
                new ContainerClientPoi("venues", "v1", 53.8001, -1.5500, homeTile)));

        assertTrue(new ClusterManager(app, storage).processLocations(System.currentTimeMillis()));
        assertEquals(Collections.singletonList("venues"), storage.getClusters(app, Cluster.ClusterType.VANILLA).get(0).getTags());
    }

    private void visit(double lat, double lng, int fixes) {
        for (int i = 0; i < fixes; i++) {
            // Each fix steps 0.00003° north, about 3.3 m, so 6 fixes span about 17 m.
            double latitude = lat + i * 0.00003;
            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", lng);
            // The projected x and y are stored next to the raw coordinates, all computed by the
            // same GeoProjector.
            values.put("y", projector.projectLatitude(latitude));
            values.put("x", projector.projectLongitude(lng));
            // time is a field, so the clock keeps running across visits: 14 fixes in the first
            // test take 14 minutes.
            values.put("time", time += 60000L);
            SdkDatabase.get(app).insert("locations", null, values);
        }
    }
}
