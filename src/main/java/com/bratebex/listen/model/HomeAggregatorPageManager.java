/*
 * Builds the ordered rows of an aggregator-style home screen, replacing the parent's layout. The
 * order is: top promos, a live-listen header, the stations the user may play, a continue-listening
 * row, a featured-podcast carousel, recommended blocks with ads interleaved, and a closing
 * divider. updateItems clears and refills the inherited items list in place, so getItems reflects
 * the last call.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

public class HomeAggregatorPageManager extends HomePageManager {

	public HomeAggregatorPageManager(){
		super();
		// Reassigns the same application instance that the superclass constructor already set.
		app = ListenMainApplication.getInstance();
	}

	public ArrayList<PageItem> getItems(){
		return items;
	}

	public void updateItems(ArrayList<StationListItem> appStations, ArrayList<BlockItem> highlightedBlocks, ArrayList<BlockItem> blocks){
		items.clear();
		// One highlighted block becomes a single PROMO_TOP row. Two or more become PROMO_TOP rows
		// wrapped inside one PROMO_TOP_LIST row.
		if (highlightedBlocks != null && highlightedBlocks.size() > 0){
			if (highlightedBlocks.size() == 1){
				items.add(new PageItem(PageItemType.PROMO_TOP, highlightedBlocks.get(0)));
			} else {
				ArrayList<PageItem> subList = new ArrayList<>();
				for (BlockItem b : highlightedBlocks){
					PageItem pgItem = new PageItem(PageItemType.PROMO_TOP, b);
					subList.add(pgItem);
				}
				items.add(new PageItem(PageItemType.PROMO_TOP_LIST, subList, false));
			}
		}
		items.add(new PageItem(PageItemType.LISTEN_LIVE, app.getLanguageString("home_featured_stations_header"), app.getLanguageString("home_all_stations_button")));

		// appStations must not be null because it is iterated directly. Premium stations are
		// hidden unless the app itself is premium.
		for (StationListItem station : appStations){
			if (!station.isPremium() || app.isAppPremium())
				items.add(new PageItem(PageItemType.STATION, station));
		}

		// Unlike the parent, this row does not also require the shows feed to have shows.
		if (ListeningManager.getInstance().containsAudibles()){
			items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
		}

		ArrayList<ShowItem> highlightedShows = app.showsFeed.getHighlightedPodcasts();
		if (highlightedShows != null && highlightedShows.size() > 0) {
			items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
			ArrayList<PageItem> theList = new ArrayList<>();
			for (ShowItem show : highlightedShows) {
				// Each highlighted show becomes a row built with 2 as its third argument. A
				// divider row closes the list before it is wrapped into one
				// PODCAST_HIGHLIGHTED_LIST.
				PageItem pItem = new PageItem(PageItemType.PODCAST_HIGHLIGHTED, show, 2);
				theList.add(pItem);
			}
			theList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
			items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, theList, false));
		}

		// This standalone ad and the interleaved ads below never both appear: this one needs an
		// empty or null block list, and the interleaved ones need at least one block.
		if ((blocks == null || blocks.size() == 0) && app.hasAdUnitId()){
			items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.getAdUnitId()));
		}

		if (blocks != null && blocks.size() > 0) {
			items.add(new PageItem(PageItemType.TITLE,app.getLanguageString("home_recommends_header").replace("#STATION#", app.getBrandName())));
			for (int i = 0; i < blocks.size(); i++) {
				if (app.hasAdUnitId()){
					// Uses the same ad slots as HomePageManager, but every block is added, audio
					// promos included, whatever the shows feed holds.
					if (blocks.size() >= HomePageManager.AD_LONG_LIST_MIN && i == HomePageManager.AD_LONG_LIST_IDX)
						items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
					else if (blocks.size() >= HomePageManager.AD_SHORT_LIST_MIN && blocks.size() < HomePageManager.AD_LONG_LIST_MIN && i == HomePageManager.AD_SHORT_LIST_IDX)
						items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
				}
				BlockItem block = blocks.get(i);
				items.add(new PageItem(block.getType(), block));
			}
		}

		// The divider is added even when there are no blocks or shows.
		items.add(new PageItem(PageItemType.LARGE_DIVIDER));

	}

}
