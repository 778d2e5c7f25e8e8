package com.renvolia.bauernielsen;

import static org.junit.Assert.assertTrue;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/** Job 35: the player's audio events drive Nielsen (on its stand-in) and the analytics reports. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void playAndStopReachNielsenAndAnalytics() throws Exception {
        MainActivity main = OnDemandSteps.start();
        assertTrue(logged("AnalyticsManager", "sendEvent(menu, tab, home"));

        // The user has allowed location (the player asks for it first) and taps a station on Home.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
        // The stand-in reports each session call back through BauerNielsen's notifier.
        assertTrue(OnDemandSteps.until(() -> logged("AimFramework", "play {\"channelName\":\"vc101\"}"), 15_000));
        assertTrue(logged("AimFramework", "\"assetid\": \"si1\""));

        main.findViewById(R.id.btnPlayerPlayStop).performClick();
        assertTrue(OnDemandSteps.until(() -> logged("AimFramework", "stop at"), 10_000));
    }
}
