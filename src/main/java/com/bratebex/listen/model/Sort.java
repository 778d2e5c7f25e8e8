/*
 * Defines the sort options, each carrying a language string name, and hands out comparators for
 * show, track and audible lists. The string name decides which comparator a constant yields. The
 * comparators are inner classes that sort by title, latest episode, track start time, added order,
 * publication time or expiry.
 */
package com.bratebex.listen.model;

import java.util.Comparator;

public enum Sort {

    NEW_ACTIVITY("sort_activity"),
    AZ("sort_az"),
    ADDED("sort_added"),
    PUBLISHED("sort_published"),
    EXPIRY("sort_expiry"),
    TRACK_PLAYED("track_played");

    /**
     * Besides naming the display string, this value picks the comparator in the getters below.
     */
    private String languageStringName;

    Sort(String mLanguageStringName) {
        languageStringName = mLanguageStringName;
    }

    public String getLanguageStringName() {
        return languageStringName;
    }

    // Compare for show list
    public Comparator<ShowItem> getComparator() {
        // Only NEW_ACTIVITY yields the activity order; every other constant sorts shows A-Z.
        if (languageStringName.equals("sort_activity")) {
            return new ShowNewActivityComparator();
        } else {
            // Sort A-Z
            return new ShowAZComparator();
        }
    }

    // Compare for track list
    public Comparator<TracklistItem> getTrackComparator() {
        // Every constant gives the same order for tracks, ascending by start position.
        return new TrackTimeComparator();
    }

    // Compare for audible list
    public Comparator<AudibleOnDemandItem> getAudibleComparator() {
        // ADDED and PUBLISHED get their own order; all other constants, AZ included, fall back to
        // expiry order.
        if (languageStringName.equals("sort_added")) {
            return new AudibleAddedComparator();
        } else if (languageStringName.equals("sort_published")) {
            return new AudiblePublishedComparator();
        } else {
            return new AudibleExpiryComparator();
        }
    }

    public class TrackTimeComparator implements Comparator<TracklistItem> {
        @Override
        public int compare(TracklistItem item1, TracklistItem item2) {
            return (int) (item1.startPositionMs - item2.startPositionMs);
        }
    }

    public class AudibleAddedComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem item1, AudibleOnDemandItem item2) {
            // Descending by order, so an item with order 5 comes before one with order 3.
            return item2.order - item1.order;
        }
    }

    public class AudiblePublishedComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem item1, AudibleOnDemandItem item2) {
            // Arguments are swapped so the newest publication comes first.
            return Long.compare(item2.getPubDateMs(), item1.getPubDateMs());
        }
    }

    public class AudibleExpiryComparator implements Comparator<AudibleOnDemandItem> {
        @Override
        public int compare(AudibleOnDemandItem item1, AudibleOnDemandItem item2) {
            // Earliest expiry first.
            return item1.getExpiryDate().compareTo(item2.getExpiryDate());
        }
    }

    public class ShowAZComparator implements Comparator<ShowItem> {
        @Override
        public int compare(ShowItem arg0, ShowItem arg1) {
            return arg0.title.toLowerCase().trim().compareTo(arg1.title.toLowerCase().trim());
        }
    }

    public class ShowNewActivityComparator implements Comparator<ShowItem> {

        @Override
        public int compare(ShowItem arg0, ShowItem arg1) {
            int compare = 0;
            try {
                // Arguments are swapped for newest-episode-first; if either date call throws,
                // compare stays 0 and the pair counts as equal.
                int compareObj = arg1.getLastEpisodePublishedDate().compareTo(arg0.getLastEpisodePublishedDate());
                compare = compareObj;
            } catch (Exception ex) {
            }
            return compare;
        }
    }

}
