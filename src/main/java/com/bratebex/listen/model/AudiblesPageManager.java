/*
 * Builds the ordered list of rows for a show's episode page from the show, its audibles feed and
 * the selected season. Each call to updateItems clears and refills one list, and getItems hands
 * out that same list, so a holder of it sees every rebuild in place. Rows come in a fixed order:
 * image, optional description, optional sign-in button, optional seasons tab, teaser episodes for
 * non-premium users, the season's episodes each followed by a divider, and a load-more button when
 * the feed has another page.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesPageManager
{
    private ArrayList<PageItem>        items                   = new ArrayList<>();
    private ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Returns the live list rather than a copy; the next updateItems call empties and refills it.
     */
    public ArrayList<PageItem> getItems() { return items; }

    public void updateItems(ShowItem show, AudiblesFeed feed, int currentSeason)
    {
        Log.d("AUD updateItems()");

        // Clearing first keeps repeated calls from appending a second set of rows.
        items.clear();

        Log.d("AUD PageItemType.IMAGE");
        items.add(new PageItem(PageItemType.IMAGE, show));

        if (show.getDescription() != null)
        {
            Log.d("AUD PageItemType.DESCRIPTION");
            items.add(new PageItem(PageItemType.DESCRIPTION, show));
        }

        // The sign-in row appears only when previews and login are both enabled, the user is
        // logged out and the show is not premium-only.
        if(app.isAudioPreviewEnabled() && app.isUserLogInEnabled() && !app.isUserLoggedIn() && !show.isPremiumOnly) {
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));
        }

        if (feed.hasMultipleSeasons())
        {
            Log.d("AUD PageItemType.SEASONS_TAB");
            Log.d("AUD seasons: " + feed.getSeasonNumbers().toString());
            items.add(new PageItem(PageItemType.SEASONS_TAB, feed.getSeasonNumbers()));
            items.add(new PageItem(PageItemType.DIVIDER));
        }

        if (!app.isUserPremium())
        {
            ArrayList<AudibleItem> teasers = feed.getAudiblesTeasers();
            if (teasers != null && teasers.size() > 0)
            {
                // Logged-in users get the no-padding title variant; everyone else gets the padded
                // one.
                items.add(new PageItem((app.isUserLoggedIn() ? PageItemType.TITLE_NO_PADDING : PageItemType.TITLE), app.getLanguageString("audibles_teaser_episodes")));
                items.add(new PageItem(PageItemType.DIVIDER));

                for (AudibleItem a : teasers)
                {
                    Log.d("AUD PageItemType.AUDIBLE");
                    items.add(new PageItem(PageItemType.AUDIBLE, a));
                    items.add(new PageItem(PageItemType.DIVIDER));
                }
                // The "all episodes" title is added only when teasers were listed, so it separates
                // them from the season list that follows.
                items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("audibles_all_episodes")));
            }
        }

        Log.d("AUD currentSeason: " + currentSeason);
        // The loop below has no null check, so a null return here would throw; an empty list just
        // yields no episode rows.
        ArrayList<AudibleItem> audibles = feed.getAudiblesBySeason(currentSeason);

        // This divider is added even when the season has no audibles.
        items.add(new PageItem(PageItemType.DIVIDER));

        for (AudibleItem a : audibles)
        {
            Log.d("AUD PageItemType.AUDIBLE");
            items.add(new PageItem(PageItemType.AUDIBLE, a));
            items.add(new PageItem(PageItemType.DIVIDER));
        }

        if (feed.hasNextPage())
        {
            items.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("audibles_load_more_button")));
        }
    }

}
