/*
 * Builds the rows shown under the player. These are up to MAX_ITEMS related audibles from the
 * audibles feed, separated by dividers, with a sign-in button and a view-all button where they
 * apply, or a loading row while the feed has not loaded. updateItems refills the single list that
 * getItems returns, and clearItems empties it.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class NowPlayingPageManager {

	// Constants ///////////////////////////////////////////////////////////////////////////////////
	private final static int MAX_ITEMS = 4;
	// Members /////////////////////////////////////////////////////////////////////////////////////
	private ArrayList<PageItem> items = new ArrayList<>();
	private ListenMainApplication app = ListenMainApplication.getInstance();

	// Methods /////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<PageItem> getItems() {
		return items;
	}

	public void updateItems(final AudiblesFeed audiblesFeed, final String stationCode) {
        Log.d("AUD updateItems()");

        AudibleOnDemandItem currentAudible = null;

        // The current playlist entry is passed to the feed along with the station code; with an
        // empty playlist it stays null.
        if (app.playlist.size() != 0) currentAudible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);

		items.clear();

        if (audiblesFeed.isLoaded()) {
            ArrayList<AudibleItem> audibles = audiblesFeed.getAudibles(currentAudible, MAX_ITEMS, stationCode);

            Log.d("AUD audibles.size(): " + audibles.size());

            if (audibles.size() > 0) {
                for(AudibleItem audible : audibles) {
                    Log.d("AUD PageItemType.AUDIBLE");

                    // The first audible gets the very large divider and, when audio preview and
                    // user login are both enabled, the sign-in button. Later audibles each get a
                    // large divider.
                    if (items.size() == 0) {
                        items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));

                        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled())
                            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));
                    } else items.add(new PageItem(PageItemType.LARGE_DIVIDER));

                    items.add(new PageItem(PageItemType.AUDIBLE, audible));
                }

                // The view-all button appears only when exactly MAX_ITEMS come back. For example,
                // four audibles with sign-in off give eleven rows: a very large divider, an
                // audible, three large-divider-and-audible pairs, a very large divider, view-all
                // and a very large divider. A loaded feed with no audibles leaves the list empty.
                if (audibles.size() == MAX_ITEMS) {
                    Log.d("AUD PageItemType.VIEW_ALL_BUTTON");
                    items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));
                    items.add(new PageItem(PageItemType.VIEW_ALL_BUTTON, app.getLanguageString("now_playing_view_all")));
                    items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));
                }
            }
        } else {
            Log.d("AUD PageItemType.LOADING");
            items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));
            items.add(new PageItem(PageItemType.LOADING_RELATED, app.getLanguageString("now_playing_loading_related")));
        }
	}

	public void clearItems() {
        items.clear();
	}
}
