// Stands in for the backend's content database: loads the stub data set (tab-separated files in the data
// directory, first non-comment line = column names) that every answer of the server is computed from.
package stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

final class Data {

    /** One data row: column name to text (empty string when the cell is empty). */
    static final class Row extends LinkedHashMap<String, String> {
        String s(String key) {
            String v = get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            String v = s(key);
            return v.isEmpty() ? 0 : Integer.parseInt(v);
        }

        double d(String key) {
            return Double.parseDouble(s(key));
        }

        boolean yes(String key) {
            return s(key).equals("1") || s(key).equalsIgnoreCase("yes") || s(key).equalsIgnoreCase("true");
        }
    }

    final Path dir;
    final List<Row> apps, stations, splits, places, schedule, tracks, shows, blocks, premium, users, config;
    final List<Row> sdkClients, sdkProfiles, sdkPois, sdkConfig;
    /** Language code to (key to text), from strings_{code}.tsv. */
    final Map<String, Map<String, String>> strings = new TreeMap<>();

    Data(Path dir) {
        this.dir = dir;
        apps = load("apps");
        stations = load("stations");
        splits = load("splits");
        places = load("places");
        schedule = load("schedule");
        tracks = load("tracks");
        shows = load("shows");
        blocks = load("blocks");
        premium = load("premium");
        users = load("users");
        config = load("config");
        sdkClients = load("sdk_clients");
        sdkProfiles = load("sdk_profiles");
        sdkPois = load("sdk_pois");
        sdkConfig = load("sdk_config");
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.getFileName().toString().matches("strings_[a-z]+\\.tsv")).forEach(p -> {
                String name = p.getFileName().toString();
                Map<String, String> table = new LinkedHashMap<>();
                for (Row r : load(name.substring(0, name.length() - 4))) table.put(r.s("key"), r.s("text"));
                strings.put(name.substring(8, name.length() - 4), table);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Row> load(String name) {
        List<Row> rows = new ArrayList<>();
        String[] header = null;
        try {
            for (String line : Files.readAllLines(dir.resolve(name + ".tsv"), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Row row = new Row();
                for (int c = 0; c < header.length; c++) row.put(header[c], c < cells.length ? cells[c] : "");
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    static Row find(List<Row> rows, String key, String value) {
        for (Row r : rows) {
            if (r.s(key).equalsIgnoreCase(value)) return r;
        }
        return null;
    }

    static List<Row> all(List<Row> rows, String key, String value) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            if (r.s(key).equalsIgnoreCase(value)) out.add(r);
        }
        return out;
    }

    /** The root station row for a station code or one of its split ids; null when unknown. */
    Row station(String codeOrSplit) {
        Row r = find(stations, "code", codeOrSplit);
        if (r == null) {
            Row split = find(splits, "id", codeOrSplit);
            if (split != null) r = find(stations, "code", split.s("station"));
        }
        return r;
    }

    Row show(int id) {
        return find(shows, "id", String.valueOf(id));
    }
}
