package com.bratebex.listen.controller.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Job 25: the premium offer, opened from the settings, ends unpaid (the store answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity openOfferFromSettings() throws Exception {
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.btnPremium) != null && main.findViewById(R.id.btnPremium).isShown(), 10_000));

        main.findViewById(R.id.btnPremium).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("PremiumDialog") != null, 5_000));
        return main;
    }

    private static View offer(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("PremiumDialog").getView();
    }

    @Test
    public void offerFromSettingsEndsUnpaid() throws Exception {
        MainActivity main = openOfferFromSettings();
        View offer = offer(main);
        assertEquals("Listen without limits", ((TextView) offer.findViewById(R.id.txtPremiumHeader)).getText().toString());

        // Subscribing needs an account: the login screen opens; the user comes back without logging in.
        offer.findViewById(R.id.lytButton).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppStarter.idleUntil(() -> false, 500);
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(ListenMainApplication.getInstance().isUserPremium());
    }
}
