/*
 * Builds the rows of a brand page into the items list inherited from HomePageManager. Rows come in
 * a fixed order: highlighted promos as one row or a carousel, a station header with one row per
 * station, a shows row when brand shows exist, an ad row when there are no blocks, the recommended
 * blocks with one ad inserted among them, and a closing large divider. Each call clears the list
 * first, and getItems returns that same list.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

public class BrandPageManager extends HomePageManager {

    public BrandPageManager() {
        super();
        app =  ListenMainApplication.getInstance();
    }

    @Override
    public ArrayList<PageItem> getItems() { return items; }

    @Override
    public void updateItems(ArrayList<StationListItem> stationsByBrand, ArrayList<BlockItem> highlightedBlocks, ArrayList<BlockItem> blocks, String brandName, int stationBrandColor)
    {
        items.clear();

        // A single highlighted block becomes one PROMO_TOP row; two or more become PROMO_TOP
        // children wrapped in one PROMO_TOP_LIST row.
        if(highlightedBlocks != null && highlightedBlocks.size() > 0) {
            if(highlightedBlocks.size() == 1) {
                items.add(new PageItem(PageItemType.PROMO_TOP, highlightedBlocks.get(0)));
            } else {
                ArrayList<PageItem> highlightedPageItems = new ArrayList<>();
                for(BlockItem highlightedBlockItem : highlightedBlocks) {
                    PageItem highlightedPageItem = new PageItem(PageItemType.PROMO_TOP, highlightedBlockItem);
                    highlightedPageItems.add(highlightedPageItem);
                }

                items.add(new PageItem(PageItemType.PROMO_TOP_LIST, highlightedPageItems,false));
            }
        }

        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_header")));

        // stationsByBrand must be non-null, since it is iterated without a check.
        for(StationListItem stationListItem : stationsByBrand) {
            items.add(new PageItem(PageItemType.STATION, stationListItem));
        }

        ArrayList<Integer> ids = new ArrayList<>();
        for(StationListItem item : stationsByBrand) {
            ids.add(item.stationId);
        }
        // for brand page show shows appropriate to brand
        if (app.brandShowsFeed.hasShows()) { items.add(new PageItem(PageItemType.SHOWS, brandName, stationBrandColor)); }

        // Ad fallback only when there are no blocks and an ad unit is configured.
        if ((blocks == null || blocks.size() == 0) && app.hasAdUnitId()) { items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.getAdUnitId())); }

        if(blocks != null && blocks.size() > 0)
        {
            // The header's #STATION# placeholder is replaced with the brand name.
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_recommends_header").replace("#STATION#", brandName)));

            for(int i=0; i<blocks.size(); ++i)
            {
                // With four or more blocks the ad goes before the fourth block (i == 3); with two
                // or three it goes before the second. With exactly one block i never reaches 1, so
                // no ad is added. Example: five blocks give block, block, block, ad, block, block.
                if (app.hasAdUnitId()) {
                    if(blocks.size() >= 4 && i==3) {
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                    } else if(blocks.size() >= 1 && blocks.size() < 4 && i==1) {
                        items.add(new PageItem(PageItemType.AD, app.getAdUnitId()));
                    }
                }

                BlockItem block = blocks.get(i);
                PageItemType itemType = block.getType();
                items.add(new PageItem(itemType, block));
            }
        }

        // Added on every call, even when there are no blocks.
        items.add(new PageItem(PageItemType.LARGE_DIVIDER));
    }

}
