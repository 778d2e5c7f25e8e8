/*
 * Lists all stations and lets the user switch the playing station from the list. The first items
 * come from app.allStationsFeed. The fragment then runs its own StationListFeed that polls the
 * all-stations URL and refills MoreStationsPageManager, which feeds StationsAdapter. Feed updates
 * and live audio events redraw the list on the UI thread, but only while the fragment is between a
 * visible onResume and onPause. The feed is started in onCreateView and stopped in onDestroyView,
 * and the static instance is valid only between those two calls.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.adapter.StationsAdapter;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.MoreStationsPageManager;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class StationsFragment extends ListenFragment implements Observer {

    // Controls
    protected SwipeRefreshLayout swpItems;
    protected RecyclerView recItems;

    // Data
    public StationListFeed allStationsFeed = new StationListFeed();
    protected StationsAdapter stationsAdapter;
    /**
     * Turns a station feed into list items; the adapter keeps the list returned by getItems, so
     * refills appear after notifyDataSetChanged.
     */
    protected MoreStationsPageManager stationsPageManager = new MoreStationsPageManager();

    public static StationsFragment newInstance() {
        StationsFragment fragment = new StationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static StationsFragment instance;
    public static StationsFragment getInstance() { return instance; }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("STA onCreateView() MORE");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stations, container, false);

        app.sendAccessibilityEvent(app.getLanguageString("access_all_stations_page"));

        swpItems = rootView.findViewById(R.id.swpItems);
        swpItems.setEnabled(false);

        recItems = rootView.findViewById(R.id.recItems);

        // Adapter
        stationsPageManager.updateItems(app.allStationsFeed);
        stationsAdapter = new StationsAdapter(stationsPageManager.getItems());
        stationsAdapter.setStationButtonListener(onStationButtonListener);
        stationsAdapter.setStationMoreButtonListener(onStationMoreButtonListener);

        // LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);

        recItems.setAdapter(stationsAdapter);

        startFeed();

        instance = this;
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();

        allStationsFeed.stopFeed();
        instance = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        allStationsFeed.deleteObserver(this);
        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);
    }

    public void onResume() {
        super.onResume();

        // Listeners are registered only when the fragment is visible; onPause removes them in
        // every case.
        if (!getUserVisibleHint()) return;

        allStationsFeed.addObserver(this);
        AimChromecast.getInstance().addAudioEventListener(this);
        app.addAudioEventListener(this);
    }

    //Station Buttons Listener
    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem item = (StationListItem) v.getTag();
            // A premium station chosen by a non-premium user opens the premium dialog instead of
            // changing station.
            if (item.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, item);
            } else {
                // In aggregator mode choosing a station also switches brand by the item's brand
                // code; otherwise the item is stored as the current station and its info.
                if (app.isAggregator()) {
                    changeStation(app.initFeed.getRootStationByName(item.stationName), false, null);
                    switchToBrand(item.getBrandCode());
                } else {
                    changeStation(app.initFeed.getRootStationByName(item.stationName), false);
                    app.currentStationFeed.setStationListItem(item);
                    app.setCurrentStationInfo(item);
                }
            }
        }
    };

    //Listen More Stations Listener
    public View.OnClickListener onStationMoreButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds the station item, and its stationCode is passed to the host activity,
            // which must be a ListenActivity.
            final StationListItem item = (StationListItem) v.getTag();
            ((ListenActivity) getActivity()).startStationMoreActivity(item.stationCode);
        }
    };

    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Shows the spinner and hides the refresh card; the next feed update clears the
            // spinner.
            swpItems.setRefreshing(true);
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);

            startFeed();
        }
    };

    // -----------
    // API HELPERS
    // -----------
    protected void startFeed()
    {
        Log.d("startFeed()");

        // The feed is stopped before it is set up again, so a repeated call, such as the one from
        // the refresh button, restarts it rather than running a second one.
        allStationsFeed.stopFeed();
        allStationsFeed.setUpdateInterval(15);
        allStationsFeed.setMaxLoadErrors(0); // Keep load forever
        // Aggregator mode loads the aggregator all-stations URL; every other case loads the
        // standard one.
        if (app.isAggregator()) {
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsAndRelatedUrl());
            Log.d("stationsUrl: " + APIManager.getAggregatorAllStationsAndRelatedUrl());
        } else {
            allStationsFeed.setUrl(APIManager.getAllStationsAndRelatedUrl());
            Log.d("stationsUrl: " + APIManager.getAllStationsAndRelatedUrl());
        }
        allStationsFeed.startFeed();
    }

    //----------
    //OBSERVABLE
    //----------

    public void update(Observable observable, Object data) {
        Log.d("update()");
        if (observable == allStationsFeed) {
            Log.d("observable == allStationsFeed");

            // rootView is null before onCreateView, and then there is no view to update.
            if (rootView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            swpItems.setRefreshing(false);
                            CardView lytRefresh = rootView.findViewById(R.id.lytRefresh);
                            lytRefresh.setCardBackgroundColor(app.getAppBackgroundColor());

                            // The list is replaced only when the load has stations, so an empty
                            // result keeps the stations already shown.
                            if (allStationsFeed.hasStations()) {
                                stationsPageManager.updateItems(allStationsFeed);
                                stationsAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    }
                });
            }
        }
    }
    public void refresh() {
        // Only redraws the current items without rebuilding them, and runs on the UI thread
        // because audio events may arrive on other threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stationsAdapter.notifyDataSetChanged();
            }
        });
    }



    public void scrollToTop() {
        Log.d("SCR scrollToTop()");

        scrollToTop(recItems);
    }

    @Override
    public void audioEventReceived(AudioEvent evt)
    {
        super.audioEventReceived(evt);
        // Event on correct stream
        if ((evt.type == AudioEvent.AudioType.LIVE || evt.type == AudioEvent.AudioType.LIVE_SEEKABLE)) {
            switch (evt.state) {
            case PLAYING:
            case PAUSED:
            case STOPPED:
                refresh();
                break;
            }
        }
    }
}
