/*
 * Reuses HomeFragment's flow but plugs in HomeAggregatorPageManager as the row builder, sends the
 * more-stations button to AllStationsFragment, and on a station tap changes station, switches to
 * the item's brand and refreshes. It keeps its own static instance beside the one HomeFragment
 * sets, and both point at the fragment whose view is alive.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import com.bratebex.listen.model.HomeAggregatorPageManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.StationListItem;

/**
 * Home page of the aggregator apps: the HomeFragment page built by HomeAggregatorPageManager
 * (featured stations with an "all stations" button, highlighted podcasts). Choosing a station
 * also opens its brand page.
 */
public class HomeAggregatorFragment extends HomeFragment {

    public static HomeAggregatorFragment newInstance() {
        HomeAggregatorFragment fragment = new HomeAggregatorFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static HomeAggregatorFragment instance;
    public static HomeAggregatorFragment getInstance() { return instance; }

    @Override
    protected HomePageManager createPageManager() {
        return new HomeAggregatorPageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set after super.onCreateView, which has already pointed HomeFragment's instance at this
        // same object.
        instance = this;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared only if it is still this fragment, so destroying an older view never wipes a
        // newer fragment's reference.
        if (instance == this)
            instance = null;
    }

    @Override
    protected void openMoreStations() {
        addFragmentOnTopWithFade(AllStationsFragment.newInstance(), false);
    }

    @Override
    protected void selectStation(StationListItem item) {
        changeStation(app.initFeed.getRootStationByName(item.stationName), false, null);
        switchToBrand(item.getBrandCode());
        refresh();
    }
}
