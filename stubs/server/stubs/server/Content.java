// Stands in for the backend's content API: station lists, schedules and now playing (from the schedule, the track
// rotation and the clock), shows and their episodes with paging, tracklists, nearby regional stations, promo
// blocks, language strings, premium texts, the global config and the stream side's AIS metadata.
package stubs.server;

import stubs.server.StubServer.Answer;
import stubs.server.StubServer.Req;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Content {

    private final StubServer srv;
    private final Data data;
    /** Listens reported through listen/... per station code. */
    final Map<String, Integer> listens = new ConcurrentHashMap<>();

    Content(StubServer srv) {
        this.srv = srv;
        this.data = srv.data;
    }

    // ---- Schedule and track rotation ----

    /** A track played on a station: start, length and event id (epoch day * 1000 + its place in the day). */
    static final class Track {
        LocalDateTime start;
        int duration, eventId, trackId;
        Data.Row row;

        LocalDateTime end() {
            return start.plusSeconds(duration);
        }
    }

    /** One broadcast of a schedule slot; scheduleId = slot * 100000 + epoch day. */
    static final class Slot {
        Data.Row row;
        LocalDateTime start, end;
        int scheduleId;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** The day's tracks of a radio station: the track list in rotation from midnight, each station at its own offset. */
    List<Track> day(Data.Row station, LocalDate date) {
        List<Track> out = new ArrayList<>();
        if (!station.s("type").equals("radio") || data.tracks.isEmpty()) return out;
        int index = data.stations.indexOf(station) * 3;
        LocalDateTime t = date.atStartOfDay(), end = date.plusDays(1).atStartOfDay();
        for (int k = 0; t.isBefore(end); k++) {
            Track tr = new Track();
            tr.trackId = (index + k) % data.tracks.size() + 1;
            tr.row = data.tracks.get(tr.trackId - 1);
            tr.start = t;
            tr.duration = tr.row.i("duration");
            tr.eventId = (int) date.toEpochDay() * 1000 + k;
            out.add(tr);
            t = tr.end();
        }
        return out;
    }

    Track playing(Data.Row station, LocalDateTime t) {
        for (Track tr : day(station, t.toLocalDate())) {
            if (!tr.start.isAfter(t) && tr.end().isAfter(t)) return tr;
        }
        return null;
    }

    /** Tracks that started in [from, to), oldest first. */
    List<Track> between(Data.Row station, LocalDateTime from, LocalDateTime to) {
        List<Track> out = new ArrayList<>();
        for (LocalDate d = from.toLocalDate(); !d.isAfter(to.toLocalDate()); d = d.plusDays(1)) {
            for (Track tr : day(station, d)) {
                if (!tr.start.isBefore(from) && tr.start.isBefore(to)) out.add(tr);
            }
        }
        return out;
    }

    Slot occurrence(Data.Row slotRow, LocalDate date) {
        Slot s = new Slot();
        s.row = slotRow;
        s.start = date.atStartOfDay().plusMinutes(minutes(slotRow.s("start")));
        s.end = date.atStartOfDay().plusMinutes(minutes(slotRow.s("end")));
        s.scheduleId = slotRow.i("slot") * 100000 + (int) date.toEpochDay();
        return s;
    }

    Slot slotAt(Data.Row station, LocalDateTime t) {
        for (Data.Row row : Data.all(data.schedule, "station", station.s("code"))) {
            Slot s = occurrence(row, t.toLocalDate());
            if (!s.start.isAfter(t) && s.end.isAfter(t)) return s;
        }
        return null;
    }

    String streamTitle(Data.Row station) {
        Track tr = playing(station, srv.now());
        return tr == null ? "" : tr.row.s("title") + " - " + tr.row.s("artist");
    }

    /** ICY markers of the advert break the live stations run in the first 30 s of each hour ("" outside it). */
    String advertBreak(Data.Row station) {
        LocalDateTime t = srv.now();
        if (t.getMinute() != 0 || t.getSecond() >= 30) return "";
        return "durationMilliseconds='" + (30 - t.getSecond()) * 1000 + "';insertionType='midroll';metadata='adswizzContext="
                + station.s("code") + "_" + t.getHour() + "';";
    }

    // ---- Episodes ----

    static final class Episode {
        int id, number, season, inSeason, duration, scheduleId;
        LocalDateTime published, expires;
        boolean teaser;
        String title;
        Data.Row show;
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK);

    /**
     * A show's episodes, newest first. Listen-again: the last broadcasts of its schedule slot that have ended (id =
     * show id * 100000 + epoch day). Podcasts and box sets: episodes 1..n, one every `every` days up to today
     * (id = show id * 1000 + n).
     */
    List<Episode> episodes(Data.Row show) {
        List<Episode> out = new ArrayList<>();
        LocalDateTime now = srv.now();
        int n = show.i("episodes"), showId = show.i("id");
        if (show.s("kind").equals("listenagain")) {
            Data.Row slot = Data.find(data.schedule, "show", show.s("id"));
            for (LocalDate d = now.toLocalDate(); slot != null && out.size() < n && d.isAfter(now.toLocalDate().minusDays(n + 2)); d = d.minusDays(1)) {
                Slot s = occurrence(slot, d);
                if (s.end.isAfter(now)) continue;
                Episode e = new Episode();
                e.show = show;
                e.id = showId * 100000 + (int) d.toEpochDay();
                e.number = (int) d.toEpochDay();
                e.season = 1;
                e.inSeason = e.number;
                e.published = s.start;
                e.expires = s.start.plusDays(show.i("expiryDays"));
                e.duration = (int) java.time.Duration.between(s.start, s.end).getSeconds();
                e.scheduleId = s.scheduleId;
                e.title = show.s("title") + " - " + DAY.format(d);
                out.add(e);
            }
            return out;
        }
        int seasons = Math.max(1, show.i("seasons"));
        for (int k = n; k >= 1; k--) {
            Episode e = new Episode();
            e.show = show;
            e.id = showId * 1000 + k;
            e.number = k;
            e.season = 1 + (k - 1) * seasons / n;
            int first = 1;
            while (1 + (first - 1) * seasons / n < e.season) first++;
            e.inSeason = k - first + 1;
            e.published = now.toLocalDate().atStartOfDay().minusDays((long) (n - k) * show.i("every"));
            e.expires = show.i("expiryDays") > 0 ? e.published.plusDays(show.i("expiryDays")) : null;
            e.duration = show.i("duration");
            e.teaser = k <= show.i("teasers");
            e.title = e.teaser ? "Trailer" : show.s("kind").equals("boxset") ? "Part " + k
                    : (seasons > 1 ? "Season " + e.season + ", " : "") + "Episode " + e.inSeason;
            out.add(e);
        }
        return out;
    }

    Episode episode(int id) {
        for (Data.Row show : data.shows) {
            for (Episode e : episodes(show)) {
                if (e.id == id) return e;
            }
        }
        return null;
    }

    // ---- JSON items ----

    private Map<String, Object> stationItem(Req r, Data.Row st, boolean brand, boolean related) {
        String code = st.s("code");
        boolean radio = st.s("type").equals("radio");
        Map<String, Object> m = Json.obj("stationId", st.i("id"), "stationCode", code, "stationName", st.s("name"),
                "stationType", st.s("type"), "stationStreamDelay", st.i("delay"), "brandOrder", st.i("brandOrder"),
                "premiumOnlyStation", st.i("premiumOnly"), "premiumEnabled", st.i("premiumEnabled"),
                "stationListenBarLogo", r.base + "/img/station_" + code + ".png",
                "stationPlaylistUrl", radio ? r.base + "/web/station/" + code + "/playlist" : "",
                "stationScheduleURL", radio ? r.base + "/web/station/" + code + "/schedule" : "",
                "hasSchedule", Data.find(data.schedule, "station", code) != null ? 1 : 0,
                "stationStudioEmail", st.s("email"), "stationBrandColour", st.s("colour"),
                "stationStrapline", st.s("strapline"), "stationTwitter", st.s("twitter"),
                "stationSmartLink", r.base + "/web/station/" + code);
        LocalDateTime now = srv.now();
        Track tr = playing(st, now);
        if (tr != null) {
            m.put("stationNowPlaying", Json.obj("nowPlayingTrack", tr.row.s("title"), "nowPlayingArtist", tr.row.s("artist"),
                    "nowPlayingImage", r.base + "/img/track.png", "nowPlayingSmallImage", r.base + "/img/track.png",
                    "nowPlayingTime", StubServer.TIME.format(tr.start), "nowPlayingDuration", tr.duration,
                    "nowPlayingTrackId", tr.trackId));
        }
        Slot slot = slotAt(st, now);
        if (slot != null) {
            String showId = slot.row.s("show");
            m.put("stationOnAir", Json.obj("showTitle", slot.row.s("title"), "showDescription", slot.row.s("description"),
                    "showImageUrl", r.base + "/img/" + (showId.isEmpty() ? "station_" + code : "show_" + showId) + ".png",
                    "showStart", StubServer.TIME.format(slot.start), "showFinish", StubServer.TIME.format(slot.end),
                    "scheduleId", slot.scheduleId));
        }
        if (brand) {
            Data.Row app = Data.find(data.apps, "brand", st.s("brand"));
            m.put("stationBrand", Json.obj("brandCode", st.s("brand"), "brandName", app != null ? app.s("name") : st.s("name"),
                    "brandColour", app != null ? app.s("colour") : st.s("colour"), "brandLogo", r.base + "/img/brand_" + st.s("brand") + ".png"));
        }
        if (related) {
            List<Object> rel = new ArrayList<>();
            for (String c : st.s("related").split(",")) {
                Data.Row other = c.isEmpty() ? null : data.station(c);
                if (other != null) rel.add(stationItem(r, other, brand, false));
            }
            m.put("stationRelated", rel);
        }
        return m;
    }

    private Map<String, Object> showItem(Req r, Data.Row show) {
        String kind = show.s("kind"), img = r.base + "/img/show_" + show.s("id") + ".png";
        int id = show.i("id");
        Data.Row st = data.station(show.s("station"));
        List<Episode> eps = episodes(show);
        Map<String, Object> m = Json.obj("title", show.s("title"), "url", r.base + "/web/show/" + show.s("appUrl"),
                "app_url", show.s("appUrl"), "type", kind.equals("listenagain") ? "listenagain_show" : kind, "is_premium_only", show.yes("premiumOnly"),
                "is_featured", show.yes("featured"), "is_downloadable", show.yes("downloadable"),
                "shuttle_url", r.base + "/web/show/" + show.s("appUrl"),
                "last_episode_published_at", eps.isEmpty() ? null : StubServer.TIME.format(eps.get(0).published),
                "id", String.valueOf(id), "num_audibles", eps.size());
        if (kind.equals("listenagain")) {
            m.put("listenagain_show", Json.obj("ShowId", id, "ShowTitle", show.s("title"), "ShowDescription", show.s("description"),
                    "ShowImageUrl", img, "ShowWideImageUrl", img, "ShowSquareImageUrl", img));
        } else if (kind.equals("podcast")) {
            m.put("podcast", Json.obj("PodcastChannelId", id, "StationId", st.i("id"), "PodcastChannelTitle", show.s("title"),
                    "PodcastChannelImageUrl", img, "PodcastChannelWideImageUrl", img,
                    "PodcastChannelDescription", show.s("description"), "PodcastChannelEpisodeType", show.s("episodeType"),
                    "PodcastChannelTags", show.s("tags"), "PodcastChannelFeatured", show.yes("featured") ? 1 : 0));
        } else {
            m.put("boxset", Json.obj("BoxSetId", id, "BoxSetTitle", show.s("title"), "BoxSetSubtitle", show.s("subtitle"),
                    "BoxSetImageUrl", img, "BoxSetWideImageUrl", img, "BoxSetDescription", show.s("description"),
                    "BoxSetAdultsOnly", show.yes("adultsOnly"), "StationId", st.i("id")));
        }
        return m;
    }

    private static String episodeType(String kind) {
        return kind.equals("podcast") ? "podcast_episode" : kind.equals("boxset") ? "boxset_episode" : "listenagain";
    }

    Map<String, Object> audibleItem(String base, Episode e) {
        Data.Row show = e.show, st = data.station(show.s("station"));
        String kind = show.s("kind"), img = base + "/img/show_" + show.s("id") + ".png";
        Map<String, Object> m = Json.obj("id", String.valueOf(e.id), "type", episodeType(kind), "title", e.title,
                "description", show.s("description"), "published_at", StubServer.TIME.format(e.published),
                "expires_at", e.expires == null ? "0000-00-00 00:00:00" : StubServer.TIME.format(e.expires),
                "duration", e.duration, "is_premium_only", show.yes("premiumOnly"), "is_downloadable", show.yes("downloadable"),
                "is_teaser", e.teaser, "image_url", img, "wide_image_url", img,
                "media_url", base + "/stream/episode/" + e.id + "_hq.mp3", "media_url_lq", base + "/stream/episode/" + e.id + "_lq.mp3",
                "mime_type", "audio/mpeg", "preview_url", base + "/stream/preview/" + e.id + ".mp3?app=#APP_ID#",
                "station_code", st.s("code"), "smart_link", base + "/web/show/" + show.s("appUrl") + "/" + e.id,
                "handle", st.s("twitter"), "order", e.number, "station_nielsen_vcid", st.s("vcid"));
        if (kind.equals("podcast")) {
            m.put("podcast_episode", Json.obj("PodcastChannelId", show.i("id"), "PodcastSeasonNumber", e.season, "PodcastEpisodeNumber", e.inSeason));
        } else if (kind.equals("boxset")) {
            m.put("boxset_episode", Json.obj("BoxSetId", show.i("id"), "BoxSetEpisodeOrder", e.number));
        } else {
            m.put("listenagain", Json.obj("ShowId", show.i("id"), "ScheduleId", e.scheduleId));
        }
        return m;
    }

    private static Map<String, Object> tracklistItem(String base, Track tr) {
        return Json.obj("nowPlayingTrack", tr.row.s("title"), "nowPlayingArtist", tr.row.s("artist"),
                "nowPlayingTime", StubServer.TIME.format(tr.start), "nowPlayingDuration", tr.duration,
                "nowPlayingSmallImage", base + "/img/track.png", "nowPlayingTrackId", tr.trackId);
    }

    // ---- Endpoints ----

    /** stationlist[/{region}]?AppCode&StationType[]&StationCode&include=stationRelated,brand&_o=az&premium=1 */
    Answer stationList(Req r) {
        String region = r.seg(2), app = r.q("AppCode"), code = r.q("StationCode");
        List<String> types = new ArrayList<>(r.qs("StationType[]"));
        types.addAll(r.qs("StationType"));
        Set<String> include = new HashSet<>(Arrays.asList(String.valueOf(r.q("include")).split(",")));
        Data.Row only = code == null ? null : data.station(code);
        if (code != null && only == null) return Answer.error(404, "Unknown station " + code);
        List<Data.Row> rows = new ArrayList<>();
        for (Data.Row st : data.stations) {
            if ((region == null || st.s("region").equalsIgnoreCase(region)) && (app == null || st.s("app").equalsIgnoreCase(app))
                    && (types.isEmpty() || types.contains(st.s("type"))) && (only == null || only == st)
                    && ("1".equals(r.q("premium")) || !st.yes("premiumOnly"))) {
                rows.add(st);
            }
        }
        if ("az".equals(r.q("_o"))) rows.sort(Comparator.comparing(st -> st.s("name").toLowerCase(Locale.ROOT)));
        List<Object> out = new ArrayList<>();
        for (Data.Row st : rows) out.add(stationItem(r, st, include.contains("brand"), include.contains("stationRelated")));
        return Answer.json(out);
    }

    /** shows?AppCode= | RegionCode=&latest=true | BrandCode= , &premium=1 */
    Answer shows(Req r) {
        String app = r.q("AppCode"), region = r.q("RegionCode"), brand = r.q("BrandCode");
        List<Data.Row> rows = new ArrayList<>();
        for (Data.Row show : data.shows) {
            Data.Row st = data.station(show.s("station"));
            if ((app == null || st.s("app").equalsIgnoreCase(app)) && (region == null || st.s("region").equalsIgnoreCase(region))
                    && (brand == null || st.s("brand").equalsIgnoreCase(brand)) && ("1".equals(r.q("premium")) || !show.yes("premiumOnly"))) {
                rows.add(show);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Data.Row show : rows) out.add(showItem(r, show));
        if ("true".equals(r.q("latest"))) {
            out.sort(Comparator.comparing((Map<String, Object> m) -> m.get("last_episode_published_at") == null ? "" : (String) m.get("last_episode_published_at")).reversed());
        }
        return Answer.json(out);
    }

    private static final String[][] FILTERS = {{"listenagain", "listenagain.ShowId"}, {"boxset", "boxset_episode.BoxSetId"},
            {"podcast", "podcast_episode.PodcastChannelId"}};

    /** audibles?RegionCode&type&{listenagain.ShowId|boxset_episode.BoxSetId|podcast_episode.PodcastChannelId}[[]]&ForceAppCode&_p&_pp&premium */
    Answer audibles(Req r) {
        String type = r.q("type"), region = r.q("RegionCode"), app = r.q("ForceAppCode");
        Map<String, Set<String>> ids = new LinkedHashMap<>();
        boolean anyIds = false;
        for (String[] f : FILTERS) {
            Set<String> set = new HashSet<>(r.qs(f[1]));
            set.addAll(r.qs(f[1] + "[]"));
            ids.put(f[0], set);
            anyIds |= !set.isEmpty();
        }
        List<Episode> eps = new ArrayList<>();
        boolean found = false;
        for (Data.Row show : data.shows) {
            Data.Row st = data.station(show.s("station"));
            String kind = show.s("kind");
            if ((type != null && !episodeType(kind).equals(type)) || (anyIds && !ids.get(kind).contains(show.s("id")))
                    || (region != null && !st.s("region").equalsIgnoreCase(region)) || (app != null && !st.s("app").equalsIgnoreCase(app))) {
                continue;
            }
            found = true;
            if ("1".equals(r.q("premium")) || !show.yes("premiumOnly")) eps.addAll(episodes(show));
        }
        if (anyIds && !found) return Answer.error(404, "Unknown show");
        eps.sort(Comparator.comparing((Episode e) -> e.published).thenComparing(e -> e.id).reversed());
        int page = r.q("_p") == null ? 1 : Integer.parseInt(r.q("_p"));
        int perPage = r.q("_pp") == null ? 10 : Integer.parseInt(r.q("_pp"));
        if (page < 1 || perPage < 1) throw new IllegalArgumentException("_p and _pp must be positive");
        int from = (int) Math.min(eps.size(), (long) (page - 1) * perPage), to = (int) Math.min(eps.size(), (long) from + perPage);
        List<Object> out = new ArrayList<>();
        for (Episode e : eps.subList(from, to)) out.add(audibleItem(r.base, e));
        Answer a = Answer.json(out).header("Pagination-Count", String.valueOf(out.size()))
                .header("Pagination-PerPage", String.valueOf(perPage)).header("Pagination-Total", String.valueOf(eps.size()))
                .header("Pagination-Page", String.valueOf(page));
        if (to < eps.size()) a.header("Pagination-Next", String.valueOf(page + 1));
        return a;
    }

    private Map<String, Object> nowPlayingItem(String base, Track tr) {
        if (tr == null) return Json.obj();
        return Json.obj("EventId", tr.eventId, "eventStart", StubServer.TIME.format(tr.start), "eventFinish", StubServer.TIME.format(tr.end()),
                "TrackTitle", tr.row.s("title"), "ArtistName", tr.row.s("artist"),
                "ImageUrl", base + "/img/track.png", "ImageUrlSmall", base + "/img/track.png");
    }

    /** nowplaying/{stationId}: the track playing now, {} when none. */
    Answer nowPlaying(Req r) {
        Data.Row st = r.seg(2) == null ? null : data.station(r.seg(2));
        if (st == null) return Answer.error(404, "Unknown station " + r.seg(2));
        return Answer.json(nowPlayingItem(r.base, playing(st, srv.now())));
    }

    /** eventdata/{stationId}/{streamIdentifier} (now playing), eventdata/[{stationId}/]bonus{campaignId} (no bonus song). */
    Answer eventData(Req r) {
        String last = r.seg(r.seg.size() - 1);
        if (last.startsWith("bonus")) return Answer.json(Json.obj());
        return nowPlaying(r);
    }

    /** listen/{deviceId}/{appId}/{stationCode}/{hq|sq}/{wifi|cellular}/{userId|0}/...: counts the listen. */
    Answer listen(Req r) {
        Data.Row st = r.seg(4) == null ? null : data.station(r.seg(4));
        if (st == null) return Answer.error(404, "Unknown station " + r.seg(4));
        int n = listens.merge(st.s("code"), 1, Integer::sum);
        return Answer.json(Json.obj("success", true, "listens", n));
    }

    /** instream/{deviceId}/{appId}/{stationCode}/[{userId}/]{durationMs}/{insertionType}/adswizzContext={ctx}/{quality}: the advert's companion panel. */
    Answer instream(Req r) {
        int n = r.seg.size();
        Data.Row st = n < 9 ? null : data.station(r.seg(4));
        if (st == null || !r.seg(n - 2).startsWith("adswizzContext=")) return Answer.error(404, "Unknown station or bad instream path");
        String type = r.seg(n - 3).replaceAll("[^A-Za-z0-9_]", "");
        long seconds = Long.parseLong(r.seg(n - 4)) / 1000;
        String html = "<html><body style=\"background:" + st.s("colour") + ";color:#FFFFFF\"><p>Advert break on " + StubServer.esc(st.s("name"))
                + ": " + seconds + " seconds</p></body></html>";
        long ts = srv.millis(srv.now()) / 1000;
        return Answer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><events><" + (type.isEmpty() ? "event" : type) + " timestamp=\"" + ts
                + "\" type=\"" + type + "\"><html><![CDATA[" + html + "]]></html><fullscreenhtml><![CDATA[" + html + "]]></fullscreenhtml></"
                + (type.isEmpty() ? "event" : type) + "></events>");
    }

    /** playlist?ScheduleId= (tracks of one broadcast) or playlist?StationCode=&from={yyMMdd[HH[mm[ss]]]}&_pp= (recently played, newest first). */
    Answer playlist(Req r) {
        LocalDateTime now = srv.now();
        List<Object> out = new ArrayList<>();
        if (r.q("ScheduleId") != null) {
            int id = Integer.parseInt(r.q("ScheduleId"));
            Data.Row slotRow = Data.find(data.schedule, "slot", String.valueOf(id / 100000));
            if (slotRow == null) return Answer.error(404, "Unknown schedule " + id);
            Slot s = occurrence(slotRow, LocalDate.ofEpochDay(id % 100000));
            for (Track tr : between(data.station(slotRow.s("station")), s.start, s.end.isBefore(now) ? s.end : now)) out.add(tracklistItem(r.base, tr));
            return Answer.json(out);
        }
        Data.Row st = r.q("StationCode") == null ? null : data.station(r.q("StationCode"));
        if (st == null) return Answer.error(404, "Unknown station " + r.q("StationCode"));
        LocalDateTime from = now.minusHours(24);
        String f = r.q("from");
        if (f != null && f.matches("(\\d\\d){3,6}")) {
            String full = (f + "000000").substring(0, 12);
            LocalDateTime t = LocalDateTime.parse(full, DateTimeFormatter.ofPattern("yyMMddHHmmss"));
            if (t.isAfter(from)) from = t;
        }
        int max = r.q("_pp") == null ? 100 : Integer.parseInt(r.q("_pp"));
        List<Track> tracks = between(st, from, now.plusSeconds(1));
        for (int i = tracks.size() - 1; i >= 0 && out.size() < max; i--) out.add(tracklistItem(r.base, tracks.get(i)));
        return Answer.json(out);
    }

    /** The place (postcode district or IP prefix) a key names; null when unknown. */
    private Data.Row place(String key, boolean ip) {
        Data.Row best = null;
        for (Data.Row p : data.places) {
            boolean isIp = p.s("key").endsWith(".");
            if (isIp != ip) continue;
            String k = key.toUpperCase(Locale.ROOT).replace(" ", "");
            if (ip ? key.startsWith(p.s("key")) : k.startsWith(p.s("key")) && (k.length() == p.s("key").length() || !Character.isLetter(k.charAt(p.s("key").length())))) {
                if (best == null || p.s("key").length() > best.s("key").length()) best = p;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** nearbyStations/{stationCode}?coordinates[lat]&coordinates[lon] | userIp= | postcode=: the station's split ids, nearest first. */
    Answer nearby(Req r) {
        Data.Row st = r.seg(2) == null ? null : data.station(r.seg(2));
        if (st == null) return Answer.error(404, "Unknown station " + r.seg(2));
        double lat, lon;
        if (r.q("coordinates[lat]") != null && r.q("coordinates[lon]") != null) {
            lat = Double.parseDouble(r.q("coordinates[lat]"));
            lon = Double.parseDouble(r.q("coordinates[lon]"));
        } else if (r.q("userIp") != null || r.q("postcode") != null) {
            Data.Row p = r.q("userIp") != null ? place(r.q("userIp"), true) : place(r.q("postcode"), false);
            if (p == null) return Answer.json(new ArrayList<>());
            lat = p.d("lat");
            lon = p.d("lon");
        } else {
            throw new IllegalArgumentException("Give coordinates[lat] and coordinates[lon], userIp or postcode");
        }
        List<Data.Row> splits = Data.all(data.splits, "station", st.s("code"));
        splits.sort(Comparator.comparingDouble(s -> km(lat, lon, s.d("lat"), s.d("lon"))));
        List<Object> out = new ArrayList<>();
        for (Data.Row s : splits) out.add(s.s("id"));
        return Answer.json(out);
    }

    /** latestEvents?StationCode=: the tracks started in the last two hours, newest first. */
    Answer latestEvents(Req r) {
        Data.Row st = r.q("StationCode") == null ? null : data.station(r.q("StationCode"));
        if (st == null) return Answer.error(404, "Unknown station " + r.q("StationCode"));
        LocalDateTime now = srv.now();
        List<Track> tracks = between(st, now.minusHours(2), now.plusSeconds(1));
        List<Object> out = new ArrayList<>();
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track tr = tracks.get(i);
            out.add(Json.obj("time", srv.millis(tr.start), "type", "track", "title", tr.row.s("title"), "artist", tr.row.s("artist"),
                    "imageUrl", r.base + "/img/track.png", "duration", tr.duration));
        }
        return Answer.json(out);
    }

    /** premium/app/{baseAppId}: the premium offer texts. */
    Answer premiumInfo(Req r) {
        Data.Row p = "app".equals(r.seg(2)) && r.seg(3) != null ? Data.find(data.premium, "app", r.seg(3)) : null;
        if (p == null) return Answer.error(404, "No premium offer for " + r.rest(2));
        String[] keys = {"Header", "header", "HeaderGeneric", "headerGeneric", "HeaderStations", "headerStations", "HeaderShows", "headerShows",
                "HeaderSkips", "headerSkips", "HeaderDownload", "headerDownload", "Benefit1", "benefit1", "Benefit2", "benefit2",
                "Benefit3", "benefit3", "Benefit4", "benefit4", "Benefit5", "benefit5", "ButtonTrial", "buttonTrial",
                "ButtonActivate", "buttonActivate", "ButtonDismiss", "buttonDismiss", "BannerHeader", "bannerHeader",
                "BannerDescription", "bannerDescription", "BannerButton", "bannerButton", "Footer", "footer", "Price", "price"};
        Map<String, Object> m = Json.obj("PremiumId", data.premium.indexOf(p) + 1);
        for (int i = 0; i < keys.length; i += 2) m.put("Premium" + keys[i], p.s(keys[i + 1]).replace("#PRICE#", p.s("price")));
        return Answer.json(m);
    }

    /** blocks?AppCode=: the promo blocks running now; "highlighted" while in their highlight window. */
    Answer blocks(Req r) {
        LocalDateTime now = srv.now();
        Data.Row appRow = r.q("AppCode") == null ? null : Data.find(data.apps, "app", r.q("AppCode"));
        List<Object> out = new ArrayList<>();
        for (Data.Row b : data.blocks) {
            if (r.q("AppCode") != null && !b.s("app").equalsIgnoreCase(r.q("AppCode"))) continue;
            LocalDateTime published = now.toLocalDate().atStartOfDay().minusDays(b.i("start")), expires = published.plusDays(b.i("days"));
            LocalDateTime highlightUntil = b.i("highlight") > 0 ? published.plusDays(b.i("highlight")) : null;
            if (!expires.isAfter(now) || published.isAfter(now)) continue;
            Data.Row app = appRow != null ? appRow : Data.find(data.apps, "app", b.s("app"));
            List<Object> buttons = new ArrayList<>();
            for (int i = 1; i <= 2; i++) {
                if (!b.s("button" + i).isEmpty()) buttons.add(Json.obj("text", b.s("button" + i), "url", link(r, app, b.s("link" + i))));
            }
            String img = r.base + "/img/" + b.s("image") + ".png";
            out.add(Json.obj("slug", b.s("slug"), "title", b.s("title"), "subtitle", b.s("subtitle"), "url", link(r, app, b.s("link1")),
                    "status", highlightUntil != null && highlightUntil.isAfter(now) ? "highlighted" : "active", "type", b.s("type"),
                    "targeting", b.s("targeting").isEmpty() ? null : b.s("targeting"), "is_premium_only", b.yes("premiumOnly"),
                    "published_at", StubServer.TIME.format(published), "expires_at", StubServer.TIME.format(expires),
                    "highlighted_until", highlightUntil == null ? null : StubServer.TIME.format(highlightUntil), "application_id", b.s("app"),
                    "images", Json.obj("data", List.of(Json.obj("type", "feed", "url", img), Json.obj("type", "highlighted", "url", img))),
                    "buttons", Json.obj("data", buttons)));
        }
        return Answer.json(Json.obj("data", out));
    }

    private static String link(Req r, Data.Row app, String template) {
        return template.replace("#SCHEME#", app == null ? "signal1" : app.s("scheme")).replace("#BASEENC#", StubServer.encode(r.base))
                .replace("#BASE#", r.base);
    }

    /** languages: every strings_{code}.tsv as {"code", "name", "strings"}. */
    Answer languages(Req r) {
        List<Object> out = new ArrayList<>();
        data.strings.forEach((code, table) -> out.add(Json.obj("code", code,
                "name", Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH), "strings", table)));
        return Answer.json(Json.obj("languages", out));
    }

    /** config/{baseAppId}: the global config scopes "all" and the app's. */
    Answer globalConfig(Req r) {
        String app = r.seg(2);
        if (app == null || Data.find(data.apps, "app", app) == null) return Answer.error(404, "Unknown app " + app);
        Map<String, Object> all = new LinkedHashMap<>(), mine = new LinkedHashMap<>();
        for (Data.Row c : data.config) {
            String v = c.s("value").replace("#BASE#", r.base);
            if (c.s("scope").equals("all")) all.put(c.s("key"), v);
            else if (c.s("scope").equalsIgnoreCase(app)) mine.put(c.s("key"), v);
        }
        return Answer.json(Json.obj("all", all, app, mine));
    }

    /** /stream/{code}/ais: the HLS DVR window (last two hours) and the track metadata in it. */
    Answer ais(Req r) {
        Data.Row st = data.station(r.seg(1));
        if (st == null) return Answer.error(404, "Unknown station " + r.seg(1));
        LocalDateTime now = srv.now();
        List<Object> list = new ArrayList<>();
        for (Track tr : between(st, now.minusHours(2), now.plusSeconds(1))) {
            list.add(Json.obj("start", String.valueOf(srv.millis(tr.start)), "metadata",
                    "url=\"" + r.base + "/img/track.png\",title=\"" + tr.row.s("title") + " - " + tr.row.s("artist") + "\""));
        }
        return Answer.json(Json.obj("metadata-list", list, "buffer-info", Json.obj("start", String.valueOf(srv.millis(now.minusHours(2))),
                "latest", String.valueOf(srv.millis(now)), "max-buffer-size", "7200")));
    }

    // ---- Web pages ----

    /** /web/station/{code}[/playlist|/schedule] */
    Answer stationPage(Req r) {
        Data.Row st = r.seg(2) == null ? null : data.station(r.seg(2));
        if (st == null) return Answer.html(404, "Not found", "<p>No such station.</p>");
        StringBuilder sb = new StringBuilder("<ul>");
        LocalDateTime now = srv.now();
        if ("schedule".equals(r.seg(3))) {
            for (Data.Row s : Data.all(data.schedule, "station", st.s("code"))) {
                sb.append("<li>").append(s.s("start")).append("-").append(s.s("end")).append(" ").append(StubServer.esc(s.s("title"))).append("</li>");
            }
            return Answer.html(200, st.s("name") + " schedule", sb.append("</ul>").toString());
        }
        List<Track> tracks = between(st, now.minusHours(1), now.plusSeconds(1));
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track tr = tracks.get(i);
            sb.append("<li>").append(tr.start.toLocalTime().withNano(0)).append(" ").append(StubServer.esc(tr.row.s("title")))
                    .append(" - ").append(StubServer.esc(tr.row.s("artist"))).append("</li>");
        }
        return Answer.html(200, st.s("name") + " playlist", sb.append("</ul>").toString());
    }

    /** /web/show/{appUrl}[/{episodeId}] */
    Answer showPage(Req r) {
        Data.Row show = r.seg(2) == null ? null : Data.find(data.shows, "appUrl", r.seg(2));
        if (show == null) return Answer.html(404, "Not found", "<p>No such show.</p>");
        StringBuilder sb = new StringBuilder("<p>" + StubServer.esc(show.s("description")) + "</p><ul>");
        for (Episode e : episodes(show)) {
            if (r.seg(3) == null || r.seg(3).equals(String.valueOf(e.id))) sb.append("<li>").append(StubServer.esc(e.title)).append("</li>");
        }
        return Answer.html(200, show.s("title"), sb.append("</ul>").toString());
    }
}
