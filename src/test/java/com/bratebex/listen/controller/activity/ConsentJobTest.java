package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Job 36: the built-in consent banner (Sourcepoint off): OK saves the choice, hands it to the SDK and opens Home. */
@RunWith(RobolectricTestRunner.class)
public class ConsentJobTest {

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
    public void bannerOkSavesConsentAndHandsItToTheSdk() throws Exception {
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        ListenMainApplication app = ListenMainApplication.getInstance();
        SharedPreferences sdk = app.getSharedPreferences("serendipity_preferences", Context.MODE_PRIVATE);
        AppStarter.idleUntil(() -> false, 1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lytGdprConsent).getVisibility());
        assertFalse(sdk.getBoolean("IS_USER_CONSENT_GRANTED", false));

        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
        assertTrue(app.settings.getBoolean("gdprConsent"));
        assertTrue(sdk.getBoolean("IS_USER_CONSENT_GRANTED", false));

        // The next start asks no more and goes straight to Home.
        MainActivity again = AppStarter.launch(null, MainActivity.class);
        AppStarter.idleUntil(() -> false, 1000);
        assertEquals(View.GONE, again.findViewById(R.id.lytGdprConsent).getVisibility());
        assertTrue(AppStarter.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
    }
}
