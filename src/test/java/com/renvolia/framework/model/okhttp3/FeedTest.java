/*
 * Exercises the app's Feed subclasses against a loopback HTTP server with a JSON answer, a
 * malformed one, a 500 that counts its hits, a station list and a POST-only search. The load
 * helper registers an observer, sets an update interval of -1 and the URL, and starts the feed. It
 * then pumps the main looper until one result is delivered. The tests read the parsed item, the
 * exception or the feed's own fields.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratebex.listen.model.NearStationFeed;
import com.bratebex.listen.model.NowPlayingFeed;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PostcodeSearchFeed;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A feed's GET and POST on loopback through the app's own feeds, with their parse and error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedTest {

    private HttpServer server;
    private String base;
    /**
     * Counts requests to /error, so the retry test can see how many loads were made.
     */
    private final AtomicInteger errorHits = new AtomicInteger();
    /**
     * Filled by the observer in each load call with whatever it is handed, either parsed data or
     * an exception.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nowplaying", ex -> answer(ex, 200, "{\"TrackTitle\":\"Song\",\"ArtistName\":\"Band\"}"));
        server.createContext("/broken", ex -> answer(ex, 200, "{not json"));
        server.createContext("/error", ex -> { errorHits.incrementAndGet(); answer(ex, 500, "{}"); });
        server.createContext("/near", ex -> answer(ex, 200, "[\"si3\"]"));
        server.createContext("/search", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The search answers 200 only to a POST whose body is exactly the encoded form pair;
            // any other request gets 400 and an empty list.
            boolean ok = ex.getRequestMethod().equals("POST") && body.equals("postcode=AB12CD");
            answer(ex, ok ? 200 : 400, ok ? "[\"si1\",\"si2\"]" : "[]");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object load(Feed feed, String path) throws InterruptedException {
        results.clear();
        feed.addObserver((o, data) -> {
            // Observers must be notified on the main looper, so this assertion fails inside the
            // callback if the feed notifies from its own thread.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            results.add(data);
        });
        // The check for a single result below relies on -1 leaving just the one load.
        feed.setUpdateInterval(-1);
        feed.setUrl(base + path);
        feed.startFeed();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A feed that notified on each failed try, or loaded again, would give more than one
        // result here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void getIsParsedAndAnInvalidAnswerReachesObserversAsTheParseError() throws Exception {
        Object item = load(new NowPlayingFeed(), "/nowplaying");
        assertEquals("Song", ((NowPlayingItem) item).eventSongTitle);
        assertEquals("Band", ((NowPlayingItem) item).eventSongArtist);

        // The malformed body reaches the observer as Gson's JsonSyntaxException itself, in place
        // of a parsed item.
        assertTrue(load(new NowPlayingFeed(), "/broken") instanceof JsonSyntaxException);
    }

    @Test
    public void postSendsTheFormData() throws Exception {
        PostcodeSearchFeed feed = new PostcodeSearchFeed();
        feed.setPostData(new FormBody.Builder().add("postcode", "AB12CD").build());
        // The notified data is a list, and String.valueOf prints it as [si1, si2].
        assertEquals("[si1, si2]", String.valueOf(load(feed, "/search")));
        String first = feed.stationCodes.get(0);
        assertEquals("si1", first);
    }

    @Test
    public void nearStationCodesAreReadAsText() throws Exception {
        NearStationFeed near = new NearStationFeed();
        load(near, "/near");
        String nearest = near.stationCodes.get(0);
        assertEquals("si3", nearest);
    }

    @Test
    public void failedLoadsAreRetriedUpToTheMaximumThenTheErrorIsNotified() throws Exception {
        NowPlayingFeed feed = new NowPlayingFeed();
        feed.setMaxLoadErrors(2);
        Object data = load(feed, "/error");
        assertTrue(data instanceof IOException);
        // With two errors allowed there are three requests, the first load and two retries, before
        // the IOException is notified.
        assertEquals(3, errorHits.get());
    }
}
