package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.BrandPageManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Page of one brand in the aggregator apps: the brand's stations (by brand order), the promo blocks
 * and a button to the brand's shows, which app.brandShowsFeed loads for this brand. Rows come from
 * BrandPageManager and are shown with the home page's adapter and listeners.
 */
public class BrandFragment extends HomeFragment {

    private static final String ARG_BRAND_CODE = "brandCode";

    private String brandCode;

    public static Fragment newInstance(String brandCode) {
        BrandFragment fragment = new BrandFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND_CODE, brandCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HomePageManager createPageManager() {
        return new BrandPageManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandCode = getArguments() != null ? getArguments().getString(ARG_BRAND_CODE) : null;
        Log.d("BRA brandCode: " + brandCode);

        // The shows of this brand, for the SHOWS row and BrandShowsFragment.
        app.brandShowsFeed.stopFeed();
        app.brandShowsFeed.setUpdateInterval(-1);
        app.brandShowsFeed.setMaxLoadErrors(0);
        app.brandShowsFeed.setUrl(APIManager.getBrandShowsUrl(brandCode));
        app.brandShowsFeed.startFeed();
    }

    @Override
    protected void setListeners(HomeAdapter adapter) {
        super.setListeners(adapter);
        adapter.setShowsButtonListener(onShowsButtonListener);
    }

    @Override
    protected void updateItems() {
        ArrayList<StationListItem> stations = app.appStationsFeed.getStationsByBrand(brandCode);
        homePageManager.updateItems(stations, getOpenHighlightedBlocks(), app.blocksFeed.getBlocks(),
                app.appStationsFeed.getStationBrandName(brandCode), getBrandColor(stations));
    }

    /**
     * The brand colour is the colour of its first station; the app colour stands in when there is
     * none or it cannot be parsed.
     */
    private int getBrandColor(ArrayList<StationListItem> stations) {
        try {
            return Color.parseColor(stations.get(0).stationBrandColour);
        } catch (Exception e) {
            return app.getAppColor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        app.brandShowsFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) return;
        app.brandShowsFeed.addObserver(this);
    }

    @Override
    protected void openMoreStations() {
        addFragmentOnTopWithFade(BrandMoreStationsFragment.newInstance(), false);
    }

    public View.OnClickListener onShowsButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ArrayList<Integer> stationIds = new ArrayList<>();
            for (StationListItem station : app.appStationsFeed.getStationsByBrand(brandCode)) {
                stationIds.add(station.stationId);
            }
            addFragmentOnTop(BrandShowsFragment.newInstance(brandCode, stationIds), false);
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if (observable == app.brandShowsFeed)
            refresh();
        else
            super.update(observable, data);
    }
}
