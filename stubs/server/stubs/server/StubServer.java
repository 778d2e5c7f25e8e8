// Stands in for the app's whole backend (main API, subscriptions service, stream and image hosts, web pages and the
// embedded SDK's server, and the purchases service RevenueCat's proxy setting can point at) on this machine: a JDK
// HttpServer bound to 127.0.0.1 that computes every answer from the data set in stubs/server/data.
// Start: java -cp <classes> stubs.server.StubServer [port] [dataDir]; stop: Ctrl-C, or type "stop".
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Data data;
    final Content content;
    final Accounts accounts;
    final Sdk sdk;
    volatile Clock clock = Clock.systemDefaultZone();
    private HttpServer http;

    public StubServer() {
        this(Paths.get(System.getProperty("stubs.data", "stubs/server/data")));
    }

    public StubServer(Path dataDir) {
        data = new Data(dataDir);
        content = new Content(this);
        accounts = new Accounts(this);
        sdk = new Sdk(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", 8765);
        StubServer server = args.length > 1 ? new StubServer(Paths.get(args[1])) : new StubServer();
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub server on http://127.0.0.1:" + server.port() + "/ (api: /api/, subscriptions: /subscriptions, sdk: /sdk/). Ctrl-C or \"stop\" ends it.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("stop")) {
                System.exit(0);
            }
        }
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return port();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- Test-only controls (no HTTP endpoint or setting reaches these) ----

    /** Marks a user paid or unpaid; premiumStatusForUser answers unpaid unless a test called this. */
    public void setPremium(String email, boolean paid) {
        accounts.setPremium(email, paid);
    }

    /** Fixes the server's clock (schedules, now playing, episode dates, token expiry). */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Sets the app's init appType ("station" or "aggregator") for the rest of the server's run. */
    public void setAppType(String app, String appType) {
        Data.find(data.apps, "app", app).put("appType", appType);
    }

    /** Sets (or adds) a global config value, e.g. a feature switch, for the rest of the server's run. */
    public void setConfig(String scope, String key, String value) {
        Data.Row row = null;
        for (Data.Row c : Data.all(data.config, "scope", scope)) {
            if (c.s("key").equals(key)) row = c;
        }
        if (row == null) {
            data.config.add(row = new Data.Row());
            row.put("scope", scope);
            row.put("key", key);
        }
        row.put("value", value);
    }

    /** Makes SDK registration answer 418 (the SDK's back-off path) while true. */
    public void refuseSdkRegistrations(boolean refuse) {
        sdk.refuseRegistrations = refuse;
    }

    LocalDateTime now() {
        return LocalDateTime.now(clock);
    }

    long millis(LocalDateTime t) {
        return t.atZone(clock.getZone()).toInstant().toEpochMilli();
    }

    // ---- HTTP plumbing ----

    /** One request: method, decoded path segments, query parameters, headers and body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, List<String>> query;
        final byte[] body;
        final String base;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(decode(s, false));
            }
            query = params(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String name) {
            List<String> v = query.get(name);
            return v == null ? Collections.emptyList() : v;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as an HTML form (application/x-www-form-urlencoded). */
        Map<String, List<String>> form() {
            return params(text());
        }

        /** Path segment i, or null. */
        String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        /** The path from segment i on, joined by "/". */
        String rest(int i) {
            return i < seg.size() ? String.join("/", seg.subList(i, seg.size())) : "";
        }
    }

    static Map<String, List<String>> params(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return map;
    }

    /** Percent-decoding; '+' means a space only in queries and forms. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(int status, Object value) {
            return new Answer(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(Object value) {
            return json(200, value);
        }

        static Answer error(int status, String message) {
            return json(status, Json.obj("error", message));
        }

        static Answer xml(String xml) {
            return new Answer(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Answer html(int status, String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                    + esc(title) + "</h1>" + body + "</body></html>";
            return new Answer(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer a;
        try {
            Req r = new Req(ex);
            a = route(r);
        } catch (IllegalArgumentException | java.time.DateTimeException e) {
            a = Answer.error(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            a = Answer.error(500, String.valueOf(e));
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", a.type);
            a.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(a.status, head ? -1 : a.body.length == 0 ? -1 : a.body.length);
            if (!head) out.write(a.body);
        }
    }

    private Answer route(Req r) throws IOException {
        String top = r.seg(0);
        if (top == null) return Answer.error(404, "Nothing here; see /api/, /subscriptions, /sdk/");
        switch (top) {
            case "api": return api(r);
            case "subscriptions": return accounts.subscriptions(r);
            case "sdk": return sdk.handle(r);
            case "img": return image(r);
            case "stream": return r.seg.size() == 3 && r.seg(2).equals("ais") ? content.ais(r) : audio(r);
            case "web": return page(r);
            case "v1": return accounts.revenueCat(r);
            default: return Answer.error(404, "Unknown path /" + r.rest(0));
        }
    }

    private Answer api(Req r) {
        String what = r.seg(1);
        if (what == null) return Answer.error(404, "Missing API path");
        switch (what) {
            case "init": return accounts.init(r);
            case "verify": return accounts.verify(r);
            case "login": return accounts.login(r);
            case "register": return accounts.register(r);
            case "reset": return accounts.reset(r);
            case "logout": return accounts.logout(r);
            case "settings": return accounts.settingsSave(r);
            case "makeToken": return accounts.makeToken(r);
            case "premiumStatusForUser": return accounts.premiumStatus(r);
            case "authorizationCode": return accounts.authorizationCode(r);
            case "stationlist": return content.stationList(r);
            case "shows": return content.shows(r);
            case "audibles": return content.audibles(r);
            case "nowplaying": return content.nowPlaying(r);
            case "eventdata": return content.eventData(r);
            case "listen": return content.listen(r);
            case "instream": return content.instream(r);
            case "playlist": return content.playlist(r);
            case "nearbyStations": return content.nearby(r);
            case "latestEvents": return content.latestEvents(r);
            case "premium": return content.premiumInfo(r);
            case "blocks": return content.blocks(r);
            case "languages": return content.languages(r);
            case "config": return content.globalConfig(r);
            default: return Answer.error(404, "Unknown API call " + what);
        }
    }

    // ---- Image and stream hosts, web pages ----

    private Answer image(Req r) throws IOException {
        String name = r.seg(1);
        Path file = name == null || !name.matches("[A-Za-z0-9_]+\\.png") ? null : data.dir.resolve("img").resolve(name);
        if (file == null || !Files.isRegularFile(file)) return Answer.error(404, "No image " + name);
        return new Answer(200, "image/png", Files.readAllBytes(file));
    }

    /**
     * Live streams /stream/{code}_{hq|lq}.mp3 (and _premium_), episodes /stream/episode/{id}_{hq|lq}.mp3 and previews
     * /stream/preview/{id}.mp3: a few seconds of silent MP3. Live streams carry ICY metadata of the track playing
     * now when the client asks for it (Icy-MetaData: 1), with the AdsWizz markers during an advert break.
     */
    private Answer audio(Req r) {
        String file = r.seg(r.seg.size() - 1);
        if (file == null || !file.endsWith(".mp3")) return Answer.error(404, "Unknown stream");
        String id = file.substring(0, file.length() - 4).replaceAll("_(premium_)?(hq|lq)$", "");
        String kind = r.seg.size() == 3 ? r.seg(1) : "live";
        if (kind.equals("live")) {
            Data.Row station = data.station(id);
            if (station == null) return Answer.error(404, "Unknown station " + id);
            // Each live request gets one fixed-length body (ten seconds of silence, sent with its
            // length) and then the response ends, unlike a real live radio stream, which keeps the
            // connection open and goes on sending audio, so a player here reaches the end of the
            // stream after a few seconds.
            byte[] mp3 = silence(10);
            if (!"1".equals(r.header("Icy-MetaData"))) return new Answer(200, "audio/mpeg", mp3).header("icy-name", station.s("name"));
            String title = content.streamTitle(station);
            return new Answer(200, "audio/mpeg", icy(mp3, "StreamTitle='" + title.replace("'", "") + "';StreamUrl='" + r.base + "/img/track.png';"
                    + content.advertBreak(station)))
                    .header("icy-name", station.s("name")).header("icy-metaint", String.valueOf(ICY_INTERVAL));
        }
        int episodeId;
        try {
            episodeId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return Answer.error(404, "Unknown episode " + id);
        }
        if ((!kind.equals("episode") && !kind.equals("preview")) || content.episode(episodeId) == null) {
            return Answer.error(404, "Unknown episode " + id);
        }
        return new Answer(200, "audio/mpeg", silence(kind.equals("preview") ? 3 : 5));
    }

    static final int ICY_INTERVAL = 8192;

    /** MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono) whose side info is all zero: each decodes to silence. */
    static byte[] silence(int seconds) {
        int frames = seconds * 44100 / 1152, length = 144 * 32000 / 44100;
        byte[] out = new byte[frames * length];
        for (int f = 0; f < frames; f++) {
            out[f * length] = (byte) 0xFF;
            out[f * length + 1] = (byte) 0xFB;
            out[f * length + 2] = (byte) 0x10;
            out[f * length + 3] = (byte) 0xC0;
        }
        return out;
    }

    /** Inserts a Shoutcast/ICY metadata block after every ICY_INTERVAL audio bytes. */
    static byte[] icy(byte[] audio, String meta) {
        byte[] text = meta.getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = Arrays.copyOf(new byte[] {(byte) blocks}, 1 + blocks * 16);
        System.arraycopy(text, 0, block, 1, text.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = 0; pos < audio.length; pos += ICY_INTERVAL) {
            int n = Math.min(ICY_INTERVAL, audio.length - pos);
            out.write(audio, pos, n);
            if (n == ICY_INTERVAL) out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /** Minimal pages for the app's web views: hidden login, privacy, terms, station playlist/schedule, show, promo. */
    private Answer page(Req r) {
        String what = r.seg(1) == null ? "" : r.seg(1);
        switch (what) {
            case "login": {
                Accounts.User u = accounts.userForToken(r.header("Authorization"));
                if (u == null) return Answer.html(401, "Not signed in", "<p>Sign in in the app first.</p>");
                return Answer.html(200, "Signed in", "<p>Signed in as " + esc(u.fullname) + " (" + esc(u.email) + ").</p>")
                        .header("Set-Cookie", "stub_session=" + r.header("Authorization") + "; Path=/; HttpOnly");
            }
            case "privacy":
            case "terms": {
                Data.Row app = Data.find(data.apps, "app", r.q("app") != null ? r.q("app") : data.apps.get(0).s("app"));
                String name = app == null ? "Signal" : app.s("name");
                return Answer.html(200, name + (what.equals("terms") ? " terms of use" : " privacy policy"),
                        "<p>This is the " + what + " page of the local stub server for " + esc(name) + ".</p>");
            }
            case "station": return content.stationPage(r);
            case "show": return content.showPage(r);
            case "promo": {
                Data.Row block = Data.find(data.blocks, "slug", r.rest(2));
                if (block == null) return Answer.html(404, "Not found", "<p>No such promotion.</p>");
                return Answer.html(200, block.s("title"), "<p>" + esc(block.s("subtitle")) + "</p>");
            }
            case "alexa": return Answer.html(200, "Alexa", "<p>Account linking page (" + esc(r.rest(2)) + ").</p>");
            default: return Answer.html(404, "Not found", "<p>No page /web/" + esc(r.rest(1)) + ".</p>");
        }
    }
}
