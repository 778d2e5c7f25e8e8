/*
 * Robolectric tests of LifeCycleJobIntentService against a stub server. setUp points the SDK at
 * the server, starts it with Serendipity.with and waits until push is allowed. Each test then
 * either inserts location rows directly or simulates GPS fixes, calls onHandleWork as the job
 * would, and reads the result from ProfileDao memberships, SdkDatabase tables and getAdMeta.
 * Inserted rows carry both latitude and longitude and the y and x that GeoProjector projects from
 * them, the columns the second test's location query matches.
 */
package com.norrilor.serendipity.internal.service;

import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.FALSE;
import static com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean.TRUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import app.sdk.core.internal.dbscan.GeoProjector;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.ProfileDao;
import app.sdk.core.internal.storage.db.SdkDatabase;
import app.sdk.core.internal.util.TimeUtils;

import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** The lifecycle job against the stubs server: stored visits to profile memberships and ad metadata. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifeCycleJobIntentServiceTest {

    private final StubServer server = new StubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        app.getApplicationInfo().metaData.putString(SdkStorage.BASE_URL_META_DATA,
                "http://127.0.0.1:" + server.start(0) + "/sdk/");
        SdkStorage storage = new SdkStorage(app);
        Serendipity.with(app, new ClientConfiguration("signal1-android", "s3cr3t-signal1", null));
        // Polls every 20 ms for up to 10 s, so tests begin only after the SDK has started.
        long end = System.currentTimeMillis() + 10000;
        while (!storage.isPushAllowed()) {
            assertTrue("not started", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void visitsAtAVenueMakeAMusicFanAndGiveTheAreaItsAcornCode() throws Exception {
        // The visits start one day back. Because time is advanced before each insert, the first
        // visit lands one minute after that and the rest follow one minute apart.
        long time = System.currentTimeMillis() - 86400000L;
        for (int i = 0; i < 6; i++) {
            // Each step adds 0.00003° of latitude, about 3 m, so the six points lie close
            // together.
            visit(app, 53.8027 + i * 0.00003, -1.5436, time += 60000L);   // at the Leeds arena
        }
        visit(app, 52.0, -1.0, time + 60000L);                              // once elsewhere

        LifeCycleJobIntentService service = Robolectric.setupService(LifeCycleJobIntentService.class);
        // Both runs receive the same intent and therefore the same timestamp.
        Intent run = new Intent().putExtra("lifecycle_manager_timestamp", System.currentTimeMillis());
        service.onHandleWork(run);   // clusters the visits and fetches the POIs the profiles depend on
        service.onHandleWork(run);   // evaluates the profiles with them

        ProfileDao profiles = new ProfileDao(app);
        // Expected memberships: music_fan true and commuter false, with music_commuter false and
        // not_commuter true alongside them. The cluster's area gives acorn_code 12.
        assertEquals(TRUE, profiles.getBelongs("music_fan"));
        assertEquals(FALSE, profiles.getBelongs("commuter"));
        assertEquals(FALSE, profiles.getBelongs("music_commuter"));
        assertEquals(TRUE, profiles.getBelongs("not_commuter"));
        assertEquals("12", new Serendipity(app).getAdMeta().get("acorn_code"));
    }

    @Test
    public void eachRunStoresTheDevicesFixWithConsentSoItsPlaceGivesTheAdMeta() throws Exception {
        // Location permission is granted before the first run, but consent comes only at the
        // second iteration.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Serendipity sdk = new Serendipity(app);
        LifeCycleJobIntentService service = Robolectric.setupService(LifeCycleJobIntentService.class);
        // Fixes start two days back, and each run adds one LIFECYCLE_INTERVAL_MS.
        long time = System.currentTimeMillis() - 2 * 86400000L;
        for (int i = 0; i < 5; i++) {
            if (i == 1) {
                assertEquals(0, count("SELECT * FROM locations")); // the run before consent stored nothing
                sdk.consentsGranted(true);
            }
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.4545 + i * 0.0001);   // BS1 in places.tsv (acorn 15), 11 m apart
            fix.setLongitude(-2.5879);
            fix.setTime(time += TimeUtils.LIFECYCLE_INTERVAL_MS);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            service.onHandleWork(new Intent().putExtra("lifecycle_manager_timestamp", time)); // as a due consumption enqueues it
        }
        // y and x in projected (Web Mercator) metres, the units of the config's eps_m and radius_m
        assertEquals(4, count("SELECT * FROM locations WHERE y BETWEEN 6702100 AND 6702160 AND round(x) = -288084"));
        // The four fixes form one cluster of type VANILLA, and its place gives acorn_code 15 as
        // the only ad metadata entry.
        assertEquals(1, count("SELECT * FROM clusters WHERE type = 'VANILLA'"));
        assertEquals(Collections.singletonMap("acorn_code", "15"), sdk.getAdMeta());
    }

    private int count(String sql) {
        try (Cursor cursor = SdkDatabase.get(app).rawQuery(sql, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Inserts a location row directly, without the service, with raw coordinates and their
     * projected y and x, so the job handles it like a stored fix.
     */
    private static void visit(Application app, double lat, double lng, long time) {
        GeoProjector projector = new GeoProjector();
        ContentValues values = new ContentValues();
        values.put("latitude", lat);
        values.put("longitude", lng);
        values.put("y", projector.projectLatitude(lat));
        values.put("x", projector.projectLongitude(lng));
        values.put("time", time);
        SdkDatabase.get(app).insert("locations", null, values);
    }
}
