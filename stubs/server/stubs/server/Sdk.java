// Stands in for the server of the embedded Serendipity SDK (base URL /sdk/): client registration and
// authentication, sessions, profile definitions and POIs from the data set, remote config, data upload,
// area classification, and export and deletion of what a registered framework sent.
package stubs.server;

import stubs.server.StubServer.Answer;
import stubs.server.StubServer.Req;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Sdk {

    private static final long TOKEN_MS = 24 * 3600 * 1000L;

    /** One registered SDK install. */
    private static final class Framework {
        String id, clientId;
        long registeredAt;
        Map<String, Object> device;
        final List<String> uploads = new ArrayList<>();
    }

    volatile boolean refuseRegistrations;
    private final StubServer srv;
    private final Data data;
    private final Map<String, Framework> frameworks = new ConcurrentHashMap<>();
    /** token -> {framework id, expiry ms} */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> exports = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Sdk(StubServer srv) {
        this.srv = srv;
        this.data = srv.data;
    }

    private long now() {
        return srv.millis(srv.now());
    }

    private String id(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private Map<String, Object> issue(Framework fw) {
        String token = id("sdk_");
        long expiry = now() + TOKEN_MS;
        tokens.put(token, new Object[] {fw.id, expiry});
        return Json.obj("framework_id", fw.id, "token", token, "token_expiry", expiry);
    }

    /** A body value under its snake_case or camelCase name. */
    private static String field(Map<?, ?> body, String snake) {
        Object v = body.get(snake);
        if (v == null) {
            StringBuilder camel = new StringBuilder();
            for (String part : snake.split("_")) camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            v = body.get(camel.toString());
        }
        return v == null ? null : String.valueOf(v);
    }

    private static Map<?, ?> body(Req r) {
        Object v = r.body.length == 0 ? new LinkedHashMap<>() : Json.parse(r.text());
        if (!(v instanceof Map)) throw new IllegalArgumentException("Body must be a JSON object");
        return (Map<?, ?>) v;
    }

    /** A request value from the query or a header (X-Client-Id, X-Framework-Id). */
    private static String param(Req r, String name, String header) {
        return r.q(name) != null ? r.q(name) : r.header(header);
    }

    /** The framework of the request's token, checked against client_id / framework_id when given; null = unauthorised. */
    private Framework auth(Req r) {
        String token = r.header("Authorization");
        if (token != null && token.startsWith("Bearer ")) token = token.substring(7);
        Object[] t = token == null ? null : tokens.get(token);
        Framework fw = t == null || (Long) t[1] <= now() ? null : frameworks.get((String) t[0]);
        if (fw == null) return null;
        String client = param(r, "client_id", "X-Client-Id"), fid = param(r, "framework_id", "X-Framework-Id");
        return (client == null || client.equals(fw.clientId)) && (fid == null || fid.equals(fw.id)) ? fw : null;
    }

    Answer handle(Req r) {
        if (!"v1".equals(r.seg(1)) || r.seg(2) == null) return Answer.error(404, "Unknown SDK path /" + r.rest(0));
        String call = r.seg(2);
        switch (call) {
            case "register": return register(r);
            case "auth": return authenticate(r);
            case "export":
                if (r.seg(3) != null) {
                    Framework fw = exports.containsKey(r.seg(3)) ? frameworks.get(exports.get(r.seg(3))) : null;
                    return fw == null ? Answer.error(404, "No export " + r.seg(3)) : Answer.json(snapshot(fw));
                }
                break;
            default:
        }
        Framework fw = auth(r);
        if (fw == null) return Answer.error(401, "Missing, expired or foreign token");
        switch (call) {
            case "session": return Answer.json(Json.obj("active", true, "token_expiry", tokens.get(stripBearer(r.header("Authorization")))[1]));
            case "profiles": return profiles(fw);
            case "pois": return pois(r);
            case "config": return config();
            case "data": return upload(r, fw);
            case "classification": return classification(r);
            case "export": {
                String exportId = id("exp_");
                exports.put(exportId, fw.id);
                return Answer.json(Json.obj("export_id", exportId, "url", r.base + "/sdk/v1/export/" + exportId));
            }
            case "framework": {
                if (!r.method.equals("DELETE")) return Answer.error(405, "DELETE");
                frameworks.remove(fw.id);
                tokens.values().removeIf(t -> t[0].equals(fw.id));
                exports.values().removeIf(fw.id::equals);
                return Answer.json(Json.obj("deleted", true));
            }
            default: return Answer.error(404, "Unknown SDK call " + call);
        }
    }

    private static String stripBearer(String token) {
        return token.startsWith("Bearer ") ? token.substring(7) : token;
    }

    private Data.Row client(Map<?, ?> body) {
        Data.Row c = Data.find(data.sdkClients, "client", String.valueOf(field(body, "client_id")));
        return c != null && c.s("secret").equals(field(body, "client_secret")) ? c : null;
    }

    /** POST v1/register: a new framework id and token for a known client, 418 while registrations are refused. */
    private Answer register(Req r) {
        if (!r.method.equals("POST")) return Answer.error(405, "POST");
        Map<?, ?> body = body(r);
        if (client(body) == null) return Answer.error(401, "Unknown client or wrong secret");
        if (refuseRegistrations) return Answer.json(418, Json.obj("retry_after_s", 3600));
        Framework fw = new Framework();
        fw.id = id("fw_");
        fw.clientId = field(body, "client_id");
        fw.registeredAt = now();
        fw.device = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : body.entrySet()) {
            if (!String.valueOf(e.getKey()).toLowerCase().contains("secret")) fw.device.put(String.valueOf(e.getKey()), e.getValue());
        }
        frameworks.put(fw.id, fw);
        return Answer.json(issue(fw));
    }

    /** POST v1/auth {client_id, client_secret, framework_id}: a new token for a framework of that client. */
    private Answer authenticate(Req r) {
        if (!r.method.equals("POST")) return Answer.error(405, "POST");
        Map<?, ?> body = body(r);
        if (client(body) == null) return Answer.error(401, "Unknown client or wrong secret");
        Framework fw = frameworks.get(String.valueOf(field(body, "framework_id")));
        if (fw == null || !fw.clientId.equals(field(body, "client_id"))) return Answer.error(404, "Unknown framework");
        return Answer.json(issue(fw));
    }

    private static List<String> list(String commaList) {
        return commaList.isEmpty() ? Collections.emptyList() : Arrays.asList(commaList.split(","));
    }

    /** GET v1/profiles: the client's profile definitions, expiring the given number of days from now. */
    private Answer profiles(Framework fw) {
        List<Object> out = new ArrayList<>();
        for (Data.Row p : data.sdkProfiles) {
            if (!p.s("client").equals("*") && !p.s("client").equals(fw.clientId)) continue;
            Map<String, Object> meta = Json.obj("name", p.s("name"), "version", p.i("version"),
                    "expires", now() + p.i("expires") * 24 * 3600 * 1000L, "update_every", p.i("updateEvery") * 3600 * 1000L,
                    "annotations", Json.obj("sdk@profile_dependencies", list(p.s("depends")), "sdk@profile_poi_dependencies", list(p.s("pois"))));
            out.add(Json.obj("profile", Json.obj("metadata", meta, "query", new Json.Raw(p.s("query")))));
        }
        return Answer.json(Json.obj("profiles", out));
    }

    /** POST v1/pois {"requests":[{"set","quadkeys"}]}: the POIs of each set inside the given map tiles (all of the set when none). */
    private Answer pois(Req r) {
        Object requests = body(r).get("requests");
        if (!(requests instanceof List)) throw new IllegalArgumentException("requests must be a list");
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) requests) {
            if (!(o instanceof Map)) throw new IllegalArgumentException("Each request must be an object");
            Map<?, ?> req = (Map<?, ?>) o;
            List<?> keys = req.get("quadkeys") instanceof List ? (List<?>) req.get("quadkeys") : Collections.emptyList();
            for (Data.Row p : Data.all(data.sdkPois, "set", String.valueOf(req.get("set")))) {
                boolean inside = keys.isEmpty();
                for (Object k : keys) inside |= quadkey(p.d("lat"), p.d("lon"), String.valueOf(k).length()).equals(String.valueOf(k));
                if (inside) {
                    out.add(Json.obj("type", p.s("type"), "geohash", geohash(p.d("lat"), p.d("lon"), 9), "poi_id", p.s("id"),
                            "mode", list(p.s("mode")), "name", p.s("name")));
                }
            }
        }
        return Answer.json(Json.obj("pois", out));
    }

    private Answer config() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Data.Row c : data.sdkConfig) {
            String v = c.s("value");
            out.put(c.s("key"), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v);
        }
        return Answer.json(out);
    }

    /** POST v1/data: stores what the SDK uploads (consumptions, actions, errors, counters, push token, metadata). */
    private Answer upload(Req r, Framework fw) {
        Map<?, ?> body = body(r);
        int items = 0;
        for (Object v : body.values()) items += v instanceof List ? ((List<?>) v).size() : 1;
        synchronized (fw.uploads) {
            fw.uploads.add(Json.write(Json.obj("received_at", now(), "body", new Json.Raw(r.text()))));
        }
        return Answer.json(Json.obj("accepted", items));
    }

    /** GET v1/classification?lat&lon | postcode: the classification of the nearest postcode district in the data. */
    private Answer classification(Req r) {
        Data.Row best = null;
        if (r.q("postcode") != null) {
            best = Data.find(data.places, "key", r.q("postcode").toUpperCase().split(" ")[0]);
        } else if (r.q("lat") != null && r.q("lon") != null) {
            double lat = Double.parseDouble(r.q("lat")), lon = Double.parseDouble(r.q("lon"));
            for (Data.Row p : data.places) {
                if (!p.s("key").endsWith(".") && (best == null
                        || Content.km(lat, lon, p.d("lat"), p.d("lon")) < Content.km(lat, lon, best.d("lat"), best.d("lon")))) best = p;
            }
        } else {
            throw new IllegalArgumentException("Give lat and lon, or postcode");
        }
        if (best == null) return Answer.error(404, "Unknown postcode " + r.q("postcode"));
        return Answer.json(Json.obj("postcode", best.s("key"), "acorn_code", best.i("acorn"), "ons_code", best.s("ons"), "experianCode", best.s("experian")));
    }

    private Map<String, Object> snapshot(Framework fw) {
        List<Object> uploads = new ArrayList<>();
        synchronized (fw.uploads) {
            for (String u : fw.uploads) uploads.add(new Json.Raw(u));
        }
        return Json.obj("framework_id", fw.id, "client_id", fw.clientId, "registered_at", fw.registeredAt, "device", fw.device, "uploads", uploads);
    }

    /** Bing-maps quadkey of the tile holding a point at the given zoom level. */
    static String quadkey(double lat, double lon, int level) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        double x = (lon + 180) / 360, y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        long n = 1L << level, tx = Math.min(n - 1, (long) (x * n)), ty = Math.min(n - 1, (long) (y * n));
        StringBuilder sb = new StringBuilder();
        for (int i = level; i > 0; i--) {
            long mask = 1L << (i - 1);
            sb.append((char) ('0' + ((tx & mask) != 0 ? 1 : 0) + ((ty & mask) != 0 ? 2 : 0)));
        }
        return sb.toString();
    }

    static String geohash(double lat, double lon, int length) {
        String base32 = "0123456789bcdefghjkmnpqrstuvwxyz";
        double[] la = {-90, 90}, lo = {-180, 180};
        StringBuilder sb = new StringBuilder();
        int bit = 0, ch = 0;
        boolean even = true;
        while (sb.length() < length) {
            double[] range = even ? lo : la;
            double v = even ? lon : lat, mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                sb.append(base32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }
}
