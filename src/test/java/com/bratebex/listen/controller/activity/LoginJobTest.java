/*
 * Tests the account flows against a stub server started per test: login with a wrong and then the
 * right password, email checks made before any request, registration, password reset, skipping the
 * login, and logout. Robolectric's WebView loads nothing, so finishWebPage makes the request
 * itself with HttpURLConnection and then calls the app's onPageFinished, letting flows that wait
 * on a hidden web page go on. signedInEarlier seeds settings as an earlier login would, after
 * logging in against the stub server directly. status checks a token by asking the premium-status
 * URL for its HTTP code. LiveRadioJobsTest uses finishWebPage and OnDemandMoreJobTest uses
 * signedInEarlier.
 */
package com.bratebex.listen.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.soldanex.signal1.AppStarter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Jobs 18-21: log in, register, reset the password (from the Settings page's login button) and log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private StubServer server;
    /**
     * Set by the tests once the app exists, through enterEmail or directly, before they read login
     * state from it.
     */
    private ListenMainApplication app;

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Robolectric has no web engine: fetches the page a web view was given, with its headers, then reports it finished. */
    public static int finishWebPage(WebView web) throws Exception {
        // Fails the test if the app has not given the web view a URL within 10000.
        assertTrue(AppStarter.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10_000));
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Copies any extra headers the app passed with the URL onto the request, so the server
        // sees what the app sent.
        if (shadowOf(web).getLastAdditionalHttpHeaders() != null) shadowOf(web).getLastAdditionalHttpHeaders().forEach(c::setRequestProperty);
        // getResponseCode sends the request; the code is returned so that callers can assert 200.
        int code = c.getResponseCode();
        // Calls the app's own WebViewClient, as a real engine would after loading. This call is
        // what moves the login or registration flow on.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return code;
    }

    /** Starts the app as a new user, OKs the consent banner and taps the Settings tab. */
    static MainActivity openSettings() throws Exception {
        // Launched with no intent and fresh settings, so the consent banner shows and must be
        // dismissed before the tabs answer.
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        main.findViewById(R.id.btnGdprConsentDismiss).performClick();
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        // The Settings page appears after the tab tap, so the test waits for btnAccount to exist.
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.btnAccount) != null, 5_000));
        return main;
    }

    /**
     * Opens Settings, taps the account button, types the email and submits it. It returns
     * whichever screen the app opens next: the password screen for a known email, or account setup
     * for a new one.
     */
    private Activity enterEmail(String email) throws Exception {
        MainActivity main = openSettings();
        app = ListenMainApplication.getInstance();
        main.findViewById(R.id.btnAccount).performClick();
        Activity login = AppStarter.follow(main, 5_000);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        login.findViewById(R.id.lytButton).performClick();
        return AppStarter.follow(login, 10_000);
    }

    @Test
    public void rightPasswordLogsInAndKeepsTheToken() throws Exception {
        Activity password = enterEmail("sam@example.test");
        assertTrue(password instanceof LoginPasswordActivity);

        // A wrong password shows the server's message and leaves the user logged out.
        ((EditText) password.findViewById(R.id.edtPassword)).setText("wrong-one");
        password.findViewById(R.id.lytButton).performClick();
        TextView info = password.findViewById(R.id.txtLoginPasswordInfo);
        // The server's error text appears in the info view once the request returns; the test
        // polls for it up to 10000.
        assertTrue(AppStarter.idleUntil(() -> info.getText().toString().equals("Incorrect password"), 10_000));
        assertFalse(app.isUserLoggedIn());
        // A failed attempt stores no token.
        assertNull(app.getAuthorizationToken());

        ((EditText) password.findViewById(R.id.edtPassword)).setText("listen123");
        password.findViewById(R.id.lytButton).performClick();
        // The hidden page must answer 200 before the app goes on to MainActivity.
        assertEquals(200, finishWebPage(password.findViewById(R.id.webHidden)));
        assertTrue(AppStarter.follow(password, 10_000) instanceof MainActivity);
        assertTrue(password.isFinishing());
        assertTrue(app.isUserLoggedIn());
        // The user id from the login is kept in settings under userIdv9.
        assertEquals("1001", app.settings.getString("userIdv9"));
        // The kept token is accepted by the premium-status endpoint.
        assertEquals(200, status(APIManager.getPremiumStatusUrl(), app.getAuthorizationToken()));
    }

    @Test
    public void emailIsCheckedBeforeTheServerIsAsked() throws Exception {
        MainActivity main = openSettings();
        main.findViewById(R.id.btnAccount).performClick();
        Activity login = AppStarter.follow(main, 5_000);
        app = ListenMainApplication.getInstance();
        // An empty email is refused with a toast before any request is sent.
        login.findViewById(R.id.lytButton).performClick();
        assertEquals(app.getLanguageString("login_enter_email_empty_warning"), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.edtEmail)).setText("sam@example");
        login.findViewById(R.id.lytButton).performClick();
        // An address with no dot after the @ gets the validity warning instead.
        assertEquals(app.getLanguageString("login_enter_email_valid_warning"), ShadowToast.getTextOfLatestToast());
        // idleUntil returns false, so no screen opened within 1000 and the server was never asked.
        assertFalse(AppStarter.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 1_000));
    }

    @Test
    public void newEmailRegistersAnAccountAndLogsIn() throws Exception {
        Activity setup = enterEmail("alex@example.test");
        assertTrue(setup instanceof AccountSetupActivity);
        // "WHY?" beside the age: the first tap shows its reason, the second hides it.
        View whyAge = ((android.view.ViewGroup) setup.findViewById(R.id.txtAge).getParent()).getChildAt(1);
        TextView why = setup.findViewById(R.id.txtAccountSetupAgeWhyInfo);
        whyAge.performClick();
        assertEquals(View.VISIBLE, why.getVisibility());
        assertEquals(app.getLanguageString("account_setup_age_why_ask_info"), why.getText().toString());
        whyAge.performClick();
        assertEquals(View.GONE, why.getVisibility());
        ((EditText) setup.findViewById(R.id.edtName)).setText("Alex New");
        ((EditText) setup.findViewById(R.id.edtAge)).setText("29");
        ((android.widget.Spinner) setup.findViewById(R.id.spiGender)).setSelection(2);
        ((EditText) setup.findViewById(R.id.edtPassword)).setText("Radio2go!");
        // The terms checkbox must be ticked for the submit to go through.
        setup.findViewById(R.id.chkAgree).performClick();
        setup.findViewById(R.id.lytButton).performClick();

        // Registration, like login, ends with a hidden page whose load the app waits on.
        assertEquals(200, finishWebPage(setup.findViewById(R.id.webHidden)));
        assertTrue(AppStarter.follow(setup, 10_000) instanceof MainActivity);
        assertTrue(app.isUserLoggedIn());
        assertEquals(200, status(APIManager.getPremiumStatusUrl(), app.getAuthorizationToken()));
    }

    @Test
    public void forgottenPasswordIsResetOnTheServer() throws Exception {
        Activity password = enterEmail("sam@example.test");
        password.findViewById(R.id.btnForgotPassword).performClick();
        Activity reset = AppStarter.follow(password, 5_000);
        assertTrue(reset instanceof ResetPasswordActivity);
        // The reset screen is filled in with the email typed at login.
        assertEquals("sam@example.test", ((EditText) reset.findViewById(R.id.edtEmail)).getText().toString());
        reset.findViewById(R.id.lytButton).performClick();
        Activity success = AppStarter.follow(reset, 10_000);
        assertTrue(success instanceof SuccessActivity);
        assertEquals(app.getLanguageString("success_reset_password_info"), ((TextView) success.findViewById(R.id.txtSuccess)).getText().toString());
    }

    @Test
    public void returningUserMaySkipTheLogin() throws Exception {
        app = ListenMainApplication.getInstance();
        // firstRun and gdprConsent make the app treat this as a returning user, for whom Skip is
        // offered.
        app.settings.set("firstRun", true);
        app.settings.set("gdprConsent", true);
        LoginActivity login = AppStarter.launch(null, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSkip).getVisibility());
        login.findViewById(R.id.btnSkip).performClick();
        assertTrue(AppStarter.follow(login, 5_000) instanceof MainActivity);
        assertTrue(login.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheToken() throws Exception {
        // Logs in and seeds settings before launch, so the app starts already logged in.
        String token = signedInEarlier();
        app = ListenMainApplication.getInstance();
        MainActivity main = AppStarter.launch(null, MainActivity.class);
        ((View) main.findViewById(R.id.txtMenuSettings).getParent()).performClick();
        assertTrue(AppStarter.idleUntil(() -> main.findViewById(R.id.btnAccount) != null, 5_000));
        Button account = main.findViewById(R.id.btnAccount);
        assertTrue(app.isUserLoggedIn());
        // A logged-in user sees the logout label on the account button.
        assertEquals(app.getLanguageString("settings_logout_button"), account.getText().toString());

        account.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout clears both the logged-in state and the stored token.
        assertTrue(AppStarter.idleUntil(() -> !app.isUserLoggedIn() && app.getAuthorizationToken() == null, 10_000));
        // The old token now gets 401 from the server, so the session ended on the server and not
        // only in the app.
        assertEquals(401, status(APIManager.getPremiumStatusUrl(), token));
        // The button's label switches back to the login label.
        assertTrue(AppStarter.idleUntil(() -> account.getText().toString().equals(app.getLanguageString("settings_login_button")), 5_000));
    }

    /** A user who logged in on an earlier run: the token and user id the app keeps, and the consent given. */
    public static String signedInEarlier() throws Exception {
        // setDoOutput makes the connection send a request body, so the form fields below go out as
        // a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppStarter.PORT + "/api/login/").openConnection();
        c.setDoOutput(true);
        // The @ in the email is percent-encoded as %40 for the form body.
        c.getOutputStream().write("udid=device-1&appid=si1_and&email=sam%40example.test&password=listen123".getBytes());
        // Reading a header makes the connection send the body and take the response; the token
        // comes back in X-Authorization.
        String token = c.getHeaderField("X-Authorization");
        ListenMainApplication app = ListenMainApplication.getInstance();
        app.settings.set("firstRun", true);
        app.settings.set("gdprConsent", true);
        app.settings.set("deviceId", "device-1");
        app.settings.set("userIdv9", "1001");
        app.settings.set("authorizationToken", token);
        // Long.parseLong throws if X-Authorization-Expiry is missing or not a number.
        app.settings.set("authorizationExpiry", Long.parseLong(c.getHeaderField("X-Authorization-Expiry")));
        return token;
    }

    /**
     * Returns the HTTP code for url. A null token sends no Authorization header, which gives the
     * logged-out answer.
     */
    static int status(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) c.setRequestProperty("Authorization", token);
        return c.getResponseCode();
    }
}
