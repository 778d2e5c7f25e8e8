/*
 * Checks that app links open the matching screen or start playback, both on a cold start and when
 * tapped while the app runs. A running app gets a link when the intro activity is built with it
 * and the activity the intro starts is passed to MainActivity.onNewIntent, followed by a 2.5 s
 * idle. Screen checks compare the fragment list before and after each link, so a fragment left
 * from an earlier link cannot satisfy a later check. setUp starts the local server and binds the
 * on-demand service.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.BrandFragment;
import com.bratebex.listen.controller.fragment.BrandShowsFragment;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MoreStationsFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.bratebex.listen.controller.fragment.PremiumGenericDialogFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.soldanex.signal1.AppStarter;
import com.soldanex.signal1.BauerIntroActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Job 28: links (the stubs server's promo buttons use them) open the app at their screen or play what they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        OnDemandSteps.bindOnDemandService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linksOpenTheirScreenOrPlayFromAColdStartAndIntoTheRunningApp() throws Exception {
        ListenMainApplication app = ListenMainApplication.getInstance();
        // Cold start on the radio link: once the consent banner is dismissed, the stations list is
        // expected.
        MainActivity main = AppStarter.launch("signal1://radio", MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(OnDemandSteps.until(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MoreStationsFragment), 10_000));

        // Each pair holds a link and the fragment type it should add; the web link carries a
        // URL-encoded page on the local server.
        Object[][] forms = {
                {"signal1://shows", ShowsFragment.class}, {"signal1://queue", MyListFragment.class},
                {"signal1://settings", SettingsFragment.class}, {"signal1://home", HomeFragment.class},
                {"signal1://boxset/sibx", AudiblesFragment.class},
                {"signal1://web?url=http%3A%2F%2F127.0.0.1%3A8765%2Fweb%2Fprivacy", BrowserFragment.class},
                {"signal1://brand/SI1", BrandFragment.class}, {"signal1://brand/SI1/shows", BrandShowsFragment.class},
                {"signal1://premium", PremiumGenericDialogFragment.class}};
        for (Object[] form : forms) {
            List<Fragment> before = new ArrayList<>(main.getSupportFragmentManager().getFragments());
            open(main, (String) form[0]);
            // The link is the failure message, so a failure names the link that did not open its
            // screen.
            assertTrue((String) form[0], main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> ((Class<?>) form[1]).isInstance(f) && !before.contains(f)));
        }

        // The tap on a notification the system shows for the app hands the link over as the extra app_url.
        List<Fragment> before = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        // An intent with no action or data, only the app_url extra, is expected to open the same
        // screen as the link itself.
        open(main, new Intent().putExtra("app_url", "signal1://settings"));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SettingsFragment && !before.contains(f)));

        // Location is granted before any play link is tapped.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(main, "signal1://radio/si1/play");
        assertTrue(OnDemandSteps.until(app::isPlaying, 10_000));
        // The station named in the link becomes the current station.
        assertEquals("si1", app.currentStation.getId());
        // A station with regions asks for one first; a premium station needs a signed-in user.
        open(main, "signal1://si2");
        // These links do not play; each starts another activity, which the shadow records without
        // running it.
        assertEquals(RegionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open(main, "signal1://radio/si3/play");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLiveLinkRightAfterAnEpisodeSwitchesToTheStation() throws Exception {
        ListenMainApplication app = ListenMainApplication.getInstance();
        // Cold start on an episode link, expected to play episode 42025 on demand.
        MainActivity main = AppStarter.launch("signal1://podcast/42/42025/play", MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(OnDemandSteps.until(() -> app.isOnDemandPlaying() && "42025".equals(app.currentOnDemand.id), 10_000));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A station link during an episode must stop on-demand playback and play the station.
        open(main, "signal1://radio/si1/play");
        assertTrue(OnDemandSteps.until(() -> app.isPlaying() && !app.isOnDemandPlaying(), 10_000));
        assertEquals("si1", app.currentStation.getId());
    }

    @Test
    public void aWebLinkOpensTheScreenTheInitFeedLinksItTo() throws Exception {
        // An http link on the local server; the test expects it to open the Shows screen.
        MainActivity main = AppStarter.launch("http://127.0.0.1:8765/shows", MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(OnDemandSteps.until(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ShowsFragment), 10_000));
    }

    /** Taps a link while the app runs: Android starts the intro screen with it, which brings the main screen forward. */
    private static void open(MainActivity main, String link) throws Exception {
        open(main, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private static void open(MainActivity main, Intent intent) throws Exception {
        // Targets the intro activity explicitly, as Android does for a link the app handles.
        intent.setClass(main, BauerIntroActivity.class);
        // setup runs the intro through its lifecycle; the activity it then starts is read from its
        // shadow and handed to the running MainActivity as a new intent.
        BauerIntroActivity intro = Robolectric.buildActivity(BauerIntroActivity.class, intent).setup().get();
        main.onNewIntent(shadowOf(intro).getNextStartedActivity());
        // Idles 2.5 s so the screen change or playback start happens before the caller checks it.
        OnDemandSteps.idle(2_500);
    }
}
