package com.bratebex.listen.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.renvolia.framework.chromecast.AimChromecast;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Job 31: the config enables casting; with no cast device (no Play services) the button stays hidden and the app plays locally. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void castSetUpAndTheStationPlaysLocally() throws Exception {
        MainActivity main = OnDemandSteps.start();
        assertTrue("chromecastEnabled", ListenMainApplication.getInstance().globalConfigFeed.getValue("si1", "chromecastEnabled").equals("true"));

        MenuItem cast = ((Toolbar) main.findViewById(R.id.tlbMain)).getMenu().findItem(R.id.media_route_menu_item);
        assertFalse(AimChromecast.getInstance().isInitialised());
        assertFalse(cast.isVisible());
        assertTrue(AimChromecast.getInstance().countObservers() > 0);

        // The user has allowed location (the player asks for it first) and taps a station on Home.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(OnDemandSteps.until(() -> ListenMainApplication.getInstance().isPlaying(), 10_000));
        assertFalse(AimChromecast.getInstance().isConnected());
    }
}
