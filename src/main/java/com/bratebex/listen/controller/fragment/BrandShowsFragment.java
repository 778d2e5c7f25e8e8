/*
 * Lists one brand's shows in a two-column grid and keeps it in step with app.brandShowsFeed.
 * onCreate starts the feed if needed. onCreateView builds the grid from the filtered shows, with a
 * loading spinner while the feed is still empty. Between onResume and onPause the fragment
 * observes the feed, and each update rebuilds the rows on the main thread. Tapping a show opens it
 * in AudiblesFragment, unless it is adults-only and the age has not been confirmed; then the age
 * gate opens first, and its result reopens the show by name.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.ShowAdapter;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.ShowPageManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The shows of one brand, laid out like the Shows tab. They come from app.brandShowsFeed, which
 * this page loads for its brand when the feed holds none; only shows of the brand's stations
 * (stationIds) are listed, together with shows that name no station.
 */
public class BrandShowsFragment extends ListenFragment implements Observer {

    /**
     * Argument keys that newInstance writes and onCreate reads back, so the brand and station list
     * survive fragment recreation.
     */
    private static final String ARG_BRAND_CODE = "brandCode";
    private static final String ARG_STATION_IDS = "stationIds";

    /**
     * Span counts for the grid: show tiles take SHOW_AZ_GRID_SPAN of MAX_GRID_SPAN columns (1 of
     * 2, so two per row), and every other row type takes the full width.
     */
    private static final int MAX_GRID_SPAN = 2;
    private static final int SHOW_AZ_GRID_SPAN = 1;

    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private ShowAdapter showAdapter;
    private ShowPageManager showPageManager = new ShowPageManager();

    private String brandCode;
    private ArrayList<Integer> stationIds;

    public static Fragment newInstance(String brandCode, ArrayList<Integer> stationIds) {
        BrandShowsFragment fragment = new BrandShowsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND_CODE, brandCode);
        args.putIntegerArrayList(ARG_STATION_IDS, stationIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandCode = getArguments().getString(ARG_BRAND_CODE);
        stationIds = getArguments().getIntegerArrayList(ARG_STATION_IDS);

        // The feed is set up with the same calls BrandFragment makes, but only when it holds no
        // shows, so shows already loaded are reused rather than fetched again.
        if (!app.brandShowsFeed.hasShows()) {
            app.brandShowsFeed.stopFeed();
            app.brandShowsFeed.setUpdateInterval(-1);
            app.brandShowsFeed.setMaxLoadErrors(0);
            app.brandShowsFeed.setUrl(APIManager.getBrandShowsUrl(brandCode));
            app.brandShowsFeed.startFeed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BRA onCreateView() shows of " + brandCode);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);

        swpItems = rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is disabled; the layout only serves as a loading spinner, which
        // refresh() turns off once the feed reports.
        swpItems.setEnabled(false);
        if (!app.brandShowsFeed.hasShows()) {
            // Posted to the view's queue so the spinner is switched on after the layout is
            // attached, not during inflation.
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        recItems = rootView.findViewById(R.id.recItems);

        // Items are built before the adapter is created, so the adapter starts with the filtered
        // list.
        updateItems();
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), MAX_GRID_SPAN);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Span is chosen per position from the adapter's view type, e.g. a SHOW at
                // position 3 gets 1 column and a header gets 2.
                PageItemType pageItemType = PageItemType.fromInt(showAdapter.getItemViewType(position));
                return pageItemType == PageItemType.SHOW ? SHOW_AZ_GRID_SPAN : MAX_GRID_SPAN;
            }
        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        int space = (int) getResources().getDimension(R.dimen.large_size);
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, space, true));
        recItems.setAdapter(showAdapter);

        return rootView;
    }

    private void updateItems() {
        showPageManager.updateItems(filterByStation(app.brandShowsFeed.getShows()), filterByStation(app.brandShowsFeed.getHighlightedShows()));
    }

    /**
     * Keeps a show when its station is one of the brand's stations, when it names no station (id
     * stays 0), or when no station list was passed. The podcast channel's station takes precedence
     * over the box set's. Example with stationIds [12, 40]: a podcast on station 12 is kept, a box
     * set on station 7 is dropped, a show with neither is kept.
     */
    private ArrayList<ShowItem> filterByStation(ArrayList<ShowItem> shows) {
        ArrayList<ShowItem> brandShows = new ArrayList<>();
        for (ShowItem show : shows) {
            int stationId = 0;
            if (show.podcastChannel != null)
                stationId = show.podcastChannel.stationId;
            else if (show.boxSet != null)
                stationId = show.boxSet.stationId;

            if (stationId == 0 || stationIds == null || stationIds.contains(stationId))
                brandShows.add(show);
        }
        return brandShows;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so the feed notifies this page only while it is
        // resumed.
        app.brandShowsFeed.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added before the visibility check, so feed updates are received even
        // when the page is not the visible one.
        app.brandShowsFeed.addObserver(this);

        if (!getUserVisibleHint()) return;

        // Rows are rebuilt when the login state changed while paused, since the list offers a
        // sign-in button.
        if (isLoggedInStateChangedSincePause())
            refresh();
    }

    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            PageItem item = (PageItem) v.getTag();

            // The age check comes first for every row type; the show title goes to the age gate so
            // onActivityResult can find the show again.
            if (item.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showName", item.show.getTitle());
                startActivityForResult(intent, ListenActivity.AGE_GATE_ACTIVITY_ID);
            } else if (item.type == PageItemType.SHOW) {
                // A SHOW tile opens with a transition from its background image, found in the
                // tapped view's parent; any other row type fades in with animation off.
                ImageView showBackground = ((RelativeLayout) v.getParent()).findViewById(R.id.imgShowBack);

                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setShow(item.show);
                addFragmentOnTopShow(audiblesFragment, showBackground);
            } else {
                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(item.show);
                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            startActivityForResult(intent, ListenActivity.LOGIN_ACTIVITY_ID);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an age-gate result carrying a show name is handled; the show is looked up by that
        // name in the brand feed, and nothing opens when it is not found.
        if (requestCode == ListenActivity.AGE_GATE_ACTIVITY_ID && data != null && data.getStringExtra("showName") != null) {
            ShowItem showItem = app.brandShowsFeed.getShowItemByName(data.getStringExtra("showName"));
            if (showItem != null) {
                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(showItem);
                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other Observable are ignored.
        if (observable == app.brandShowsFeed)
            refresh();
    }

    private void refresh() {
        // Does nothing before the view exists; otherwise the rebuild is posted so it runs on the
        // main thread, stops the spinner, refilters the shows and redraws the whole list.
        if (recItems != null) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(false);
                    updateItems();
                    showAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
