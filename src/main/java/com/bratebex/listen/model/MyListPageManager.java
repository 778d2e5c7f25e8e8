/*
 * Builds the rows of a saved-items list from on-demand items, optionally headed by a sort row that
 * uses the sort last set with setCurrentSort.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyListPageManager {
    private Sort currentSort = Sort.ADDED;
    private ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Each item yields an AUDIBLE row followed by a DIVIDER row, so three items give six rows, or
     * seven with the sort row. Sorting happens only when sortFirstItem is set, and it reorders the
     * passed list itself.
     */
    public ArrayList<PageItem> getItems(List<AudibleOnDemandItem> clonedList, boolean sortFirstItem) {
        Log.d("updateItems()");
        ArrayList<PageItem> items = new ArrayList<>();

        if (sortFirstItem) {
            items.add(new PageItem(PageItemType.SORT, currentSort.getLanguageStringName()));
            Collections.sort(clonedList, currentSort.getAudibleComparator());
        }

        for(AudibleOnDemandItem audible : clonedList) {
            items.add(new PageItem(PageItemType.AUDIBLE, audible));
            items.add(new PageItem(PageItemType.DIVIDER));
        }

        return items;
    }

    public void setCurrentSort(Sort currentSort) { this.currentSort = currentSort; }
}
