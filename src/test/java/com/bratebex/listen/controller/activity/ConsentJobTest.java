/*
 * Tests the two first-launch consent paths: the app's own banner, and the consent SDK's view once
 * the server config switches it on. Each test checks that the choice is stored in app settings and
 * in the SDK's shared-preferences flag, that Home's content fragment appears, and that a second
 * launch opens Home without asking. find() searches the view tree for a button by its text.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.soldanex.signal1.AppStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Job 36: the built-in consent banner (Sourcepoint off), and Sourcepoint's consent view on its stand-in (switched on in
 * the server's config): the choice is saved, handed to the SDK, and Home opens.
 */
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
        // Before any choice the SDK flag is unset, which reads as false by default.
        assertFalse(sdk.getBoolean("IS_USER_CONSENT_GRANTED", false));

        // Tapping the banner's dismiss button counts as consent: it saves gdprConsent and sets the
        // SDK flag.
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
        assertTrue(app.settings.getBoolean("gdprConsent"));
        assertTrue(sdk.getBoolean("IS_USER_CONSENT_GRANTED", false));

        // The next start asks no more and goes straight to Home.
        MainActivity again = AppStarter.launch(null, MainActivity.class);
        AppStarter.idleUntil(() -> false, 1000);
        // Once consent is saved, the next launch hides the banner at once.
        assertEquals(View.GONE, again.findViewById(R.id.lytGdprConsent).getVisibility());
        assertTrue(AppStarter.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
    }

    @Test
    public void sourcepointChoiceIsSavedAndHandedToTheSdk() throws Exception {
        server.setConfig("si1", "sourcepointEnabled", "true");
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        ListenMainApplication app = ListenMainApplication.getInstance();
        ViewGroup root = main.findViewById(R.id.root);
        // A one-element array lets the lambda hand back the button it finds, since a local
        // captured by a lambda must be effectively final.
        View[] accept = new View[1];
        assertTrue(AppStarter.idleUntil(() -> (accept[0] = find(root, "Accept")) != null, 5_000));
        // While the SDK view shows, the built-in banner stays hidden and Home has not opened yet.
        assertEquals(View.GONE, main.findViewById(R.id.lytGdprConsent).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) == null);

        accept[0].performClick();
        assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
        assertNull(find(root, "Accept"));
        // The exact string the app saves for this accepted choice.
        assertEquals("accepted:101:2101", app.settings.getString("UserConsentString"));
        assertTrue(app.getSharedPreferences("serendipity_preferences", Context.MODE_PRIVATE).getBoolean("IS_USER_CONSENT_GRANTED", false));

        // The next start asks no more: the saved choice is reported at once.
        MainActivity again = AppStarter.launch(null, MainActivity.class);
        assertTrue(AppStarter.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.lytContentFrame) != null, 5_000));
        assertNull(find(again.findViewById(R.id.root), "Accept"));
    }

    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
            // A subtree that holds a match is searched twice, once to test for the button and once
            // to return it.
            if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) return find((ViewGroup) v, text);
        }
        return null;
    }
}
