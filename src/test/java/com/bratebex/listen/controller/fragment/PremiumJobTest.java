package com.bratebex.listen.controller.fragment;

import static com.bratebex.listen.controller.fragment.OnDemandSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.LoginJobTest;
import com.bratebex.listen.controller.activity.MainActivity;
import com.revenuecat.purchases.Purchases;
import com.soldanex.signal1.AppStarter;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Job 25: the premium offer (from the settings and at start-up). Purchases run through the real RevenueCat library,
 * configured by a key the stubs server serves only when a test switches it on, with RevenueCat's proxy setting pointed
 * at the stubs server (unpaid for everyone); Play Billing is unavailable here, so the store sells nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    private StubServer server;
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        server.setConfig("si1", "revenueCatApiKeyLive", "stub_public_key");
        Purchases.setProxyURL(new URL("http://127.0.0.1:" + AppStarter.PORT + "/"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted on install
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity openOfferFromSettings() throws Exception {
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        app = ListenMainApplication.getInstance();
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.btnPremium) != null && main.findViewById(R.id.btnPremium).isShown(), 10_000));

        main.findViewById(R.id.btnPremium).performClick();
        assertTrue(AppStarter.idleUntil(() -> offer(main) != null, 5_000));
        return main;
    }

    private static View offer(MainActivity main) {
        PremiumDialogFragment f = (PremiumDialogFragment) main.getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        return f == null ? null : f.getView();
    }

    /** Taps a link of the offer that opens the login, signs in as the seed user there and returns to the offer. */
    private void signInFrom(MainActivity main, int link) throws Exception {
        offer(main).findViewById(link).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        Activity email = AppStarter.start(login);
        ((EditText) email.findViewById(R.id.edtEmail)).setText("sam@example.test");
        email.findViewById(R.id.lytButton).performClick();
        Activity password = AppStarter.follow(email, 10_000);
        ((EditText) password.findViewById(R.id.edtPassword)).setText("listen123");
        password.findViewById(R.id.lytButton).performClick();
        LoginJobTest.finishWebPage(password.findViewById(R.id.webHidden));
        assertTrue(AppStarter.idleUntil(() -> app.initFeed.premiumStatusFeed.getPremiumStatusItem() != null, 10_000));
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppStarter.idleUntil(() -> false, 1000);
    }

    @Test
    public void offerFromSettingsEndsUnpaid() throws Exception {
        MainActivity main = openOfferFromSettings();
        View offer = offer(main);
        assertEquals("Listen without limits", ((TextView) offer.findViewById(R.id.txtPremiumHeader)).getText().toString());

        // Subscribing needs an account: the login screen opens; the user comes back without logging in.
        offer.findViewById(R.id.lytButton).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppStarter.idleUntil(() -> false, 500);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isUserPremium());

        // Signed in, the purchase goes to RevenueCat: the store sells nothing here, the app says so, the user stays unpaid.
        signInFrom(main, R.id.lytButton);
        assertEquals("Purchase failed (???)", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isUserPremium());
        assertTrue(app.isUserLoggedIn());
    }

    @Test
    public void restoreUnlocksPremiumStationsOnlyForAPaidUser() throws Exception {
        server.setPremium("sam@example.test", true);
        MainActivity main = openOfferFromSettings();
        assertEquals("You are already subscribed.", ((TextView) offer(main).findViewById(R.id.txtPremiumRestore)).getText().toString());

        signInFrom(main, R.id.txtPremiumRestore);
        assertEquals("Purchases restored", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isUserPremium());
        assertTrue(AppStarter.idleUntil(() -> offer(main) == null, 3_000));

        // The premium-only station is now tuned to instead of opening the offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onStationsButtonListener(null);
        AppStarter.idleUntil(() -> false, 2000);
        RecyclerView list = StationsFragment.getInstance().getView().findViewById(R.id.recItems);
        row(list, "Signal Gold").performClick();
        assertTrue(AppStarter.idleUntil(() -> app.currentStation.getId().equals("si3"), 5_000));
        assertEquals(null, offer(main));
    }

    @Test
    public void startUpPromptComesEveryThirdLaterStart() throws Exception {
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        for (int start = 1; start <= 3; start++) {
            MainActivity later = AppStarter.launch(null, MainActivity.class);
            boolean prompt = AppStarter.idleUntil(() -> offer(later) != null, 3_000);
            assertEquals("later start " + start, start == 3, prompt);
        }
    }
}
