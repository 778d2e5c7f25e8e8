package com.bratebex.listen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.BrowseResult;

import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.soldanex.signal1.AppStarter;
import com.soldanex.signal1.BauerOnDemandService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Job 30: Android Auto (a media browser) connects to the app's browse service and browses its stations. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoJobTest {

    private StubServer server;
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BauerOnDemandService.class),
                Robolectric.buildService(BauerOnDemandService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static BrowseResult browse(BauerAndroidAutoService service, String id) throws Exception {
        BrowseResult result = new BrowseResult();
        service.onLoadChildren(id, result);
        assertTrue(id, OnDemandSteps.until(() -> result.items != null, 15_000));
        return result;
    }

    @Test
    public void aCarConnectingToTheStoppedAppBrowsesItsStations() throws Exception {
        BauerAndroidAutoService service = Robolectric.buildService(BauerAndroidAutoService.class).create().get();
        assertEquals("__ROOT__", service.onGetRoot("com.google.android.projection.gearhead", 1, null).getRootId());
        assertTrue(browse(service, "__ROOT__").items.stream().anyMatch(i -> "__MORE_STATIONS__".equals(i.getMediaId())));

        // Live stations play from the list; a station with regions opens its regions; premium ones stay hidden.
        List<MediaBrowserCompat.MediaItem> stations = browse(service, "__MORE_STATIONS__").items;
        assertTrue(stations.stream().anyMatch(i -> i.isPlayable() && "__ALL_STATION__/si1|live".equals(i.getMediaId())));
        assertTrue(stations.stream().anyMatch(i -> i.isBrowsable() && "__HOME__|si2".equals(i.getMediaId())));
        assertTrue(stations.stream().noneMatch(i -> i.getMediaId().contains("si3")));
    }
}
