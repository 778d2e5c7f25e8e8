/*
 * Robolectric tests of the Settings page and the in-app web pages, each against its own stub
 * server. The first test signs in and marks the user as premium on the server, then opens Settings
 * and flips the spam switch. It reads the init document straight from the server with the user's
 * token to confirm the stored choices. It then follows the region, sleep timer and car mode
 * entries to their activities. The second test opens the privacy page from the consent text as a
 * BrowserFragment, and the terms page from Settings as a BrowserActivity, and checks that each
 * page loads with status 200.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.utils.APIManager;
import com.soldanex.signal1.AppStarter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Jobs 26 and 27: the Settings page (newsletter choices, regions, premium) and the in-app web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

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
    public void newsletterChoicesAreSavedAndRegionsOpen() throws Exception {
        // The returned token is sent later as the Authorization header when the test reads the
        // init document directly.
        String token = LoginJobTest.signedInEarlier();
        // Premium is set on the server side only. The app learns of it on its own, which is why
        // the check below waits on isUserPremium().
        server.setPremium("sam@example.test", true);
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        ListenMainApplication app = ListenMainApplication.getInstance();
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        // Waits up to 5 s for the Settings layout, detected by the spam switch being present.
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.swtSpam) != null, 5_000));
        // The email section is visible because the user is signed in.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytEmail).getVisibility());
        // A subscriber bought in the store is offered its management there.
        assertTrue(AppStarter.idleUntil(() -> app.isUserPremium(), 5_000));
        // A premium user sees the settings_premium_info2 text and a visible premium button.
        assertEquals(app.getLanguageString("settings_premium_info2"), ((TextView) main.findViewById(R.id.txtPremiumInfo)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPremium).getVisibility());

        main.findViewById(R.id.swtSpam).performClick();
        // Saving takes a round trip to the server, so the saved toast gets up to 10 s to appear.
        assertTrue(AppStarter.idleUntil(() -> app.getLanguageString("settings_saved").equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The test fetches the init document itself with the app's token, so the body shows what
        // the server stored, not what the app holds.
        HttpURLConnection c = (HttpURLConnection) new URL(APIManager.getInitUrl(null, "1001")).openConnection();
        c.setRequestProperty("Authorization", token);
        // The "\\A" delimiter matches only the start of input, so next() returns the whole
        // response body as one token.
        String init = new Scanner(c.getInputStream()).useDelimiter("\\A").next();
        // The body must carry both the newsletter flag and the spam flag set to 1.
        assertTrue(init.contains("<newsletter>1</newsletter>") && init.contains("<spam>1</spam>"));

        RecyclerView regions = main.findViewById(R.id.recRegionStations);
        assertTrue(AppStarter.idleUntil(() -> regions.getChildCount() > 0, 5_000));
        // Taps the first row laid out in the region list.
        regions.getChildAt(0).findViewById(R.id.lytButton).performClick();
        // follow waits up to 5 s for the next activity started from main.
        Activity region = AppStarter.follow(main, 5_000);
        assertTrue(region instanceof RegionActivity);
        // A region screen opened from Settings carries fromSettings as true.
        assertTrue(region.getIntent().getBooleanExtra("fromSettings", false));
        // The sleep timer and car mode entries each open their own activity.
        main.findViewById(R.id.txtSleepTimer).performClick();
        assertTrue(AppStarter.follow(main, 5_000) instanceof SleepActivity);
        main.findViewById(R.id.txtCarMode).performClick();
        assertTrue(AppStarter.follow(main, 5_000) instanceof CarModeActivity);
    }

    @Test
    public void privacyPagesOpenInTheApp() throws Exception {
        // No sign-in happens here, so the first-run consent text is still on screen.
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        ListenMainApplication app = ListenMainApplication.getInstance();

        // The first-run consent text opens the privacy page inside the main screen.
        main.findViewById(R.id.txtGdprConsent).performClick();
        // The privacy page replaces the main content frame instead of starting a new activity.
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) instanceof BrowserFragment, 5_000));
        BrowserFragment fragment = (BrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
        // finishWebPage is expected to report status 200 for the page in the fragment's web view.
        assertEquals(200, LoginJobTest.finishWebPage(fragment.getView().findViewById(R.id.webBrowser)));
        // The URL the BrowserFragment records must equal the app's privacy URL.
        assertEquals(app.getPrivacyUrl(), BrowserFragment.getCurrentWebsiteURL());

        // Settings' terms entry opens its own web screen.
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        // Waits for the Settings layout by checking that the terms entry exists.
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.txtTerms) != null, 5_000));
        main.findViewById(R.id.txtTerms).performClick();
        Activity browser = AppStarter.follow(main, 5_000);
        assertTrue(browser instanceof BrowserActivity);
        // The web screen's title comes from the settings_account_terms language string.
        assertEquals(app.getLanguageString("settings_account_terms"), ((TextView) browser.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(200, LoginJobTest.finishWebPage(browser.findViewById(R.id.webBrowser)));
        // Once the page has loaded, the loading spinner is gone.
        assertEquals(View.GONE, browser.findViewById(R.id.prgLoading).getVisibility());
    }
}
