/*
 * Runs the app under Robolectric through AppStarter, against a local server started before each
 * test and stopped after it. The tests check three ad paths: no interstitial on a first run with
 * the unfilled Home ad row hidden; an interstitial requested on a later start but skipped when a
 * link opens the app; and the in-stream companion page during an ad break. Private state is read
 * by reflection, and ad views are found by walking the view tree.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.soldanex.signal1.AppStarter;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Job 34: the start interstitial, the Home ad rows and the in-stream ad companion, on the ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdvertJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Object interstitial(Activity intro) throws Exception {
        // null means the intro never created an interstitial; getDeclaredField throws if the field
        // name no longer matches ListenIntroActivity.
        Field field = ListenIntroActivity.class.getDeclaredField("mPublisherInterstitialAd");
        field.setAccessible(true);
        return field.get(intro);
    }

    private static View adView(View view) {
        if (view instanceof PublisherAdView) return view;
        // Depth-first search. The loop runs only while view is a ViewGroup, so a leaf that is not
        // an ad view yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = adView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Activity startIntro() throws Exception {
        // Uses the launcher intent from the package manager, so the start goes through the same
        // entry activity as a tap on the icon.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return AppStarter.start(launch);
    }

    @Test
    public void firstRunHasNoInterstitialAndHomeHidesTheUnfilledAdRow() throws Exception {
        Activity intro = startIntro();
        // Waits up to 20 s for the intro to hand on to the next activity, which is expected to be
        // MainActivity.
        MainActivity main = (MainActivity) AppStarter.follow(intro, 20_000);
        assertNull(interstitial(intro));
        // Dismissing the consent banner lets the content fragment appear; the idle with an
        // always-false condition then just runs the looper for 1 s.
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
        AppStarter.idleUntil(() -> false, 1000);
        RecyclerView home = main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame).getView().findViewById(R.id.recItems);
        // RecyclerView binds views only for rows on screen, so the loop scrolls one row at a time
        // until an ad view exists or the last item is reached.
        for (int i = 0; i < home.getAdapter().getItemCount() && adView(home) == null; i++) {
            home.scrollToPosition(i);
            AppStarter.idleUntil(() -> false, 100);
        }
        AppStarter.idleUntil(() -> false, 500);
        // The ad's parent row is expected GONE because no ad fills; if no ad view was ever bound,
        // adView returns null and this line throws.
        assertEquals(View.GONE, ((View) adView(home).getParent()).getVisibility());
    }

    @Test
    public void laterStartAsksForTheInterstitialAndGoesOnWithoutAnAd() throws Exception {
        // A user who has run the app before (and agreed to the privacy notice).
        ListenMainApplication app = ListenMainApplication.getInstance();
        // These settings are saved before the intro starts so that it reads them.
        app.settings.set("firstRun", true);
        app.settings.set("gdprConsent", true);
        app.settings.save();

        Activity intro = startIntro();
        // No ad loads; the start goes on to the next screen (the login prompt for a logged-out returning user).
        assertNotNull(AppStarter.follow(intro, 30_000));
        assertNotNull(interstitial(intro));

        // With a link to open, the start goes straight on without one.
        Activity linked = AppStarter.start(new Intent(intro.getIntent()).setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse("signal1://home")));
        assertNotNull(AppStarter.follow(linked, 30_000));
        assertNull(interstitial(linked));
    }

    @Test
    public void adBreakOpensTheCompanionPageAndCloses() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        // Pins the server clock at 12:00:05 today in the local zone; the test expects an ad break
        // at that fixed time.
        server.setClock(Clock.fixed(LocalDate.now(zone).atTime(12, 0, 5).atZone(zone).toInstant(), zone));
        MainActivity main = OnDemandSteps.start();
        // The user has allowed location (the player asks for it first) and taps a station on Home.
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        OnDemandSteps.row(main.findViewById(R.id.recItems), "Signal One").performClick();
        assertTrue(OnDemandSteps.until(() -> ListenMainApplication.getInstance().isPlaying(), 10_000));

        Activity instream = AppStarter.follow(main, 40_000);
        assertTrue(instream instanceof InStreamActivity);
        WebView web = instream.findViewById(R.id.webInStream);
        // Waits until the WebView has been given content through loadDataWithBaseURL, then checks
        // that the page names the station.
        assertTrue(AppStarter.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10_000));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Advert break on Signal One"));

        // Advances the main looper by 30 s; the companion activity is expected to close on its own
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(instream.isFinishing());
    }
}
