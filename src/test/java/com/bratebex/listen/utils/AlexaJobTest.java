package com.bratebex.listen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.Button;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.LoginJobTest;
import com.bratebex.listen.controller.activity.MainActivity;
import com.soldanex.signal1.AppStarter;

import java.net.UnknownHostException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * Job 32: Alexa account linking from the Settings page (web flow, and app-to-app with the Alexa app installed), back
 * through the /alexa/ return link. Amazon's token and skill endpoints are fixed addresses in APIManager: here the
 * flow ends at the token exchange, which cannot reach Amazon.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Uri linkFrom(MainActivity main) {
        main.findViewById(R.id.btnAlexa).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        return open.getData();
    }

    @Test
    public void linkingRunsUntilAmazonsTokenEndpoint() throws Exception {
        LoginJobTest.signedInEarlier();
        ListenMainApplication app = ListenMainApplication.getInstance();
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        main.onSettingsButtonListener(null);
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.btnAlexa) != null && main.findViewById(R.id.btnAlexa).isShown(), 5_000));
        assertEquals(app.getLanguageString("settings_button_account_alexa_link"), ((Button) main.findViewById(R.id.btnAlexa)).getText().toString());

        // Without the Alexa app: Amazon's web login, with the skill's client id, the return address and a new state.
        Uri web = linkFrom(main);
        assertEquals("www.amazon.com", web.getHost());
        assertEquals("signal1-alexa", web.getQueryParameter("client_id"));
        String redirect = "http://127.0.0.1:" + AppStarter.PORT + "/web/alexa/return";
        assertEquals(redirect, web.getQueryParameter("redirect_uri"));
        assertEquals(app.settings.getString("alexa_state"), web.getQueryParameter("state"));

        // With a recent Alexa app installed: its consent page (app to app).
        PackageInfo alexa = new PackageInfo();
        alexa.packageName = "com.amazon.dee.app";
        alexa.versionCode = 866607212;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alexa);
        Uri appToApp = linkFrom(main);
        assertEquals("alexa.amazon.com", appToApp.getHost());
        assertEquals("development", appToApp.getQueryParameter("skill_stage"));

        // Amazon sends the user back to the return address with its code; the app takes the link and asks the stubs
        // server for its own authorization code, then Amazon's token endpoint, which is not reachable here.
        Exception[] failure = new Exception[1];
        AlexaAccountManager.getInstance().setListener(new OnAlexaAppToAppListener() {
            public void onAlexaLinkLoading() { }
            public void onAlexaLinkSuccess() { }
            public void onAlexaLinkFailure(Exception e) { failure[0] = e; }
        });
        AppStarter.launch(redirect + "?code=amzn-code-1&scope=alexa%3A%3Askills%3Aaccount_linking&state="
                + appToApp.getQueryParameter("state"), MainActivity.class);
        assertTrue(AppStarter.idleUntil(() -> failure[0] != null, 10_000));
        assertTrue(failure[0] instanceof UnknownHostException);
        assertNull(AlexaAccountManager.getInstance().getLink());
        assertFalse(app.settings.contains("alexa_refresh_token"));
        assertEquals(AlexaAccountManager.SKILL_DISABLED, AlexaAccountManager.getInstance().STATUS);
    }
}
