/*
 * Builds the flat list of rows shown on the podcasts page from the application's shows feed and a
 * list of shows passed in by the caller. updateItems rebuilds the shared items list from scratch
 * in a fixed order: the page title, an optional featured section, one section per category sorted
 * by name, then every passed-in show. getItems returns that same list, so a caller's reference
 * reflects each rebuild.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "RedundantSuppression", "rawtypes", "unchecked"})
public class PodcastsPageManager {

    // Reused across calls, because updateItems clears and refills it instead of replacing it, so a
    // reference obtained from getItems stays valid.
    private ArrayList<PageItem> items = new ArrayList<>();

    private ListenMainApplication app = ListenMainApplication.getInstance();

    public PodcastsPageManager() {

    }

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems(final ArrayList<ShowItem> appShows) {
        Log.d("15M updateItems()");

        items.clear();
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("main_navbar_podcasts")));

        //Add highlighted podcasts
        ArrayList<ShowItem> highlighted;
        highlighted = app.showsFeed.getHighlightedPodcasts();
        // The featured header and list are added only when the feed returns at least one show; all
        // featured shows share one list row that ends with a divider.
        if (highlighted != null && highlighted.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
            ArrayList<PageItem> pi = new ArrayList<>();
            for (ShowItem si : highlighted) {
                pi.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, si, 2));
            }
            pi.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
            items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, pi, false));
        }

        // Add podcast categories
        HashMap<String, ArrayList<ShowItem>> categories = app.showsFeed.getPodcastCategories();
        if (categories != null && !categories.isEmpty()) {
            List<String> categoryNames = new ArrayList<>(categories.keySet());
            // Map key order is unspecified, so names are sorted case-insensitively for a stable
            // order, e.g. "news", "Comedy" becomes "Comedy", "news".
            Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
            for (String name : categoryNames) {
                items.add(new PageItem(items.size() == 0 ? PageItemType.TITLE : PageItemType.TITLE_NO_PADDING, name));
                ArrayList<ShowItem> shows = categories.get(name);
                // One or two shows become separate rows with index 0 and 1; three or more, and
                // also zero, fall to the default branch, where an empty category yields a list
                // holding only the divider.
                switch (shows.size()) {
                    case 1:
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, shows.get(0), 0));
                        break;
                    case 2:
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, shows.get(0), 0));
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, shows.get(1), 1));
                        break;
                    default:
                        ArrayList<PageItem> pi = new ArrayList<>();
                        for (ShowItem si : shows) {
                            pi.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, si, 2));
                        }
                        pi.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, pi, true));
                        break;
                }
            }
        }

        // Add all podcasts
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("podcasts_all_podcasts_header")));
        int c;
        for (c = 0; c < appShows.size(); c++) {
            // The last argument alternates by position: shows 0, 2 and 4 get 0, while shows 1 and
            // 3 get 1.
            items.add(new PageItem(PageItemType.PODCAST, appShows.get(c), c % 2 == 0 ? 0 : 1));
        }
    }

}
