/*
 * Builds the ordered rows of the standard home screen from stations and content blocks and keeps
 * them in items, which subclasses share and getItems exposes. Each updateItems call clears and
 * refills the list. Premium state, ad unit, language strings and the shows feed come from the
 * application singleton captured in the constructor.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

public class HomePageManager {

	/**
	 * Ad slots for the recommended blocks: a list of at least AD_LONG_LIST_MIN blocks gets an ad
	 * before index AD_LONG_LIST_IDX, and a shorter non-empty list gets one before index
	 * AD_SHORT_LIST_IDX.
	 */
	protected static final int AD_LONG_LIST_MIN = 4;
	protected static final int AD_LONG_LIST_IDX = 3;
	protected static final int AD_SHORT_LIST_MIN = 1;
	protected static final int AD_SHORT_LIST_IDX = 1;

	protected ArrayList<PageItem> items = new ArrayList<>();
	protected ListenMainApplication app = null;
	public HomePageManager(){
		app = ListenMainApplication.getInstance();
	}

	public ArrayList<PageItem> getItems(){
		return items;
	}

	public void updateItems(ArrayList<StationListItem> appStations, ArrayList<BlockItem> highlightedBlocks, ArrayList<BlockItem> blocks){
		items.clear();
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
		// appStations must not be null, because it is iterated below without a check.
		items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_header")));

		for (StationListItem station : appStations){
			if (!station.isPremium() || app.isAppPremium())
				items.add(new PageItem(PageItemType.STATION, station));
		}


		// With no blocks but an ad unit present, this single ad row stands in for the interleaved
		// ones.
		if ((blocks == null || blocks.size() == 0) && app.hasAdUnitId()){
			items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.getAdUnitId()));
		}

        // Read once so that the continue-listening row and the audio-promo filter below agree.
        boolean hasShows = app.showsFeed.hasShows();
		if (hasShows && ListeningManager.getInstance().containsAudibles()){
			items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
		}

        if (blocks != null && blocks.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE,app.getLanguageString("home_recommends_header").replace("#STATION#", app.getBrandName())));
            for (int i = 0; i < blocks.size(); i++) {
                if (app.hasAdUnitId()){
                    // With 5 blocks, i == 3 puts an ad before the fourth block. With 3 blocks, the
                    // first test fails on size and the second puts the ad before the second block.
                    // With 1 block, i never reaches 1, so there is no ad. The ad is added before
                    // the audio-promo check, so it still appears when that block is skipped.
                    if (blocks.size() >= HomePageManager.AD_LONG_LIST_MIN && i == HomePageManager.AD_LONG_LIST_IDX)
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                    else if (blocks.size() >= HomePageManager.AD_SHORT_LIST_MIN && blocks.size() < HomePageManager.AD_LONG_LIST_MIN && i == HomePageManager.AD_SHORT_LIST_IDX)
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                }
                BlockItem block = blocks.get(i);
                // Audio promos are skipped when there are no shows
                if (hasShows || block.getType() != PageItemType.PROMO_AUDIO)
                    items.add(new PageItem(block.getType(), block));
            }
        }

	}

	/**
	 * This five-argument overload does nothing here and leaves items as it was.
	 */
	public void updateItems(ArrayList<StationListItem> appStations, ArrayList<BlockItem> highlightedBlocks, ArrayList<BlockItem> blocks, String globalLabel, int brandColour){}

}
