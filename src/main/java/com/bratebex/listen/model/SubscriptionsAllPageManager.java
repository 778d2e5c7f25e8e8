package com.bratebex.listen.model;

import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionsAllPageManager {
    private Sort currentSort = Sort.NEW_ACTIVITY;

    /**
     * A sort row, then every subscribed show (filtered ones too) in the current order. The sort
     * row's title is the language-string name of the sort.
     */
    public ArrayList<PageItem> getItems() {
        Log.d("SUB getItems()");
        ArrayList<PageItem> items = new ArrayList<>();

        List<ShowItem> shows = SubscriptionsManager.getInstance().getSubscribedShows(false);
        items.add(new PageItem(PageItemType.SORT, currentSort.getLanguageStringName()));
        Collections.sort(shows, currentSort.getComparator());

        for (ShowItem show : shows) {
            items.add(new PageItem(PageItemType.SHOW, show));
        }

        return items;
    }

    public void setCurrentSort(Sort currentSort) { this.currentSort = currentSort; }
}
