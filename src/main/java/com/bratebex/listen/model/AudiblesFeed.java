/*
 * Loads pages of a show's episodes, keeps every accepted item from every page in allAudibles, and
 * regroups them by season after each page. The framework-facing overrides record the pagination
 * headers and parse the JSON body; observers then receive either the season map or the exception.
 * Several query methods refill the single shared displayAudibles list and return it, so a later
 * query overwrites what an earlier caller holds. setShow has to be called before parsing for show
 * titles to be stamped on items, and before getAudiblesBySeason for its sorting to apply.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

public class AudiblesFeed extends Feed {
    private Gson gson = new Gson();

    /**
     * Grows across parseData calls; only clear empties it.
     */
    public ArrayList<AudibleItem> allAudibles = new ArrayList<AudibleItem>();
    /**
     * Maps each season number to that season's items, rebuilt from allAudibles on each parse.
     */
    public HashMap<Integer, ArrayList<AudibleItem>> audibles = new HashMap<Integer, ArrayList<AudibleItem>>();
    /**
     * Shared output buffer reused by getAllAudibles, getAudibles, getAudiblesBySeason and
     * updateAllAudibles.
     */
    public ArrayList<AudibleItem> displayAudibles = new ArrayList<AudibleItem>();
    /**
     * Highest season seen across parses, -1 until an item is grouped; parseData does not reset it.
     */
    public int defaultSeason = -1;
    public ShowItem show = null;
    public boolean loaded = false;

    //Pagination stuff
    private int paginationCount = 0;
    /**
     * Page of the response last handled, copied from the previous paginationNext.
     */
    private int paginationCurrent = 0;
    /**
     * Starts at 1 so the first response is treated as page 1; set to 0 when a response carries no
     * Pagination-Next.
     */
    private int paginationNext = 1;
    private int paginationPerPage = 0;
    private int paginationTotal = 0;
    public static final int DEFAULT_SEASON = 1;

    public static final SimpleDateFormat PUBLISHED_AT_SDF =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void startFeed() {
        // Resets the flag so isLoaded reports false until parseData runs again.
        loaded = false;
        super.startFeed();
    }

    public void setLoaded(boolean _loaded) {
        loaded = _loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void handleHeaders(Headers headers) {
        Log.d("AUD handleHeaders()");

        String count = headers.get("Pagination-Count");
        try {
            // A missing or non-numeric header keeps whatever value the field already holds, which
            // is the initial value only on the first response.
            paginationCount = Integer.parseInt(count);
        } catch (Exception e) {
            //Leave default as 0
        }

        // Example: a first response with Pagination-Next 2 sets current to 1 and next to 2; a
        // later response without that header sets current to 2 and next to 0, which ends
        // hasNextPage.
        paginationCurrent = paginationNext;

        if (headers.get("Pagination-Next") != null) {
            String next = headers.get("Pagination-Next");
            try {
                paginationNext = Integer.parseInt(next);
            } catch (Exception e) {
                //Leave default as 1
            }
        } else {
            paginationNext = 0;
        }

        String perPage = headers.get("Pagination-PerPage");
        try {
            paginationPerPage = Integer.parseInt(perPage);
        } catch (Exception e) {
            //Leave default as 0
        }

        String total = headers.get("Pagination-Total");
        try {
            paginationTotal = Integer.parseInt(total);
        } catch (Exception e) {
            //Leave default as 0
        }

        Log.d("AUD Headers");
        Log.d("AUD paginationCurrent: " + paginationCurrent);
        Log.d("AUD paginationNext: " + paginationNext);
    }

    @Override
    public void parseData(final InputStream instream) {
        Log.d("AUD parseData()");
        Log.d("AUD url: " + getUrl());

        // Marked loaded before parsing, so a failed parse still counts as loaded.
        loaded = true;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            // Only the season map is cleared; allAudibles keeps earlier pages, so the rebuilt map
            // covers every page loaded so far.
            audibles.clear();

            Type listType = new TypeToken<ArrayList<AudibleItem>>() {
            }.getType();
            ArrayList<AudibleItem> audiblesList = gson.fromJson(reader, listType);

            boolean isAppPremium = ListenMainApplication.getInstance().isAppPremium();
            for (AudibleItem audibleItem : audiblesList) {
                // Premium-only items are dropped unless the app is premium.
                if (isAppPremium || !audibleItem.isPremiumOnly) {
                    allAudibles.add(audibleItem);
                }
            }

            //Sort the ArrayList
            Collections.sort(allAudibles, new Comparator<AudibleItem>() {
                public int compare(AudibleItem audibleItem1, AudibleItem audibleItem2) {
                    int result = 0;
                    // Newest first. Items whose publishedAt fails to parse sort after all dated
                    // items and compare as equal to each other.
                    Date date1 = parsePublishedAt(audibleItem1.publishedAt);
                    Date date2 = parsePublishedAt(audibleItem2.publishedAt);
                    if (date1 != null && date2 != null) {
                        result = date2.compareTo(date1);
                    } else if (date1 != null) {
                        result = -1;
                    } else if (date2 != null) {
                        result = 1;
                    }

                    return result;
                }
            });


            //Split the ArrayList into a HashMap keyed by Season
            int s;
            // Each item gets the show title and goes under its podcast season number, or under
            // DEFAULT_SEASON when it has no podcast episode. Because allAudibles is already
            // sorted, every season list keeps newest-first order.
            for (AudibleItem audibleItem : allAudibles) {
                //Add show String
                if (show != null) {
                    audibleItem.show = show.title;
                }

                if (audibleItem.podcastEpisode != null) {
                    s = audibleItem.podcastEpisode.podcastSeasonNumber;
                } else {
                    s = DEFAULT_SEASON;
                }

                // Example: items in seasons 1 and 3 leave defaultSeason at 3.
                if (s > defaultSeason) {
                    defaultSeason = s;
                }

                ArrayList<AudibleItem> episodes = audibles.get(s);
                if (episodes == null) {
                    episodes = new ArrayList<AudibleItem>();
                    Log.d("AUD Adding season: " + s);
                    audibles.put(s, episodes);
                }

                episodes.add(audibleItem);
            }

            Log.d("AUD allAudibles.size(): " + allAudibles.size());
        } catch (Exception e) {
            // Any failure, malformed JSON included, reaches observers as the exception object
            // instead of the map.
            Log.e("AUD Exception: " + e.getMessage());
            e.printStackTrace();
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(audibles);
    }

    /**
     * Returns null for null or unparsable text, which lets the comparator above place undated
     * items last.
     */
    private static Date parsePublishedAt(String publishedAt) {
        try {
            return PUBLISHED_AT_SDF.parse(publishedAt);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Leaves the season map, defaultSeason and pagination state untouched.
     */
    public void clear() {
        allAudibles.clear();
    }

    public void updateAllAudibles() {
        Log.d("AUD updateAllAudibles()");

        displayAudibles.clear();
        if (allAudibles != null) {
            // Copies allAudibles into displayAudibles in its sorted order.
            displayAudibles.addAll(allAudibles);
        }
    }

    public ArrayList<AudibleItem> getAllAudibles() {
        Log.d("AUD getAudibles()");

        displayAudibles.clear();
        if (allAudibles != null) {
            displayAudibles.addAll(allAudibles);
        }

        return displayAudibles;
    }

    public boolean hasAudibles() {
        return (allAudibles != null && allAudibles.size() > 0);
    }

    public ArrayList<AudibleItem> getAudibles(AudibleOnDemandItem currentOnDemand, int maxAudibles, String stationCode) {
        Log.d("AUD getAudibles()");
        Log.d("AUD maxAudibles: " + maxAudibles);
        Log.d("AUD stationCode: " + stationCode);

        displayAudibles.clear();

        if (allAudibles != null) {
            for (AudibleItem audibleItem : allAudibles) {
                // A null stationCode matches every station. The item now playing is skipped by
                // comparing its string id with the candidate's id turned into text.
                if ((stationCode == null || stationCode.equals(audibleItem.getStationCode())) &&
                        (currentOnDemand == null || !currentOnDemand.id.equals(String.valueOf(audibleItem.getId())))) {
                    displayAudibles.add(audibleItem);

                    // Example: maxAudibles 3 stops after the third match; 0 or a negative value
                    // never equals the size, so the list is not capped.
                    if (displayAudibles.size() == maxAudibles) {
                        break;
                    }
                }
            }
        }

        return displayAudibles;
    }

    public AudibleItem getAudibleByEpisodeId(int episodeId) {
        Log.d("AUD getAudibleByEpisodeId(" + episodeId + ")");
        if (allAudibles != null) {
            for (AudibleItem audible : allAudibles) {
                // Matches on the numeric getId, whereas getAudibleById compares the string id
                // field through Utils.safeStringCompare.
                if (audible.getId() == episodeId) {
                    return audible;
                }
            }
        }
        return null;
    }

    public AudibleItem getAudibleById(String audibleId) {
        Log.d("AUD getAudibleById(" + audibleId + ")");

        //Look through all audibles, not a given season
        for (AudibleItem a : allAudibles) {
            if (Utils.safeStringCompare(a.id, audibleId)) {
                return a;
            }
        }
        return null;
    }

    public ArrayList<AudibleItem> getAudiblesTeasers() {
        Log.d("AUD getAudiblesTeasers()");

        // Returns a fresh list rather than displayAudibles, so callers may keep it across later
        // queries.
        ArrayList<AudibleItem> teasers = new ArrayList<AudibleItem>();
        for (AudibleItem a : allAudibles) {
            if (a.isTeaser()) {
                teasers.add(a);
            }
        }
        return teasers;
    }

    public ArrayList<AudibleItem> getAudiblesBySeason(int season) {
        Log.d("AUD getAudiblesBySeason(" + season + ")");

        displayAudibles.clear();

        // A season missing from the map leaves the list empty.
        if (audibles.containsKey(season)) {
            displayAudibles.addAll(audibles.get(season));
        }

        if (show != null) {
            Log.d("AUD show.type: " + show.type);
            // The show type picks the order: boxset, listenagain and episodic podcasts sort
            // descending by getPubDate text, and serial podcasts sort ascending. Other types, or
            // no show, keep the newest-first order from parseData.
            if (show.type.equals("boxset")) {
                Collections.sort(displayAudibles, boxsetComparator);
            } else if (show.type.equals("listenagain")) {
                Collections.sort(displayAudibles, listenAgainComparator);
            } else if (show.type.equals("podcast")) {
                if (show.podcastChannel.podcastChannelEpisodeType.equals("serial")) {
                    Collections.sort(displayAudibles, podcastSerialComparator);
                } else {
                    Collections.sort(displayAudibles, podcastEpisodicComparator);
                }
            }
        }

        return displayAudibles;
    }

    public boolean hasMultipleSeasons() {
        return (audibles.size() > 1);
    }

    public int getDefaultSeason() {
        return defaultSeason;
    }

    public ArrayList<Integer> getSeasonNumbers() {
        Log.d("AUD getSeasonNumbers()");

        ArrayList<Integer> seasons = new ArrayList<Integer>();

        for (Map.Entry s : audibles.entrySet()) {
            // Keys come back unordered from the HashMap; the sort below fixes their order.
            seasons.add((Integer) s.getKey());
        }

        // Example: seasons 1, 3 and 2 become [3, 2, 1, -1]; -1 is always appended last, even when
        // there are no seasons.
        Collections.sort(seasons, Collections.reverseOrder());
        seasons.add(-1);

        return seasons;
    }

    public void setShow(ShowItem _show) {
        show = _show;
    }

    public int getNextPage() {
        return paginationNext;
    }

    public boolean hasNextPage() {
        boolean hasNext = false;

        // True only while the server's next page is beyond the page just handled.
        if (paginationNext > paginationCurrent) {
            hasNext = true;
        }

        return hasNext;
    }

    /**
     * Orders by the text from getPubDate with the second item first, which gives descending order;
     * the listen-again and episodic comparators below use the same key and direction.
     */
    private Comparator<AudibleItem> boxsetComparator =
            new Comparator<AudibleItem>() {
                public int compare(AudibleItem audibleItem1, AudibleItem audibleItem2) {
                    int result = 0;
                    result = audibleItem2.getPubDate().compareTo(audibleItem1.getPubDate());
                    return result;
                }
            };

    private Comparator<AudibleItem> listenAgainComparator =
            new Comparator<AudibleItem>() {
                public int compare(AudibleItem audibleItem1, AudibleItem audibleItem2) {
                    int result = 0;
                    result = audibleItem2.getPubDate().compareTo(audibleItem1.getPubDate());
                    return result;
                }
            };

    private Comparator<AudibleItem> podcastEpisodicComparator =
            new Comparator<AudibleItem>() {
                public int compare(AudibleItem audibleItem1, AudibleItem audibleItem2) {
                    int result = 0;
                    result = audibleItem2.getPubDate().compareTo(audibleItem1.getPubDate());
                    return result;
                }
            };

    /**
     * Uses the same getPubDate key with the first item first, which gives ascending order for
     * serial podcasts.
     */
    private Comparator<AudibleItem> podcastSerialComparator =
            new Comparator<AudibleItem>() {
                public int compare(AudibleItem audibleItem1, AudibleItem audibleItem2) {
                    int result = 0;
                    result = audibleItem1.getPubDate().compareTo(audibleItem2.getPubDate());
                    return result;
                }
            };
}
