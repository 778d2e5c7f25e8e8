/*
 * Shows the full station list as a MoreStationsFragment screen. The view is inflated, the list is
 * filled from allStationsFeed through moreStationsPageManager, and startFeed is called. The
 * refresh spinner is shown while pull-to-refresh itself stays disabled. A tap on a station button
 * looks up the root station by name and switches to it with the item's brand code. It then records
 * the item as the current station, refreshes the home aggregator and closes this fragment.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.MoreStationsAdapter;
import com.bratebex.listen.model.StationListItem;

import java.util.Observer;

public class AllStationsFragment extends MoreStationsFragment implements Observer
{
    public AllStationsFragment()
    {

    }

    public static AllStationsFragment newInstance()
    {
        AllStationsFragment fragment = new AllStationsFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        com.renvolia.framework.utils.Log.d("STA onCreateView() ALL");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more_stations, container, false);

        app.sendAccessibilityEvent(app.getLanguageString("access_all_stations_page"));

        ImageButton btnClose = (ImageButton) rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onCloseButtonListener);

        btnClose.setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh by the user is off; the spinner only shows the loading state set just
        // below.
        swpItems.setEnabled(false);
        // setRefreshing is posted to the view's queue so it runs after the view is attached and
        // laid out.
        swpItems.post(new Runnable()
        {
            @Override
            public void run()
            {
                swpItems.setRefreshing(true);
            }
        });

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // The adapter is handed the manager's item list as built from allStationsFeed at this
        // point.
        moreStationsPageManager.updateItems(allStationsFeed);

        moreStationsAdapter = new MoreStationsAdapter(moreStationsPageManager.getItems());
        moreStationsAdapter.setStationButtonListener(onStationButtonListener);

        LinearLayoutManager llm = new LinearLayoutManager(app);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        // Not a fixed size, so RecyclerView re-measures itself when the item list changes.
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(llm);
        recItems.setAdapter(moreStationsAdapter);

        updateToolbarText(app.getLanguageString("more_stations_header"));

        startFeed();

        return rootView;
    }

    public View.OnClickListener onStationButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.d("IMD", "STA onStationButtonListener() ALL");

            //provide some tactile feedback to the user
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Every station button must be tagged with a non-null StationListItem for the cast and
            // the calls below.
            StationListItem stationItem = (StationListItem) v.getTag();

            com.renvolia.framework.utils.Log.d("STA station: " + stationItem.toString());
            com.renvolia.framework.utils.Log.d("STA stationName: " + stationItem.stationName);

            // The lookup is by station name, so initFeed must hold a root station under exactly
            // this name.
            changeStation(app.initFeed.getRootStationByName(stationItem.stationName), false, stationItem.getBrandCode());
            app.currentStationFeed.setStationListItem(stationItem);
            app.setCurrentStationInfo(stationItem);

            // The home aggregator is refreshed before this fragment closes.
            HomeAggregatorFragment.getInstance().refresh();

            closeFragment();
        }
    };
}
