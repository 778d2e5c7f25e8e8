/*
 * Robolectric tests of the rate prompt, each run against a new stub server that is stopped after
 * the test. The first test counts uses by rebuilding MainActivity through use(). It then moves the
 * stored last display time back to see when the prompt returns, and checks that choosing "No" ends
 * it. The second test seeds the use counter, then checks that "Yes" starts a store activity and
 * sets a disable flag. Both tests read and write the app's settings through the instance returned
 * by ListenMainApplication.getInstance() after the app has been launched.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.RateDialogFragment;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Job 24: the rate prompt after the configured number of uses (rateUsesUntilPrompt 10, rateDaysBeforeReminding 3). */
@RunWith(RobolectricTestRunner.class)
public class RateJobTest {

    /**
     * One day is 24 × 3600 × 1000 = 86,400,000 ms. The tests use 3 × DAY_MS and 30 × DAY_MS to set
     * the last display time back.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private StubServer server;
    /**
     * Each test sets this after it launches the app, not in setUp.
     */
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, and tearDown stops it.
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the main screen again (one more use of the app) and returns the rate prompt it shows, if any. */
    private RateDialogFragment use() throws Exception {
        // setup() takes the activity through create, start and resume, so every call is one more
        // open of the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition never holds, so this idles for the whole 200 ms and lets work the activity
        // posted run before the fragments are scanned.
        AppStarter.idleUntil(() -> false, 200);
        // Returns the first RateDialogFragment in the activity's fragment manager, or null when
        // none is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateDialogFragment) return (RateDialogFragment) f;
        }
        return null;
    }

    @Test
    public void promptComesAfterTenUsesAndLaterAsksAgainAfterThreeDays() throws Exception {
        // The first launch and the consent dismissal happen before the counted uses start.
        AppStarter.launch(null, MainActivity.class).findViewById(R.id.btnGdprConsentDismiss).performClick();
        app = ListenMainApplication.getInstance();
        // Ten more opens show no prompt. The open on the next line is the one expected to show it.
        for (int i = 0; i < 10; i++) assertNull(use());
        RateDialogFragment rate = use();
        assertNotNull(rate);
        // The dialog title must match the text the init feed's settings item supplies.
        assertEquals(app.initFeed.settingsItem.appRateMeTitle, rate.getView().<android.widget.TextView>findViewById(R.id.txtTitle).getText().toString());

        // "Later" dismisses the prompt, so the very next open shows nothing.
        rate.getView().findViewById(R.id.txtLater).performClick();
        assertNull(use());
        // Setting the last display time back by exactly three days meets the three-day reminder
        // gap, so the next open prompts again.
        app.settings.set("rateLastDisplayTime", System.currentTimeMillis() - 3 * DAY_MS);
        rate = use();
        assertNotNull(rate);

        // No thanks: never asked again.
        rate.getView().findViewById(R.id.txtNo).performClick();
        // After "No", even a last display time 30 days back brings no prompt.
        app.settings.set("rateLastDisplayTime", System.currentTimeMillis() - 30 * DAY_MS);
        assertNull(use());
    }

    @Test
    public void rateNowOpensTheStorePageAndStopsAsking() throws Exception {
        // Starts from a user signed in on an earlier run. The use counter is set to 10 before the
        // launch, so the first screen is already due for the prompt.
        LoginJobTest.signedInEarlier();
        app = ListenMainApplication.getInstance();
        app.settings.set("rateUsesSinceLastDisplay", 10);
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        RateDialogFragment rate = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RateDialogFragment) rate = (RateDialogFragment) f;
        }
        assertNotNull(rate);
        rate.getView().findViewById(R.id.txtYes).performClick();
        // Robolectric records the intent of the activity started by the "Yes" click. Its data URI
        // must end with "id=" followed by the app's package name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertTrue(store.getData().toString().endsWith("id=" + app.getPackageName()));
        // The same click stores rateDisable as true.
        assertTrue(app.settings.getBoolean("rateDisable"));
    }
}
