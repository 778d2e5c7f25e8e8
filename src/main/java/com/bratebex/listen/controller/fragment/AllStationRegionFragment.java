/*
 * Lists the regional variants of one station, chosen by the stationId argument, and switches
 * playback to the variant the user taps. onViewCreated looks the station up in the app's init
 * feed, fills a RegionStationsAdapter with its A–Z locations and tints the buttons with a darkened
 * station colour. A tap saves the chosen variant number in the location settings under the
 * station's id. It then stops the current stream, calls changeStation, and closes the hosting
 * activity without a transition animation.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.StationItem;

public class AllStationRegionFragment extends ListenFragment
{
    private ListenMainApplication listenApp;
    private StationItem station;
    private String stationBrandCode = null;
    private RecyclerView recItems;
    private RegionStationsAdapter regionalStationsAdapter;

    public AllStationRegionFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_all_station_region, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        listenApp = ListenMainApplication.getInstance();

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            String stationId = arguments.getString("stationId");
            // station stays null when no arguments are given, and the lines below dereference it,
            // so the stationId argument is required.
            station = listenApp.initFeed.getStation(stationId);
        }

        recItems = (RecyclerView) view.findViewById(R.id.recAllItems);

        regionalStationsAdapter = new RegionStationsAdapter(station.getLocationsAZ());
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);

        // Color.parseColor throws IllegalArgumentException if the station colour string cannot be
        // parsed.
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));


        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(llm);
        recItems.setAdapter(regionalStationsAdapter);
    }

    public View.OnClickListener onStationButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each button carries its station number as a String tag.
            String newStationNo = (String) v.getTag();

            if (newStationNo != null)
            {
                // The choice is saved before the switch, keyed by the station's root id attribute.
                listenApp.locationSettings.set(station.getRootAttribute("id"), newStationNo);
                listenApp.locationSettings.save();

                station.setCurrentStation(newStationNo);
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
            }

            // This runs whether or not a tag was present; the root view is hidden, then the
            // activity finishes with a 0, 0 transition, which means no animation.
            getActivity().findViewById(R.id.root).setVisibility(View.GONE);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }
    };
}
