/*
 * Supplies the tabs of a region picker: a near-you tab, an all-stations tab, and a search tab
 * between them when the API region code is GB. getItem and getPageTitle both call getCount to
 * decide what position 1 holds, which keeps titles and fragments aligned. Every fragment created
 * receives the chosen station's id in its arguments.
 */
package com.bratebex.listen.controller.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AllStationRegionFragment;
import com.bratebex.listen.controller.fragment.NearRegionFragment;
import com.bratebex.listen.controller.fragment.SearchRegionFragment;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;

public class RegionPagerAdapter extends FragmentPagerAdapter {

    private ListenMainApplication listenApp;

    private StationItem station;

    public RegionPagerAdapter(FragmentManager fm, int behavior, StationItem station) {
        super(fm, behavior);
        this.station = station;
        this.listenApp = ListenMainApplication.getInstance();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0:
                f = new NearRegionFragment();
                break;
            case 1:
                // Position 1 is search only in the three-tab layout and all stations otherwise, so
                // GB gives Near, Search, All and any other region gives Near, All.
                if(getCount() == 3){
                    f = new SearchRegionFragment();
                }else{
                    f = new AllStationRegionFragment();
                }
                break;
            case 2:
                f = new AllStationRegionFragment();
                break;
            default:
                f = new Fragment();
                break;
        }

        // Tell the Fragment what station has been chosen
        Bundle args = new Bundle();
        // The fragments read this under the key stationId; station must be non-null here.
        args.putString("stationId", station.getId());
        f.setArguments(args);

        return f;
    }

    // The search tab is only offered in the GB region
    @Override
    public int getCount() {
        // Looked up on every call, so the tab count follows the current region code; the code must
        // be non-null because equals is called on it.
        String regionCode = APIManager.getRegionCode();
        if (regionCode.equals("GB")) {
            return 3;
        }

        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return listenApp.getLanguageString("tab_near_you");
            case 1:
                if (getCount() == 3) {
                    return listenApp.getLanguageString("tab_search");

                }
                return listenApp.getLanguageString("tab_all_stations");

            case 2:
                return listenApp.getLanguageString("tab_all_stations");
            default:
                return "";
        }
    }
}
