/*
 * Turns a JSON array of shows from an input stream into a master list plus derived groupings:
 * featured shows, featured podcasts, listen-again, box sets, podcasts, podcast tag categories and
 * an id lookup map. Each parseData call rebuilds these groupings in one pass, may sort the master
 * list by title, and notifies observers with either the list or the parse exception. Getter
 * methods then filter the groupings by the app's premium state into reused display lists. A
 * separate settings store keeps per-show view times, which decide whether a show counts as having
 * new episodes.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ShowsFeed extends Feed {

    private Gson gson = new Gson();

    /**
     * Master list, replaced on every successful parse; every other list and map holds references
     * to the same ShowItem objects.
     */
    public ArrayList<ShowItem> shows = new ArrayList<>();
    public ArrayList<ShowItem> listenAgain = new ArrayList<>();
    public ArrayList<ShowItem> boxset = new ArrayList<>();
    public ArrayList<ShowItem> podcast = new ArrayList<>();

    public ArrayList<ShowItem> highlightedShows = new ArrayList<>();
    public ArrayList<ShowItem> highlightedPodcasts = new ArrayList<>();
    /**
     * Reused output buffers that the getters clear and refill, so callers receive the same list
     * object on every call.
     */
    public ArrayList<ShowItem> displayShows = new ArrayList<>();
    public ArrayList<ShowItem> displayHighlightedShows = new ArrayList<>();
    public ArrayList<ShowItem> displayHighlightedPodcasts = new ArrayList<>();

    public ArrayList<ShowItem> displayBrandShows = new ArrayList<>();
    public ArrayList<ShowItem> displayBrandHighlightedShows = new ArrayList<>();

    /**
     * Keyed by getId(); when two shows share an id, the one later in the feed overwrites the
     * earlier entry.
     */
    public HashMap<Integer, ShowItem> showsMap = new HashMap<>();
    /**
     * Maps each comma-separated podcast tag to the podcast shows carrying it, rebuilt on each
     * parse.
     */
    public HashMap<String, ArrayList<ShowItem>> podcastCategories = new HashMap<>();

    /**
     * Only read during parseData, so setSortAZ must be called before a parse to affect it.
     */
    private boolean sortAZ = false;

    /**
     * Holds the last view time in milliseconds for each show id; it is reloaded at the start of
     * each parse.
     */
    private Settings showViewDateSettings = new Settings();

    @Override
    public void parseData(InputStream instream) {

        try {
            showViewDateSettings.load(ListenMainApplication.getInstance(), "ShowViewDateSettings");

            // These are emptied before the JSON is read, so on a syntax error they stay empty
            // while shows and showsMap keep their previous contents.
            highlightedShows.clear();
            highlightedPodcasts.clear();
            podcast.clear();
            boxset.clear();
            listenAgain.clear();
            podcastCategories.clear();

            shows = gson.fromJson(new BufferedReader(new InputStreamReader(instream)), new TypeToken<ArrayList<ShowItem>>() {
            } .getType());
            // A null result from Gson is replaced with an empty list so the loop and later size
            // checks still work.
            if (shows == null) {
                shows = new ArrayList<>();
            }

            showsMap.clear();
            // A show can land in several groupings; a featured show with a featured podcast
            // channel goes into highlightedShows, highlightedPodcasts, podcast and its tag
            // categories.
            for (ShowItem show : shows) {
                showsMap.put(show.getId(), show);
                if (show.isFeatured) {
                    highlightedShows.add(show);
                }
                if (show.podcastChannel != null && show.podcastChannel.podcastChannelFeatured == 1) {
                    highlightedPodcasts.add(show);
                }
                if (show.listenAgainShow != null) {
                    listenAgain.add(show);
                }
                if (show.boxSet != null) {
                    boxset.add(show);
                }
                if (show.podcastChannel != null) {
                    podcast.add(show);

                    addPodcastToCategory(show);
                }
            }

            logPodcastCategories();

            // Sort list of shows A-Z
            if (!ListenMainApplication.getInstance().isAggregator() || sortAZ) {
                Collections.sort(shows, new ShowComparator());
            }

        } catch (JsonSyntaxException e) {
            Log.d("IMD", "Exception: " + e.getMessage());

            // Observers get the exception instead of a list, and the return skips the success
            // notification.
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(shows);
    }

    public void setSortAZ(boolean sort) {
        sortAZ = sort;
    }

    public void setShowViewed(ShowItem show) {
        // Stores the current time under the show id; the save runs asynchronously.
        showViewDateSettings.set(show.id, System.currentTimeMillis());
        showViewDateSettings.saveAsync();
    }

    /**
     * Shows without lastEpisodePublishedAt are never new; otherwise, with the last episode at 5000
     * ms, a view at 4000 ms gives true, a view at 6000 ms gives false, and no stored view gives
     * true.
     */
    public boolean hasShowNewEpisodes(ShowItem show) {
        boolean newEpisodes = false;

        if (show.lastEpisodePublishedAt != null) {
            Date lastEpisodeDate = show.getLastEpisodePublishedDate();

            // Has this show ever been viewed?
            if (!showViewDateSettings.contains(show.id)) {
                newEpisodes = true;
            } else {
                // Is the last episode posted after the user viewed the show page?
                if (lastEpisodeDate.getTime() > showViewDateSettings.getLong(show.id)) {
                    newEpisodes = true;
                }
            }
        }

        return newEpisodes;
    }

    public ShowItem getShowItem(String id) {
        try {
            // A non-numeric id throws inside the try and yields null, as does an unknown id.
            return showsMap.get(Integer.parseInt(id));
        } catch (Exception e) {
            return null;
        }
    }

    public ShowItem getShowItem(int id) {
        try {
            return showsMap.get(id);
        } catch (Exception e) {
            return null;
        }
    }

    public ShowItem getShowItem(int id, String type) {
        // Scans the list instead of the map, so it can match a show with a given type even when
        // several shows share an id.
        for (ShowItem show : shows) {
            if (show.getId() == id) {
                if (show.type.equals(type)) {
                    return show;
                }
            }
        }
        return null;
    }

    public ShowItem getShowItemByName(String showName) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByName(" + showName + ")");
        for (ShowItem show : shows) {
            // Returns the first exact, case-insensitive title match in the current order of shows.
            if (show.title.equalsIgnoreCase(showName)) {
                return show;
            }
        }
        return null;
    }

    public ShowItem getShowItemByStationId(int stationId) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByStationId(" + stationId + ")");
        for (ShowItem show : shows) {
            if (show.boxSet != null && show.boxSet.stationId == stationId) {
                return show;
            }
        }
        return null;
    }

    public ShowItem getShowItemByAppUrl(String appUrl) {
        com.renvolia.framework.utils.Log.d("DEEP getShowItemByAppUrl(" + appUrl + ")");
        for (ShowItem show : shows) {
            // Matching uses containment, so a short appUrl returns the first show whose URL
            // includes it.
            if (show.appUrl != null && show.appUrl.contains(appUrl)) {
                return show;
            }
        }
        return null;
    }

    public boolean hasShows() {
        com.renvolia.framework.utils.Log.d("hasShows()");
        return shows.size() != 0;
    }

    public ArrayList<ShowItem> getShows() {
        try {
            // Premium-only shows are dropped unless the app is premium; getPodcastsByRecent
            // refills the same displayShows list, so each call replaces what an earlier caller
            // holds.
            displayShows.clear();
            boolean premiumEnabled = ListenMainApplication.getInstance().isAppPremium();
            for (ShowItem show : shows) {
                if (premiumEnabled || !show.isPremiumOnly) {
                    displayShows.add(show);
                }
            }
        } catch (Exception ex) {
        }
        return displayShows;
    }

    public ArrayList<ShowItem> getHighlightedShows() {
        displayHighlightedShows.clear();
        boolean premiumEnabled = ListenMainApplication.getInstance().isAppPremium();
        for (ShowItem show : highlightedShows) {
            if (premiumEnabled || !show.isPremiumOnly) {
                displayHighlightedShows.add(show);
            }
        }
        return displayHighlightedShows;
    }

    public ArrayList<ShowItem> getHighlightedPodcasts() {
        displayHighlightedPodcasts.clear();
        boolean premiumEnabled = ListenMainApplication.getInstance().isAppPremium();
        for (ShowItem show : highlightedPodcasts) {
            if (premiumEnabled || !show.isPremiumOnly) {
                displayHighlightedPodcasts.add(show);
            }
        }
        return displayHighlightedPodcasts;
    }

    public ArrayList<ShowItem> getPodcastsByRecent() {
        // Returns podcasts in feed order without the premium filter, sharing displayShows with
        // getShows.
        displayShows.clear();
        displayShows.addAll(podcast);
        return displayShows;
    }

    private void addPodcastToCategory(ShowItem show) {
        if (show.podcastChannel != null && show.podcastChannel.podcastChannelTags != null && !show.podcastChannel.podcastChannelTags.isEmpty()) {
            boolean premiumEnabled = ListenMainApplication.getInstance().isAppPremium();

            // Split tags by comma
            String[] split = show.podcastChannel.podcastChannelTags.split(",");
            if (split != null && split.length > 0) {
                for (String tag : split) {

                    if (podcastCategories.containsKey(tag)) {
                        ArrayList<ShowItem> currentList = podcastCategories.get(tag);
                        if (premiumEnabled || !show.isPremiumOnly) {
                            currentList.add(show);
                        }
                    } else {
                        ArrayList<ShowItem> currentList = new ArrayList<>();
                        if (premiumEnabled || !show.isPremiumOnly) {
                            currentList.add(show);
                        }
                        podcastCategories.put(tag, currentList);
                    }

                }
            }
        }
    }

    /**
     * Returns the live map, which the next parse clears and refills.
     */
    public HashMap<String, ArrayList<ShowItem>> getPodcastCategories() {
        return podcastCategories;
    }

    private void logPodcastCategories() {
        com.renvolia.framework.utils.Log.d("logPodcastCategories()");
        for (String key : podcastCategories.keySet()) {
            com.renvolia.framework.utils.Log.d("category: " + key);
            for (ShowItem item : podcastCategories.get(key)) {
                com.renvolia.framework.utils.Log.d("  " + item.title);
            }
        }
    }

    public boolean hasPodcasts() {
        for (ShowItem item : shows) {
            if (item.podcastChannel != null) {
                return true;
            }
        }
        return false;
    }

    public List<ShowItem> getPremiumShows() {
        List<ShowItem> list = new ArrayList<>();
        // Builds a new list each call and includes premium-only shows whatever the app's premium
        // state.
        if (shows.size() > 0) {
            for (ShowItem item : shows) {
                if (item.isPremiumOnly) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public class ShowComparator implements Comparator<ShowItem> {
        @Override
        public int compare(ShowItem arg0, ShowItem arg1) {
            // Compares lowercased, trimmed titles, so " beta" sorts after "Alpha".
            return arg0.title.toLowerCase().trim().compareTo(arg1.title.toLowerCase().trim());
        }
    }

}
