/*
 * Downloads a JSON array of stations, parses it with Gson into `stations`, and builds lookups by
 * station code and by station name. After each parse, observers get either the parsed list or the
 * `JsonSyntaxException`. The query methods filter `stations` by type, brand or premium flag.
 * `getStations` and `getStationsByBrand` refill shared lists that are kept between calls, so
 * callers receive the same list objects each time.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StationListFeed extends Feed {
    private Gson gson = new Gson();

    /**
     * Replaced as a whole on each parse; may be null if the JSON body is `null`.
     */
    public ArrayList<StationListItem> stations = new ArrayList<>();
    /**
     * Shared result list refilled by `getStations`; it is also emptied by the brand lookups below.
     */
    public ArrayList<StationListItem> displayStations = new ArrayList<>();

    public ArrayList<StationListItem> displayBrandStations = new ArrayList<>();

    public HashMap<String, StationListItem> stationsMap = new HashMap<>();
    public HashMap<String, StationListItem> stationsNameMap = new HashMap<>();

    public boolean loaded = false;

    /**
     * Drops the code lookup and clears the loaded flag before a new URL is fetched.
     */
    @Override
    public void setUrl(String url) {
        stationsMap.clear();
        loaded = false;
        super.setUrl(url);
    }

    @Override
    public void parseData(final InputStream instream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            stations = gson.fromJson(reader, new TypeToken<ArrayList<StationListItem>>() { }.getType());
            // The lookups are rebuilt only for a non-empty list; for a duplicate code or name the
            // later item wins.
            if (stations != null && stations.size() > 0) {
                stationsMap.clear();
                stationsNameMap.clear();
                for (StationListItem item: stations) {
                    stationsMap.put(item.stationCode, item);
                    stationsNameMap.put(item.stationName, item);
                }
            }
            // Set even when the list is empty or null, so it means the parse finished, not that
            // stations exist.
            loaded = true;
        } catch (JsonSyntaxException e) {
            // On bad JSON, `stations` and `loaded` keep their previous values and observers
            // receive the exception.
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(stations);
    }

    /**
     * Updates only the code lookup; `stations` and the name lookup do not change.
     */
    public void setStationListItem(StationListItem si) {
        stationsMap.put(si.stationCode, si);
    }

    public StationListItem getStationListItem(String siCode) {
        return stationsMap.get(siCode);
    }

    /**
     * Linear scan by numeric id, returning the first match or null.
     */
    public StationListItem getStationListItem(int siId) {
        if (stations == null) {
            return null;
        }
        for (StationListItem item: stations) {
            if (item.stationId == siId) {
                return item;
            }
        }
        return null;
    }

    public StationListItem getStationListItemByName(String siName) {
        return stationsNameMap.get(siName);
    }

    /**
     * Unknown codes get a 60-second delay.
     */
    public int getStationStreamDelaySecs(String siCode) {
        if (stationsMap.containsKey(siCode)) {
            return stationsMap.get(siCode).stationStreamDelay;
        } else {
            return 60;
        }
    }

    public NowPlayingItem getNowPlayingItem(String siCode) {
        Log.d("NOW getNowPlayingItem(" + siCode + ")");
        if (stationsMap.containsKey(siCode)) {
            return stationsMap.get(siCode).toNowPlayingItem();
        } else {
            return null;
        }
    }

    /**
     * When `stations` is null or empty, the list left from the previous call is returned
     * unchanged.
     */
    public ArrayList<StationListItem> getStations() {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem item: stations) {
                if (item.stationType.equals("radio")) {
                    displayStations.add(item);
                }
            }
        }

        return displayStations;
    }

    /**
     * True if either list has items, so stations from an earlier parse still count.
     */
    public boolean hasStations() {
        return (stations != null && stations.size() > 0) || (displayStations != null && displayStations.size() > 0);
    }

    public ArrayList<StationListItem> getStationsByBrand(String brand) {
        if (stations != null && stations.size() > 0) {
            displayBrandStations.clear();
            for (StationListItem item: stations) {
                if (item.isBrand(brand)) {
                    displayBrandStations.add(item);
                }
            }
        }

        // Sorted by ascending `brandOrder`; `Collections.sort` is stable, so ties keep feed order.
        Collections.sort(displayBrandStations, new BrandComparator());

        return displayBrandStations;
    }

    /**
     * Builds a new list on each call, holding items whose `premiumOnlyStation` equals 1.
     */
    public List<StationListItem> getPremiumStations() {
        List<StationListItem> premiumStations = new ArrayList<>();
        if (stations != null && stations.size() > 0) {
            for (StationListItem item: stations) {
                if (item.premiumOnlyStation == 1) {
                    premiumStations.add(item);
                }
            }
        }
        return premiumStations;
    }

    /**
     * Returns the brand code of the first item of any type for the brand, or "" if none matches;
     * as a side effect it empties `displayStations`.
     */
    public String getStationBrandCode(String brand) {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem item: stations) {
                if (item.isBrand(brand)) {
                    return item.getBrandCode();
                }
            }
        }

        return "";
    }

    /**
     * Matches only radio items by exact code and returns null, not "", when none match.
     */
    public String getStationBrandCodeByStationCode(String stationCode) {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem item: stations) {
                if (item.stationType.equals("radio") && item.stationCode.equals(stationCode)) {
                    return item.getBrandCode();
                }
            }
        }

        return null;
    }

    /**
     * Returns the name of the first radio item for the brand, or "" when none matches.
     */
    public String getStationBrandName(String brand) {
        if (stations != null && stations.size() > 0) {
            displayStations.clear();
            for (StationListItem item: stations) {
                if (item.stationType.equals("radio") && item.isBrand(brand)) {
                    return item.stationName;
                }
            }
        }

        return "";
    }

    public boolean isLoaded() {
        return loaded;
    }

    public class BrandComparator implements Comparator<StationListItem> {
        @Override
        public int compare(StationListItem a, StationListItem b) {
            // `Integer.compare` gives the ordering without the overflow that subtracting two ints
            // could cause.
            return Integer.compare(a.brandOrder, b.brandOrder);
        }
    }

}
