/*
 * Main screen variant that relabels the shows tab as podcasts, hides two tabs when the shows feed
 * is empty, and maps page numbers to fragments: 0 home aggregator, 1 stations, 2 podcasts, 3 my
 * list, anything else settings. switchPage records the new tab, works out the direction of the
 * change, swaps the root fragment and sends analytics and accessibility events. Selecting the tab
 * already shown instead unwinds its fragment back stack or, when only one entry is left, scrolls
 * it to top.
 */
package com.bratebex.listen.controller.activity;

import android.view.View;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeAggregatorFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.PodcastsFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.utils.AnalyticsManager;

public class MainAggregatorActivity extends MainActivity {

    @Override
    protected void initNavBar() {
        // The base nav setup runs first; the shows tab text and accessibility label are then
        // overridden.
        super.initNavBar();

        txtMenuShows.setText(listenApp.getLanguageString("main_navbar_podcasts"));
        txtMenuShows.setContentDescription(listenApp.getLanguageString("access_podcasts_tab", "access_suffix_tab"));

        // With no shows, the later and shows items are hidden and the weight sum drops to 3 so the
        // remaining items share the bar's width.
        if (!listenApp.showsFeed.hasShows()) {
            navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
            navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);
            navMenu.setWeightSum(3);
        }
    }

    @Override
    public void switchPage(int pageNumber, boolean appendToBackStack) {

        // A different tab: direction comes from comparing indices, e.g. moving from page 3 to page
        // 1 gives currentPage > pageNumber, so goBack is true for setFragmentRoot.
        if (currentPage != pageNumber) {
            boolean goBack;
            if (currentPage > pageNumber) {
                goBack = true;
            } else {
                goBack = false;
                int temp = currentPage;
            }

            // Update current page
            currentPage = pageNumber;

            // Add to back stack
            if (appendToBackStack) tabBackStack.add(pageNumber);

            // Runs after currentPage and tabBackStack have been updated.
            tint();

            // Show the selected fragment
            if (pageNumber == 0) {
                setFragmentRoot(HomeAggregatorFragment.newInstance(), pageNumber, goBack);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
                AnalyticsManager.getInstance().sendPageView("/home/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));

            } else if (pageNumber == 1) {
                setFragmentRoot(StationsFragment.newInstance(), pageNumber, goBack);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0);
                AnalyticsManager.getInstance().sendPageView("/stations/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_all_stations_page"));

            } else if (pageNumber == 2) {
                setFragmentRoot(PodcastsFragment.newInstance(), pageNumber, goBack);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "podcasts", 0);
                AnalyticsManager.getInstance().sendPageView("/podcast/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_podcasts_page"));

            } else if (pageNumber == 3) {
                setFragmentRoot(MyListFragment.newInstance(), pageNumber, goBack);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
                AnalyticsManager.getInstance().sendPageView("/queue/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));

            } else {
                // Any page number other than 0 to 3 lands on settings.
                setFragmentRoot(SettingsFragment.newInstance(), pageNumber, goBack);

                AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
                AnalyticsManager.getInstance().sendPageView("/settings/");
                listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
            }

        } else {
            // Same tab again: stacked fragments are popped synchronously until one entry remains;
            // if there is already only one, the page is scrolled to top instead.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } else {
                scrollToTop(pageNumber);
            }
        }

        // Runs on every call, whether or not the tab changed.
        updateToolbarParent(1);
    }

    @Override
    public void scrollToTop(int pageNumber) {
        // Uses the same page mapping as switchPage, with page 0 resolved through
        // HomeFragment.getInstance() and each page using its fragment's static instance.
        if (pageNumber == 0) {
            HomeFragment.getInstance().scrollToTop();
        } else if (pageNumber == 1) {
            StationsFragment.getInstance().scrollToTop();
        } else if (pageNumber == 2) {
            PodcastsFragment.getInstance().scrollToTop();
        } else if (pageNumber == 3) {
            MyListFragment.getInstance().scrollToTop();
        } else {
            SettingsFragment.getInstance().scrollToTop();
        }
    }
}
