/*
 * Launches the app through AppStarter in three settings: with the full stub server, with a server
 * that fails every request with 500, and with the network marked absent. Each test follows the
 * started activities until the expected one is running, which is MainActivity, NoDataActivity or
 * NoInternetActivity. It then checks the feeds, settings or request counts.
 */
package com.soldanex.signal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.NoDataActivity;
import com.bratebex.listen.controller.activity.NoInternetActivity;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Job 1, the start: from the launcher through config, init, blocks and shows to the main screen, and its error screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesTheHomePageWithServerContent() throws Exception {
        StubServer server = AppStarter.startServer();
        try {
            // Follows activities from the launcher until MainActivity runs, so the init and shows
            // feeds have already loaded by this point.
            MainActivity main = AppStarter.launch(null, MainActivity.class);
            ListenMainApplication app = ListenMainApplication.getInstance();
            assertTrue(app.initFeed.dataParsed);
            assertFalse(app.showsFeed.getShows().isEmpty());

            // The consent bar is dismissed before waiting for HomeFragment; the test then expects
            // gdprConsent to be stored as true.
            main.findViewById(R.id.btnGdprConsentDismiss).performClick();
            assertTrue(AppStarter.idleUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(f -> f instanceof HomeFragment), 10_000));
            assertTrue(app.settings.getBoolean("gdprConsent"));
            assertNotNull(app.currentStation);
        } finally {
            server.stop();
        }
    }

    @Test
    public void initIsRetriedThenTheNoDataScreenOpensWhenTheServerAnswersWithAnError() throws Exception {
        AtomicInteger initCalls = new AtomicInteger();
        // Binds the fixed port that the bundled config names, so the app's requests reach this
        // failing server.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", AppStarter.PORT), 0);
        failing.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/api/init/")) initCalls.incrementAndGet();
            // A length of -1 sends no body; every path fails the same way, but only init paths are
            // counted.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertNotNull(AppStarter.launch(null, NoDataActivity.class));
            // three tries (initRetryCount), each loaded twice by the init feed (one load error allowed)
            assertEquals(6, initCalls.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void withoutANetworkTheNoInternetScreenOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection and goes to NoInternetActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNotNull(AppStarter.launch(null, NoInternetActivity.class));
    }
}
