/*
 * Builds the flat list of rows for the shows page. First comes an optional highlighted section,
 * with its header and one row per highlighted show, then the main header and one row per show.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class ShowPageManager {

	protected ArrayList<PageItem> items = new ArrayList<PageItem>();

	protected ListenMainApplication app = ListenMainApplication.getInstance();

	/**
	 * Returns the live list, which the next updateItems clears and refills.
	 */
	public ArrayList<PageItem> getItems() {
		return items;
	}
	
	/**
	 * appShows must be non-null; appHighlightedShows may be null or empty, and then the
	 * highlighted section is left out.
	 */
	public void updateItems(ArrayList<ShowItem> appShows, ArrayList<ShowItem> appHighlightedShows) {
		Log.d("15M updateItems()");
				
		// Clear list
		items.clear();

		if( appHighlightedShows != null && appHighlightedShows.size() > 0 )
		{
			items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("shows_highlighted_header")));

			for(ShowItem highlightedShow : appHighlightedShows) {
				items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, highlightedShow));
			}
		}

		// Add title
		items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("shows_header")));

		// Add show items
		for( int i=0;i<appShows.size();i++ )
			items.add(new PageItem(PageItemType.SHOW, appShows.get(i), i % 2 == 0 ? 0 : 1));
	}
}
