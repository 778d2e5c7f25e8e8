// Stands in for the backend's account service and the subscriptions service: users, passwords and tokens kept in
// memory while the server runs, the init XML built for the caller's app, user and token, premium status (always
// unpaid unless a test marks a user paid), each user's show subscriptions and episode bookmarks, and RevenueCat's
// purchases API (unpaid).
package stubs.server;

import stubs.server.StubServer.Answer;
import stubs.server.StubServer.Req;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {

    static final class User {
        int id;
        String email, password, fullname, gender, age;
        boolean newsletter, global, partners, premium;
        final Set<String> devices = ConcurrentHashMap.newKeySet();
        final List<Sub> subs = new ArrayList<>();
    }

    /** A token issued by login, register or makeToken; expiry in epoch seconds. */
    private static final class Token {
        int userId;
        String device;
        long expiry;
    }

    /** A subscription ("subscribe", entity = show id) or bookmark ("bookmark", entity = episode id). */
    private static final class Sub {
        int id, entityId;
        String type, region, source, entityType, entityRegion, createdAt;
    }

    private static final long TOKEN_SECONDS = 24 * 3600;
    private static final DateTimeFormatter EXPIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final StubServer srv;
    private final Data data;
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1, nextSubId = 3001;

    Accounts(StubServer srv) {
        this.srv = srv;
        this.data = srv.data;
        for (Data.Row r : data.users) {
            User u = new User();
            u.id = r.i("id");
            u.email = r.s("email");
            u.password = r.s("password");
            u.fullname = r.s("fullname");
            u.gender = r.s("gender");
            u.age = r.s("age");
            u.newsletter = r.yes("newsletter");
            u.global = r.yes("global");
            u.partners = r.yes("partners");
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    synchronized void setPremium(String email, boolean paid) {
        User u = byEmail(email);
        if (u == null) throw new IllegalArgumentException("No user " + email);
        u.premium = paid;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private long nowSeconds() {
        return srv.millis(srv.now()) / 1000;
    }

    /** The user of a token that is known and not expired; null otherwise. */
    User userForToken(String token) {
        Token t = valid(token);
        return t == null ? null : users.get(t.userId);
    }

    private Token valid(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || t.expiry <= nowSeconds() ? null : t;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Issues a new token for the user and puts it in the answer's X-Authorization headers. */
    private Answer withToken(Answer a, User u, String device) {
        Token t = new Token();
        t.userId = u.id;
        t.device = device;
        t.expiry = nowSeconds() + TOKEN_SECONDS;
        String value = "tok_" + randomHex(16);
        tokens.put(value, t);
        if (device != null && !device.isEmpty()) u.devices.add(device);
        return a.header("X-Authorization", value).header("X-Authorization-Expiry", String.valueOf(t.expiry));
    }

    private static String x(String s) {
        return StubServer.esc(s == null ? "" : s);
    }

    private static String yes(boolean b) {
        return b ? "yes" : "no";
    }

    /** The app row of an app id such as "si1_and" (or the base id "si1"). */
    private Data.Row app(String appId) {
        return appId == null ? null : Data.find(data.apps, "app", appId.replaceAll("_and$", ""));
    }

    private static Answer initError(String message) {
        return Answer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><init><error message=\"" + x(message) + "\"/></init>");
    }

    /** The init XML of an app for a user (null = logged out); stations=false leaves the app's station list alone. */
    private String initXml(Req r, Data.Row app, User u, String message, boolean stations) {
        LocalDateTime now = srv.now();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<init")
                .append(message == null ? "" : " message=\"" + x(message) + "\"").append(">\n");
        sb.append("<userID>").append(u == null ? -1 : u.id).append("</userID>\n");
        int fresh = 0;
        if (u != null) {
            synchronized (this) {
                for (Sub s : u.subs) {
                    Data.Row show = s.type.equals("subscribe") ? data.show(s.entityId) : null;
                    if (show == null) continue;
                    for (Content.Episode e : srv.content.episodes(show)) {
                        if (e.published.isAfter(now.minusDays(7))) fresh++;
                    }
                }
            }
        }
        sb.append("<podcasts new=\"").append(fresh).append("\"/>\n<settings>");
        String[][] settings = {{"appLoginType", app.s("loginType")}, {"shouldNag", u == null ? app.s("shouldNag") : "no"},
                {"skipLogin", app.s("skipLogin")}, {"hqOptions", app.s("hqOptions")}, {"autoPlay", "yes"},
                {"isPremiumEnabled", app.s("premiumEnabled")}, {"appLanguage", app.s("language")},
                {"audioPreviewLength", app.s("previewLength")}, {"audioPreviewExpiryText", app.s("previewExpiry")},
                {"streamParams", app.s("streamParams")}, {"expireTime", EXPIRE.format(now.plusDays(1).atZone(srv.clock.getZone()))},
                {"newsletter", u != null && u.newsletter ? "1" : "0"}, {"spam", u != null && u.partners ? "1" : "0"},
                {"appIncentiveText", app.s("incentive")}, {"appRateMeTitle", app.s("rateTitle")}, {"appRateMeMessage", app.s("rateMessage")},
                {"appRateMeYes", app.s("rateYes")}, {"appRateMeNo", app.s("rateNo")}, {"appRateMeLater", app.s("rateLater")},
                {"appType", app.s("appType")}, {"DFPAndroidId", "/stub/" + app.s("app") + "/android"}, {"AndroidBannerAdId", ""}, {"AndroidTransitionalAdId", ""},
                {"adswizzinstallid", "stub-" + app.s("app")}, {"playerid", "stub-player"},
                {"gdpr", yes(app.s("streamParams").contains("gdpr=true"))}};
        for (String[] s : settings) sb.append('<').append(s[0]).append('>').append(x(s[1])).append("</").append(s[0]).append('>');
        String linkId = deferredLinkId(r);
        if (linkId != null) sb.append("<deeplink>").append(x(app.s("scheme") + ":/" + linkId)).append("</deeplink>");
        String b = r.base, brand = app.s("brand");
        sb.append("</settings>\n<brand><code>").append(x(brand)).append("</code><name>").append(x(app.s("name")))
                .append("</name><color>").append(x(app.s("colour"))).append("</color><whiteLogoImageUrl>").append(b).append("/img/brand_").append(brand)
                .append(".png</whiteLogoImageUrl><splashLogoImageUrl>").append(b).append("/img/brand_").append(brand)
                .append(".png</splashLogoImageUrl><privacyUrl>").append(b).append("/web/privacy?app=").append(app.s("app"))
                .append("</privacyUrl><termsUrl>").append(b).append("/web/terms?app=").append(app.s("app")).append("</termsUrl></brand>\n");
        if (stations) {
            sb.append("<stations>\n");
            for (Data.Row st : data.stations) {
                if (!st.s("app").equalsIgnoreCase(app.s("app")) || !st.s("type").equals("radio")) continue;
                String code = st.s("code"), img = b + "/img/station_" + code + ".png";
                sb.append("<station id=\"").append(x(code)).append("\" name=\"").append(x(st.s("name"))).append("\" description=\"")
                        .append(x(st.s("description"))).append("\" color=\"").append(x(st.s("colour"))).append("\" app=\"").append(x(st.s("app")))
                        .append("\" highQualityStreamUrl=\"").append(b).append("/stream/").append(code).append("_hq.mp3\" lowQualityStreamUrl=\"")
                        .append(b).append("/stream/").append(code).append("_lq.mp3\"");
                if (st.yes("premiumEnabled")) {
                    sb.append(" highQualityPremiumStreamUrl=\"").append(b).append("/stream/").append(code).append("_premium_hq.mp3\" lowQualityPremiumStreamUrl=\"")
                            .append(b).append("/stream/").append(code).append("_premium_lq.mp3\"");
                }
                for (String attr : new String[] {"listenbar", "lockscreenUrl", "hero", "splashLogoUrl", "headerWhiteLogo"}) {
                    sb.append(' ').append(attr).append("=\"").append(img).append('"');
                }
                sb.append(" termsUrl=\"").append(b).append("/web/terms?app=").append(app.s("app")).append("\" privacyUrl=\"").append(b)
                        .append("/web/privacy?app=").append(app.s("app")).append("\" stationNielsenVcid=\"").append(x(st.s("vcid")))
                        .append("\" studioEmail=\"").append(x(st.s("email"))).append("\" loginRequired=\"").append(x(st.s("loginRequired")))
                        .append("\" loginMessage=\"").append(x(st.s("loginMessage"))).append("\" stationFeatured=\"").append(st.yes("featured") ? 1 : 0).append("\">");
                for (Data.Row sp : Data.all(data.splits, "station", code)) {
                    sb.append("\n  <split id=\"").append(x(sp.s("id"))).append("\" name=\"").append(x(sp.s("name")))
                            .append("\" highQualityStreamUrl=\"").append(b).append("/stream/").append(sp.s("id")).append("_hq.mp3\" lowQualityStreamUrl=\"")
                            .append(b).append("/stream/").append(sp.s("id")).append("_lq.mp3\"/>");
                }
                sb.append("</station>\n");
            }
            sb.append("</stations>\n");
        }
        return sb.append("</init>\n").toString();
    }

    // ---- Main API account calls ----

    /** init/{deviceId}/{appId}/{lat,lon}/{userId}/{adId}[/{fp},{linkId}]/{carrier}: logged in only with a valid token of that user (-1 = logged out). */
    Answer init(Req r) {
        Data.Row app = app(r.seg(3));
        if (app == null) return initError("Unknown app " + r.seg(3));
        String token = r.header("Authorization");
        Token t = valid(token);
        User u = t == null || !String.valueOf(t.userId).equals(r.seg(5)) ? null : users.get(t.userId);
        Answer a = Answer.xml(initXml(r, app, u, null, true));
        if (u != null) a.header("X-Authorization", token).header("X-Authorization-Expiry", String.valueOf(t.expiry));
        return a;
    }

    /** The universal link id (a web link's path) an init call carries in {fp},{linkId}, or null: the app is sent its own link for it. */
    private static String deferredLinkId(Req r) {
        String rest = "init".equals(r.seg(1)) ? r.rest(7) : "";
        // the carrier is the last segment; an empty one (a path ending in "/") leaves no segment
        int comma = rest.indexOf(','), end = r.ex.getRequestURI().getRawPath().endsWith("/") ? rest.length() : rest.lastIndexOf('/');
        if (comma < 0 || end <= comma) return null;
        String id = rest.substring(comma + 1, end);
        return id.startsWith("/") ? id : null;
    }

    /** verify/{deviceId}/{appId}/{email}: {"registered": is there an account for this email}. */
    Answer verify(Req r) {
        String email = r.seg(4);
        if (email == null || email.isEmpty()) throw new IllegalArgumentException("Missing email");
        return Answer.json(Json.obj("registered", byEmail(email) != null));
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> v = form.get(key);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    /** POST login/ (udid, appid, location, email, password, device, carrier): init XML with a token, or an error. */
    synchronized Answer login(Req r) {
        if (!r.method.equals("POST")) return Answer.error(405, "POST a form");
        Map<String, List<String>> f = r.form();
        Data.Row app = app(first(f, "appid"));
        if (app == null) return initError("Unknown app " + first(f, "appid"));
        User u = byEmail(first(f, "email"));
        if (u == null) return initError("We could not find an account for that email address");
        if (!u.password.equals(first(f, "password"))) return initError("Incorrect password");
        return withToken(Answer.xml(initXml(r, app, u, null, true)), u, first(f, "udid"));
    }

    /** POST register/ (fullname, email, gender, age, password, appid): a new user, init XML with a token, or an error. */
    synchronized Answer register(Req r) {
        if (!r.method.equals("POST")) return Answer.error(405, "POST a form");
        Map<String, List<String>> f = r.form();
        Data.Row app = app(first(f, "appid"));
        if (app == null) return initError("Unknown app " + first(f, "appid"));
        String email = first(f, "email"), age = first(f, "age");
        if (first(f, "fullname").isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || first(f, "password").isEmpty()) {
            return initError("Please give your name, a valid email address and a password");
        }
        if (!age.matches("\\d{1,3}") || Integer.parseInt(age) < 16 || Integer.parseInt(age) > 120) return initError("Please give an age from 16 to 120");
        if (byEmail(email) != null) return initError("An account already exists for this email address");
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = first(f, "password");
        u.fullname = first(f, "fullname");
        u.gender = first(f, "gender");
        u.age = age;
        users.put(u.id, u);
        return withToken(Answer.xml(initXml(r, app, u, "Welcome, " + u.fullname, true)), u, null);
    }

    /** reset/{deviceId}/{appId}/{email}: init XML with a message (stations untouched), or an error. */
    Answer reset(Req r) {
        Data.Row app = app(r.seg(3));
        if (app == null) return initError("Unknown app " + r.seg(3));
        User u = r.seg(4) == null ? null : byEmail(r.rest(4));
        if (u == null) return initError("We could not find an account for that email address");
        return Answer.xml(initXml(r, app, null, "We have sent a link to reset your password to " + u.email, false));
    }

    private User userById(String id) {
        try {
            return id == null ? null : users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** logout/{deviceId}/{appId}/{userId}: ends the user's sessions on this device, those of no known device and the one in Authorization. */
    synchronized Answer logout(Req r) {
        User u = userById(r.seg(4));
        if (u == null) return Answer.json(Json.obj("loggedOut", false, "error", true, "popupMessage", "Unknown user " + r.seg(4)));
        String device = r.seg(2), held = r.header("Authorization");
        tokens.entrySet().removeIf(e -> e.getValue().userId == u.id
                && (e.getKey().equals(held) || e.getValue().device == null || e.getValue().device.equals(device)));
        return Answer.json(Json.obj("loggedOut", true, "error", false, "popupMessage", null));
    }

    /** settings/save/{deviceId}/{appId}/{userId}/{listen}/{global}/{partners}: stores the newsletter choices. */
    synchronized Answer settingsSave(Req r) {
        if (!"save".equals(r.seg(2)) || r.seg.size() != 9) return Answer.error(404, "Use settings/save/{deviceId}/{appId}/{userId}/{0|1}/{0|1}/{0|1}");
        User u = userById(r.seg(5));
        if (u == null) return Answer.json(Json.obj("success", false, "error", "Unknown user " + r.seg(5)));
        for (int i = 6; i < 9; i++) {
            if (!r.seg(i).matches("[01]")) return Answer.json(Json.obj("success", false, "error", "Flags must be 0 or 1"));
        }
        u.newsletter = r.seg(6).equals("1");
        u.global = r.seg(7).equals("1");
        u.partners = r.seg(8).equals("1");
        return Answer.json(Json.obj("success", true, "error", null));
    }

    /** makeToken/{userId}/{deviceId}: a fresh token for a user who signed in on this device or holds one of their tokens. */
    synchronized Answer makeToken(Req r) {
        User u = userById(r.seg(2));
        if (u == null) return Answer.json(Json.obj("success", false, "error", "Unknown user " + r.seg(2)));
        Token held = r.header("Authorization") == null ? null : tokens.get(r.header("Authorization"));
        if ((held == null || held.userId != u.id) && !u.devices.contains(String.valueOf(r.seg(3)))) {
            return Answer.json(Json.obj("success", false, "error", "Not signed in on this device"));
        }
        return withToken(Answer.json(Json.obj("success", true, "error", null)), u, r.seg(3));
    }

    /** premiumStatusForUser (Authorization): unpaid ("inactive") unless a test marked the user paid. */
    Answer premiumStatus(Req r) {
        User u = userForToken(r.header("Authorization"));
        if (u == null) return Answer.error(401, "Missing or expired token");
        if (!u.premium) return Answer.json(Json.obj("state", "inactive", "payment_source", null, "expires_at", null, "is_trial", false));
        return Answer.json(Json.obj("state", "active", "payment_source", "play_store",
                "expires_at", StubServer.TIME.format(srv.now().plusDays(30)), "is_trial", false));
    }

    /** POST authorizationCode (scope, client_id, redirect_uri; Authorization): a one-off code for account linking. */
    Answer authorizationCode(Req r) {
        if (!r.method.equals("POST")) return Answer.error(405, "POST a form");
        User u = userForToken(r.header("Authorization"));
        if (u == null) return Answer.error(401, "Missing or expired token");
        Map<String, List<String>> f = r.form();
        if (first(f, "client_id").isEmpty() || first(f, "redirect_uri").isEmpty()) throw new IllegalArgumentException("Missing client_id or redirect_uri");
        return Answer.json(Json.obj("oAuth2AuthorizationCode", "code_" + u.id + "_" + randomHex(8)));
    }

    /**
     * RevenueCat's API under /v1 (what its proxy setting reaches): every subscriber is unpaid (no entitlements, the store
     * here sells nothing); offerings name the "premium" product of the premium offer; attributes and aliases are taken.
     */
    Answer revenueCat(Req r) {
        // Any call outside subscribers/{id}, such as posting a receipt, gets a 404 here, whereas
        // RevenueCat's API takes receipts under /v1/receipts.
        if (!"subscribers".equals(r.seg(1)) || r.seg(2) == null) return Answer.error(404, "Unknown purchases call " + r.rest(1));
        String what = r.seg(3) == null ? "" : r.seg(3);
        if (what.equals("offerings")) {
            // One fixed offering with a single monthly package is built here from the first
            // premium row. RevenueCat instead returns the offerings set up for the project.
            Data.Row p = data.premium.get(0);
            return Answer.json(Json.obj("current_offering_id", "default", "offerings", List.of(Json.obj("identifier", "default",
                    "description", p.s("headerGeneric"), "packages", List.of(Json.obj("identifier", "$rc_monthly", "platform_product_identifier", "premium"))))));
        }
        // Attribute and alias calls get an empty object, and nothing is kept here, whereas
        // RevenueCat stores the subscriber's attributes and links the aliased app user ids.
        if (what.equals("attributes") || what.equals("alias")) return Answer.json(Json.obj());
        if (!what.isEmpty()) return Answer.error(404, "Unknown purchases call " + r.rest(1));
        // first_seen is the request time on every call here, not the date RevenueCat first saw the
        // app user id.
        String now = java.time.Instant.ofEpochMilli(srv.millis(srv.now())).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        // Entitlements, subscriptions and purchases are always empty here, whatever the app
        // bought, whereas RevenueCat reports those it has recorded for the app user id.
        return Answer.json(Json.obj("request_date", now, "subscriber", Json.obj("original_app_user_id", r.seg(2), "first_seen", now,
                "entitlements", Json.obj(), "subscriptions", Json.obj(), "non_subscriptions", Json.obj(), "other_purchases", Json.obj(),
                "management_url", null, "original_purchase_date", null)));
    }

    // ---- Subscriptions service ----

    private Map<String, Object> subItem(String base, Sub s) {
        Map<String, Object> meta = Json.obj("entity_id", s.entityId, "entity_type", s.entityType, "entity_region_code", s.entityRegion);
        if (s.type.equals("bookmark")) meta.put("data", srv.content.audibleItem(base, srv.content.episode(s.entityId)));
        return Json.obj("type", s.type, "id", s.id, "region_code", s.region, "source", s.source, "created_at", s.createdAt,
                "entity_metadata", List.of(meta));
    }

    /** GET ?region_code&source&type, POST (JSON body), DELETE ?...&id= — all for the Authorization token's user. */
    synchronized Answer subscriptions(Req r) {
        User u = userForToken(r.header("Authorization"));
        if (u == null) return Answer.error(401, "Missing or expired token");
        if (r.method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Sub s : u.subs) {
                if ((r.q("type") == null || s.type.equals(r.q("type"))) && (r.q("region_code") == null || s.region.equalsIgnoreCase(r.q("region_code")))
                        && (r.q("source") == null || s.source.equalsIgnoreCase(r.q("source")))
                        && (!s.type.equals("bookmark") || srv.content.episode(s.entityId) != null)) {
                    out.add(subItem(r.base, s));
                }
            }
            return Answer.json(Json.obj("data", out));
        }
        if (r.method.equals("DELETE")) {
            if (r.q("id") == null) throw new IllegalArgumentException("Missing id");
            int id = Integer.parseInt(r.q("id"));
            if (!u.subs.removeIf(s -> s.id == id)) return Answer.error(404, "No subscription " + id);
            return Answer.json(Json.obj("deleted", id));
        }
        if (!r.method.equals("POST")) return Answer.error(405, "GET, POST or DELETE");
        if (!(Json.parse(r.text()) instanceof Map)) throw new IllegalArgumentException("Body must be a JSON object");
        Map<?, ?> body = (Map<?, ?>) Json.parse(r.text());
        Object metaList = body.get("entity_metadata");
        if (!(metaList instanceof List) || ((List<?>) metaList).isEmpty() || !(((List<?>) metaList).get(0) instanceof Map)) {
            throw new IllegalArgumentException("entity_metadata must hold one entity");
        }
        Map<?, ?> meta = (Map<?, ?>) ((List<?>) metaList).get(0);
        Sub s = new Sub();
        s.type = String.valueOf(body.get("type"));
        s.region = String.valueOf(body.get("region_code"));
        s.source = String.valueOf(body.get("source"));
        s.entityType = String.valueOf(meta.get("entity_type"));
        s.entityRegion = meta.get("entity_region_code") == null ? s.region : String.valueOf(meta.get("entity_region_code"));
        if (!(meta.get("entity_id") instanceof Number)) throw new IllegalArgumentException("entity_id must be a number");
        s.entityId = ((Number) meta.get("entity_id")).intValue();
        if (!s.type.equals("subscribe") && !s.type.equals("bookmark")) throw new IllegalArgumentException("type must be subscribe or bookmark");
        boolean known = s.type.equals("subscribe") ? data.show(s.entityId) != null : srv.content.episode(s.entityId) != null;
        if (!known) return Answer.error(404, "Unknown " + (s.type.equals("subscribe") ? "show " : "episode ") + s.entityId);
        for (Sub old : u.subs) {
            if (old.type.equals(s.type) && old.entityId == s.entityId) return Answer.json(Json.obj("data", subItem(r.base, old)));
        }
        s.id = nextSubId++;
        s.createdAt = StubServer.TIME.format(srv.now());
        u.subs.add(s);
        return Answer.json(201, Json.obj("data", subItem(r.base, s)));
    }
}
