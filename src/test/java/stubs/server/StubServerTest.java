/*
 * Calls the stub server over real HttpURLConnection requests on loopback, with its clock fixed.
 * The tests cover login and tokens, paged episode lists, per-user subscriptions and nearby station
 * order. The call helper sends a method, an optional Authorization header and an optional body,
 * and returns status, headers and body as a Resp. The login helper builds the form body for a
 * login post.
 */
package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stub server's rules that the app's jobs rest on, through HTTP on loopback. */
public class StubServerTest {

    private StubServer server;
    private String base;

    @Before
    public void start() throws IOException {
        server = new StubServer();
        ZoneId zone = ZoneId.systemDefault();
        // A fixed clock makes anything the server derives from the current time the same in every
        // run.
        server.setClock(Clock.fixed(LocalDateTime.of(2025, 5, 1, 12, 0).atZone(zone).toInstant(), zone));
        // start(0) takes any free port and returns the one it bound.
        base = "http://127.0.0.1:" + server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static final class Resp {
        int status;
        String body;
        Map<String, List<String>> headers;

        /**
         * Names are matched without regard to case, and only the first value is returned; a
         * missing header gives null.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) return e.getValue().get(0);
            }
            return null;
        }
    }

    private Resp call(String method, String path, String token, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // The token is sent exactly as received, with no scheme prefix.
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Resp r = new Resp();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // come from getErrorStream; that can be null, hence the empty-string fallback.
        try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
    }

    private Resp login(String email, String password) throws IOException {
        // Only the @ is percent-encoded, so the addresses and passwords passed in must need no
        // other escaping.
        return call("POST", "/api/login/", null, "udid=dev1&appid=si1_and&email=" + email.replace("@", "%40")
                + "&password=" + password + "&device=Robolectric&appid=si1_and&carrier=");
    }

    @Test
    public void loginWithWrongPasswordGivesErrorAndNoToken() throws IOException {
        Resp wrong = login("sam@example.test", "nope");
        assertTrue(wrong.body, wrong.body.contains("<error message=\"Incorrect password\"/>"));
        // A failed login puts an error element in the body and sends no X-Authorization header.
        assertNull(wrong.header("X-Authorization"));

        Resp unknown = login("nobody@example.test", "listen123");
        assertTrue(unknown.body.contains("<error message="));

        Resp right = login("sam@example.test", "listen123");
        assertTrue(right.body.contains("<userID>1001</userID>"));
        String token = right.header("X-Authorization");
        // The token from the successful login authorises the premium status call, while a token
        // the server never issued gets 401.
        assertEquals("{\"state\":\"inactive\",\"payment_source\":null,\"expires_at\":null,\"is_trial\":false}",
                call("GET", "/api/premiumStatusForUser", token, null).body);
        assertEquals(401, call("GET", "/api/premiumStatusForUser", "tok_forged", null).status);
    }

    @Test
    public void audiblesPagesCarryNextUntilTheLastPage() throws IOException {
        String url = "/api/audibles?RegionCode=GB&type=podcast_episode&podcast_episode.PodcastChannelId=42&ForceAppCode=si1&premium=1&_p=";
        Resp first = call("GET", url + 1, null, null);
        // 25 items at 10 a page make three pages: the first carries 10 and points to page 2.
        assertEquals("10", first.header("Pagination-Count"));
        assertEquals("25", first.header("Pagination-Total"));
        assertEquals("2", first.header("Pagination-Next"));
        // The first page opens with id 42025 and the last holds 42001, so episodes are listed from
        // the highest id down.
        assertTrue(first.body.startsWith("[{\"id\":\"42025\""));

        Resp last = call("GET", url + 3, null, null);
        // The third page holds the remaining 5 and has no Pagination-Next header, which is how a
        // client knows to stop.
        assertEquals("5", last.header("Pagination-Count"));
        assertNull(last.header("Pagination-Next"));
        assertTrue(last.body.contains("\"id\":\"42001\""));

        // An unknown channel gives 404, not an empty page.
        assertEquals(404, call("GET", "/api/audibles?type=podcast_episode&podcast_episode.PodcastChannelId=999&_p=1", null, null).status);
    }

    @Test
    public void subscriptionIsAddedAndDeletedForItsUserOnly() throws IOException {
        String sam = login("sam@example.test", "listen123").header("X-Authorization");
        // Registering returns a token the same way login does, which gives the test a second user.
        String ann = call("POST", "/api/register/", null, "fullname=Ann&email=ann%40example.test&gender=Woman&age=30&password=pw1234&appid=si1_and")
                .header("X-Authorization");
        String list = "/subscriptions?region_code=GB&source=si1&type=subscribe";
        String add = "{\"region_code\":\"GB\",\"source\":\"si1\",\"type\":\"subscribe\","
                + "\"entity_metadata\":[{\"entity_id\":42,\"entity_type\":\"podcast\",\"entity_region_code\":\"GB\"}]}";

        // Without a token, the POST is refused with 401.
        assertEquals(401, call("POST", "/subscriptions", null, add).status);
        Resp added = call("POST", "/subscriptions", sam, add);
        assertEquals(201, added.status);
        // The new subscription gets id 3001 and appears only in sam's list.
        assertTrue(call("GET", list, sam, null).body.contains("\"id\":3001,"));
        assertEquals("{\"data\":[]}", call("GET", list, ann, null).body);
        // The id is looked up within the caller's own list, so ann deleting sam's subscription
        // gives 404.
        assertEquals(404, call("DELETE", list + "&id=3001", ann, null).status);

        assertEquals(200, call("DELETE", list + "&id=3001", sam, null).status);
        assertEquals("{\"data\":[]}", call("GET", list, sam, null).body);
        // A second delete of the same id gives 404.
        assertEquals(404, call("DELETE", list + "&id=3001", sam, null).status);
    }

    @Test
    public void nearbyStationsAreOrderedByDistance() throws IOException {
        // With these coordinates the list runs nearest first, starting with si2_north.
        assertEquals("[\"si2_north\",\"si2_west\",\"si2_south\"]",
                call("GET", "/api/nearbyStations/si2?coordinates[lat]=53.48&coordinates[lon]=-2.24", null, null).body);
        // Without coordinates the order comes from the user IP, and here si2_south is first.
        assertEquals("[\"si2_south\",\"si2_west\",\"si2_north\"]",
                call("GET", "/api/nearbyStations/si2_west?userIp=10.0.2.15", null, null).body);
        // An unknown station code gives 404.
        assertEquals(404, call("GET", "/api/nearbyStations/nope?coordinates[lat]=1&coordinates[lon]=1", null, null).status);
    }
}
