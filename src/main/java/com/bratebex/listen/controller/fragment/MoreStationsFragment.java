/*
 * Shows every station in a vertical list fed by a periodically reloading StationListFeed.
 * onCreateView builds the list over MoreStationsPageManager's items and starts the feed. The feed
 * reports back through the Observer callback update(), which switches to the UI thread and either
 * refreshes the list or shows a retry card. The fragment observes the feed only while it is
 * resumed and visible, and it stops the feed when its view is destroyed. Tapping a station
 * switches playback to that station's root station, refreshes the home screen and closes this
 * overlay.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.MoreStationsAdapter;
import com.bratebex.listen.model.MoreStationsPageManager;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;

import java.util.Observable;
import java.util.Observer;

public class MoreStationsFragment extends ListenFragment
        implements Observer {

    protected SwipeRefreshLayout swpItems;
    protected RecyclerView recItems;

    /**
     * Turns the feed contents into the rows the adapter shows. updateItems is called with the feed
     * both at view creation and after each successful load.
     */
    protected MoreStationsPageManager moreStationsPageManager = new MoreStationsPageManager();
    protected MoreStationsAdapter moreStationsAdapter;

    /**
     * Public so the owner can reach the feed. Its observer is this fragment, added in onResume and
     * removed in onPause.
     */
    public StationListFeed allStationsFeed = new StationListFeed();

    public static MoreStationsFragment newInstance() {
        MoreStationsFragment fragment = new MoreStationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        com.renvolia.framework.utils.Log.d("STA onCreateView() MORE");
        // This depends on app having been set in ListenFragment.onCreate, because app is used
        // without a null check below.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more_stations, container, false);

        app.sendAccessibilityEvent(app.getLanguageString("access_all_stations_page"));

        ((ImageButton)rootView.findViewById(R.id.btnClose)).setOnClickListener(onCloseButtonListener);
        ((ImageButton)rootView.findViewById(R.id.btnClose)).setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        swpItems = (SwipeRefreshLayout) rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is disabled, so the SwipeRefreshLayout serves only as a loading spinner.
        // It is turned off in update() and turned on again by the retry button.
        swpItems.setEnabled(false);
        // Posted, so the spinner is switched on after the view has been attached.
        swpItems.post(new Runnable() {
            @Override
            public void run() {
                swpItems.setRefreshing(true);
            }
        });

        recItems = (RecyclerView) rootView.findViewById(R.id.recItems);

        // The feed is normally still empty at this point, because startFeed runs a few lines
        // later. The list fills in when update() receives the first load.
        moreStationsPageManager.updateItems(allStationsFeed);
        moreStationsAdapter = new MoreStationsAdapter(moreStationsPageManager.getItems());

        moreStationsAdapter.setStationButtonListener(onStationButtonListener);

        LinearLayoutManager recItemsLayoutManager = new LinearLayoutManager(app);
        recItemsLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recItems.setHasFixedSize(false);

        recItems.setLayoutManager(recItemsLayoutManager);
        recItems.setAdapter(moreStationsAdapter);


        updateToolbarText(app.getLanguageString("more_stations_header"));
        // The feed is restarted on every view creation. startFeed stops any run already in
        // progress first.
        startFeed();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping here ends the periodic reloads, so update() is not triggered once the view is
        // gone.
        allStationsFeed.stopFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // These removals mirror the registrations in onResume. Removing a listener or observer
        // that was never added, which happens when the page was resumed while hidden, is harmless
        // for java.util.Observable.
        allStationsFeed.deleteObserver(this);
        app.removeAudioEventListener(this);
        AimChromecast.getInstance().removeAudioEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden page returns early, before the page view is logged and before it starts
        // observing the feed.
        if (!getUserVisibleHint()) {
            return;
        }
        AnalyticsManager.getInstance().sendPageView("/home/stations/");
        allStationsFeed.addObserver(this);
        AimChromecast.getInstance().addAudioEventListener(this);
        app.addAudioEventListener(this);
    }


    protected void startFeed() {
        com.renvolia.framework.utils.Log.d("startFeed()");

        // The feed is stopped before it is reconfigured, so a retry replaces the running reload
        // cycle instead of starting a second one.
        allStationsFeed.stopFeed();

        // The feed reloads every 15 units of time, as defined by StationListFeed, and the error
        // limit is set to 0.
        allStationsFeed.setUpdateInterval(15);
        allStationsFeed.setMaxLoadErrors(0);

        // Aggregator builds read the station list from a different endpoint than single-brand
        // builds.
        if (app.isAggregator()) {
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsAndRelatedUrl());
            com.renvolia.framework.utils.Log.d("moreStationsUrl: " + APIManager.getAggregatorAllStationsAndRelatedUrl());
        } else {
            allStationsFeed.setUrl(APIManager.getAllStationsAndRelatedUrl());
            com.renvolia.framework.utils.Log.d("moreStationsUrl: " + APIManager.getAllStationsAndRelatedUrl());
        }

        allStationsFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object o) {
        com.renvolia.framework.utils.Log.d("update()");
        // The feed's notifications are not assumed to arrive on the main thread, so every view
        // change is posted through runOnUiThread. The rootView check skips the update once
        // onDestroy has cleared it.
        if (observable == allStationsFeed) {
            com.renvolia.framework.utils.Log.d("observable == allStationsFeed");
            if (rootView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            swpItems.setRefreshing(false);
                            final CardView cvwNoConnection = (CardView) rootView.findViewById(R.id.lytRefresh);
                            cvwNoConnection.setCardBackgroundColor(app.getAppBackgroundColor());
                            // When the feed has stations, the manager rebuilds its items and the
                            // adapter is told to redraw.
                            if (allStationsFeed.hasStations()) {
                                moreStationsPageManager.updateItems(allStationsFeed);
                                moreStationsAdapter.notifyDataSetChanged();
                            } else { // There was a load error
                                cvwNoConnection.setVisibility(View.VISIBLE);
                                ((TextView) cvwNoConnection.findViewById(R.id.txtRefresh)).setText(app.getLanguageString("audibles_retry"));
                                ((Button) cvwNoConnection.findViewById(R.id.btnRefresh)).setText(app.getLanguageString("audibles_retry_button"));
                                cvwNoConnection.findViewById(R.id.btnRefresh).setOnClickListener(onRefreshButtonListener);
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }
    }

    /**
     * This redraws the rows with the same data. It is used when playback state changes, so that
     * row state follows the current audio.
     */
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moreStationsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void audioEventReceived(final AudioEvent evt) {
        super.audioEventReceived(evt);

        // Only live streams matter here. A PLAYING or STOPPED state triggers a redraw, and
        // buffering or other states are ignored.
        if (evt.type == AudioEvent.AudioType.LIVE || evt.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            switch (evt.state) {
                case PLAYING:
                case STOPPED:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    //----------------------------------------------------------
    // Listeners
    //----------------------------------------------------------

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("IMD", "STA onStationButtonListener() MORE");
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // Each row's view carries its StationListItem as its tag, and the adapter sets that
            // tag.
            StationListItem station = (StationListItem) v.getTag();
            com.renvolia.framework.utils.Log.d("STA station: " + station.toString());
            com.renvolia.framework.utils.Log.d("STA stationName: " + station.stationName);
            // The station to play is looked up by name in app.initFeed's root stations and changed
            // without autoplay. After that, the app's current station feed and info are pointed at
            // the tapped list item.
            changeStation((app.initFeed.getRootStationByName(station.stationName)), false);
            app.currentStationFeed.setStationListItem(station);
            app.setCurrentStationInfo(station);
            // HomeFragment is refreshed through its static instance so the home screen shows the
            // new station before this overlay closes.
            HomeFragment.getInstance().refresh();
            Log.d("IMD", "STA closeFragment() MORE");
            closeFragment();
        }
    };

    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeFragment();
        }
    };


    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            swpItems.setRefreshing(true); // Have to set this one as observer 'update()' will set it to false
            // The retry card is hidden before the reload. update() shows it again if this attempt
            // also returns no stations.
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
            startFeed();
        }
    };
}
