/*
 * Runs MainApplication's config loading against a loopback HTTP server that serves a valid config,
 * one with a very high minimum version, and a 404. Each test points the app at one URL, with the
 * bundled raw config as the fallback, and starts init. It then pumps the main looper until the
 * single status callback arrives and reads values from app.config.
 */
package com.renvolia.framework.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldanex.signal1.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Loading the station config: the remote copy, the bundled fallback, and what the config says of the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class MainApplicationConfigTest {

    private HttpServer server;
    private String base;
    private MainApplication app;
    /**
     * Collects every status the init callback reports; it is cleared before each init, so a second
     * init in the same test is checked on its own.
     */
    private final List<MainApplication.InitStatus> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.xml", ex -> answer(ex, 200,
                "<config><misc><aacDecoderMetadataDelay>1234</aacDecoderMetadataDelay></misc></config>"));
        server.createContext("/old.xml", ex -> answer(ex, 200, "<config><app><minVersionCode>999999</minVersionCode></app></config>"));
        server.createContext("/missing.xml", ex -> answer(ex, 404, "no"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The header carries the byte count rather than the character count, so the client reads
        // exactly the body.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private MainApplication.InitStatus init(String url) throws InterruptedException {
        statuses.clear();
        app.setConfigLocation(url, R.raw.bauer_si1_android_config_9_0);
        app.initFramework((status, data) -> statuses.add(status));
        // Polls for at most 500 rounds of 10 ms, about five seconds, and idles the main looper
        // each round so callbacks posted from the loading thread can run.
        for (int i = 0; i < 500 && statuses.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one status must arrive; a second callback fails the test here.
        assertEquals(1, statuses.size());
        return statuses.get(0);
    }

    @Test
    public void remoteConfigIsUsedWhenItLoads() throws Exception {
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(base + "/config.xml"));
        assertTrue(app.frameworkInitialised);
        assertEquals("1234", app.config.getValue("misc", "aacDecoderMetadataDelay"));
        // The remote config has no text section, so appName is null: the bundled file's values are
        // not added when the remote one loads.
        assertEquals(null, app.config.getValue("text", "appName"));
    }

    @Test
    public void bundledConfigIsUsedWhenTheRemoteOneCantBeHad() throws Exception {
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init(base + "/missing.xml"));
        assertEquals("Signal 1", app.config.getValue("text", "appName"));
        // Nothing listens on port 1 on loopback, so the connection is refused; like the 404, this
        // falls back to the bundled file.
        assertEquals(MainApplication.InitStatus.STATUS_INITIALISED, init("http://127.0.0.1:1/config.xml"));
        assertEquals("Signal 1", app.config.getValue("text", "appName"));
    }

    @Test
    public void configAskingForANewerVersionForcesAnUpdate() throws Exception {
        // The test expects minVersionCode 999999 to be above the app's own version, so init
        // reports STATUS_FORCE_UPDATE instead of STATUS_INITIALISED.
        assertEquals(MainApplication.InitStatus.STATUS_FORCE_UPDATE, init(base + "/old.xml"));
    }
}
