/*
 * Robolectric tests of the Serendipity SDK's public calls against a stub server on a free local
 * port. setUp writes that server's /sdk/ URL into the application's manifest metadata and then
 * creates the SdkStorage through which the tests watch registration, initialisation and framework
 * data. SdkDatabase is queried directly with SQL row counts. Callbacks arrive through Outcome, a
 * listener backed by a latch, and state changes are polled by await for up to 10 s. start() runs
 * Serendipity.with and waits until push is allowed, which the tests treat as the SDK being ready.
 */
package com.norrilor.serendipity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.SdkDatabase;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** Serendipity's public calls against the stubs server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerendipityTest {

    /**
     * Client credentials the stub server accepts; the third argument is left null.
     */
    private static final ClientConfiguration CLIENT = new ClientConfiguration("signal1-android", "s3cr3t-signal1", null);

    private final StubServer server = new StubServer();
    private String baseUrl;
    private Application app;
    private SdkStorage storage;

    @Before
    public void setUp() throws Exception {
        // start(0) lets the server choose a free port and returns it.
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/sdk/";
        app = RuntimeEnvironment.getApplication();
        // metaData is null when the manifest declares none, so a Bundle is created before the base
        // URL is written into it.
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        // Written before any SDK object is created, so every call in the test reaches this test's
        // stub server.
        app.getApplicationInfo().metaData.putString(SdkStorage.BASE_URL_META_DATA, baseUrl);
        storage = new SdkStorage(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withRegistersOnFirstRunAndResumesTheSameFrameworkAfter() throws Exception {
        Serendipity.with(app, CLIENT);
        await(storage::isPushAllowed); // registered, then the session fetched the config
        FrameworkData first = storage.getFrameworkData();
        assertNotNull(first.getFrameworkId());

        // the server's clock passes the token's expiry: the next start's session call is refused
        server.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(2)));
        // This start's session call is refused, and the wait holds until storage turns
        // uninitialised.
        Serendipity.with(app, CLIENT);
        await(() -> !storage.isInitialised());

        // The third start authenticates afresh: the framework id stays the same and only the token
        // changes.
        Serendipity.with(app, CLIENT);
        await(storage::isInitialised);
        assertEquals(first.getFrameworkId(), storage.getFrameworkData().getFrameworkId());
        assertNotEquals(first.getAuthenticationToken(), storage.getFrameworkData().getAuthenticationToken());
    }

    @Test
    public void notifyConsumptionIsRefusedWithoutConsentAndKeptWithIt() throws Exception {
        start();
        Serendipity sdk = new Serendipity(app);
        Consumption consumption = new Consumption("episode-42", Consumption.Action.PLAY, Consumption.Delivery.STREAMED,
                new Date(), 0, 1800, new JSONObject());

        Outcome refused = new Outcome();
        // Without consent, the listener receives USER_DID_NOT_CONSENT and no consumption row is
        // written.
        sdk.notifyConsumption(consumption, refused);
        assertEquals(SerendipityError.USER_DID_NOT_CONSENT, refused.await().error);
        assertEquals(0, count("SELECT * FROM consumptions"));

        sdk.consentsGranted(true);
        Outcome accepted = new Outcome();
        sdk.notifyConsumption(consumption, accepted);
        assertNull(accepted.await().error);
        // kept on the device until a data sync has uploaded it
        await(() -> count("SELECT * FROM consumptions WHERE content_id = 'episode-42'") == 1
                || exportSnapshot().contains("episode-42"));
    }

    @Test
    public void onMessageReceivedPostsAValidActionAndRejectsAnInvalidOneWithItsCode() throws Exception {
        start();
        Serendipity sdk = new Serendipity(app);
        sdk.consentsGranted(true);

        // Both pushes are recognised as the SDK's own and return true, whatever happens to each
        // action afterwards.
        assertTrue(sdk.onMessageReceived(push("a1", "1.0"), "fcm-token"));
        assertTrue(sdk.onMessageReceived(push("a2", "2.0"), "fcm-token"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a single shown notification and for a2's action row to carry status 612, the
        // code it is rejected with.
        await(() -> shadowOf(manager).size() == 1 && count("SELECT * FROM actions WHERE action_id = 'a2' AND status = 612") == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        // A data map without the pinpoint.jsonBody key is not recognised, so onMessageReceived
        // returns false.
        assertFalse(sdk.onMessageReceived(Collections.singletonMap("title", "not ours"), "fcm-token"));
    }

    @Test
    public void aJourneyActionForTheJourneyInProgressIsPostedWithItsImage() throws Exception {
        start();
        Serendipity sdk = new Serendipity(app);
        sdk.consentsGranted(true);
        // The active journey's set_id, home, matches the journey_action in the push below, so that
        // action belongs to the journey in progress.
        storage.preferences.new Editor().putString("ACTIVE_JOURNEY", "{\"set_id\":\"home\"}").apply();

        JSONObject journey = new JSONObject().put("journey_action", new JSONObject().put("set_id", "home"))
                .put("payload", new JSONObject().put("title", "On your way").put("message", "A new episode")
                        .put("image", baseUrl.replace("/sdk/", "/img/track.png")));
        assertTrue(sdk.onMessageReceived(push("j1", "1.0", journey), "fcm-token"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).size() == 1);
        assertNotNull(shadowOf(manager).getAllNotifications().get(0).getLargeIcon());
    }

    @Test
    public void exportAndDeleteReportToTheirListeners() throws Exception {
        Serendipity sdk = new Serendipity(app);
        Outcome notInitialised = new Outcome();
        // Before start() nothing is initialised, so deletion fails with NOT_INITIALISED.
        sdk.deleteUserData(notInitialised);
        assertEquals(UserDataError.NOT_INITIALISED, notInitialised.await().error);

        start();
        String frameworkId = storage.getFrameworkData().getFrameworkId();
        assertTrue(exportSnapshot().contains(frameworkId));

        Outcome deleted = new Outcome();
        sdk.deleteUserData(deleted);
        // Deletion reports the framework id and clears the framework data and the initialised flag
        // on the device.
        assertEquals(frameworkId, deleted.await().result);
        assertFalse(storage.isInitialised());
        assertNull(storage.getFrameworkData());
    }

    private void start() throws Exception {
        Serendipity.with(app, CLIENT);
        await(storage::isPushAllowed);
    }

    /** What the server holds for this framework, through exportUserData. */
    private String exportSnapshot() {
        // Gets an export id from exportUserData, downloads v1/export/<id> from the stub server and
        // returns the body. Any failure becomes an AssertionError, so the method can be called
        // inside BooleanSupplier lambdas, which cannot throw checked exceptions.
        try {
            Outcome export = new Outcome();
            new Serendipity(app).exportUserData(export);
            assertNotNull(export.await().result);
            try (InputStream in = new URL(baseUrl + "v1/export/" + export.result).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Map<String, String> push(String actionId, String cvcqlVersion) throws Exception {
        // A calendar action set to the current time in UTC, with a payload titled Tonight.
        return push(actionId, cvcqlVersion, new JSONObject()
                .put("calendar_action", new JSONObject().put("absolute", utc().format(new Date())))
                .put("payload", new JSONObject().put("title", "Tonight").put("message", "A new episode")));
    }

    private static SimpleDateFormat utc() {
        // Fixing the zone to UTC makes the text independent of the machine's zone; the pattern
        // carries no zone suffix.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc;
    }

    private static Map<String, String> push(String actionId, String cvcqlVersion, JSONObject notification)
            throws Exception {
        // The action expires 3 600 000 ms, one hour, after now, with an empty profile_name and
        // action_version 1.
        JSONObject action = new JSONObject()
                .put("action_id", actionId)
                .put("profile_name", "")
                .put("expires", utc().format(new Date(System.currentTimeMillis() + 3600000L)))
                .put("cvcql_version", cvcqlVersion)
                .put("action_version", 1)
                .put("notification", notification);
        // The action JSON is serialised twice: first as the serendipity string, then inside the
        // object that becomes the single pinpoint.jsonBody value of the data map.
        String serendipity = new JSONObject().put("profile_action", action).toString();
        return Collections.singletonMap("pinpoint.jsonBody", new JSONObject().put("serendipity", serendipity).toString());
    }

    private int count(String sql) {
        try (Cursor cursor = SdkDatabase.get(app).rawQuery(sql, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 s pass while the condition is still
     * false. A condition that is already true returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * One listener serves both the SDK and the user-data calls. The first callback records an
     * error or a result and opens the latch, whose count of 1 suits a single answer. The fields
     * are volatile, so a value a callback writes on another thread is visible to the waiting test
     * thread.
     */
    private static final class Outcome implements SerendipityListener, UserDataListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object error;
        volatile String result;

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onSuccess(String result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(SerendipityError serendipityError, String errorMessage) {
            error = serendipityError;
            done.countDown();
        }

        @Override
        public void onError(UserDataError userDataError, String errorMessage) {
            error = userDataError;
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Fails with "no answer" when no callback arrives within 10 s. Returning this lets
            // callers read .error or .result straight after the wait.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
