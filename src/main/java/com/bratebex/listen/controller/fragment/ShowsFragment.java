/*
 * Shows a grid of shows and highlighted shows from app.showsFeed and opens a show's audibles page
 * when one is tapped. ShowPageManager turns the feed into page items, ShowAdapter renders them,
 * and a span lookup sets how wide each item is. The fragment observes showsFeed only between
 * onResume and onPause, and each notification rebuilds the items on the UI thread. Adults-only
 * shows first go through AgeGateActivity, and onActivityResult opens the show when the gate
 * returns it. A static instance is set at the end of onCreateView and cleared in onDestroyView, so
 * getInstance returns null outside that window.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class ShowsFragment extends ListenFragment implements Observer {
    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;
    private ShowAdapter showAdapter;
    /**
     * Holds the page items that the adapter was built on; updateItems refills it, and
     * notifyDataSetChanged then redraws the adapter from it.
     */
    private ShowPageManager showPageManager = new ShowPageManager();

    public static ShowsFragment newInstance() {
        ShowsFragment fragment = new ShowsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static final int MAX_GRID_SPAN = 2;
    /**
     * With MAX_GRID_SPAN at 2, a SHOW item takes half a row, so plain shows sit two to a row.
     */
    private static final int SHOW_AZ_GRID_SPAN = 1;
    private static ShowsFragment instance;

    public static ShowsFragment getInstance() { return instance; }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shows, container, false);

        swpItems = rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is turned off; the layout serves only as a loading spinner, set here and
        // cleared in refresh().
        swpItems.setEnabled(false);

        // An empty feed means the first load has not arrived, so the spinner is shown until the
        // first update. The call is posted so it runs after the view is set up, not during
        // inflation.
        if (app.showsFeed.getShows().size() == 0) {
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        recItems = rootView.findViewById(R.id.recItems);

        // Adapter
        showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
        showAdapter = new ShowAdapter(showPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        // LayoutManager - needs to be GridLayout becase of different span sizes for different items
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), MAX_GRID_SPAN);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {

                // Every type other than SHOW fills the whole row. For example, items [highlight,
                // show, show, show] give one full row, then a row of two shows, then one show
                // alone on half a row.
                PageItemType pageItemType = PageItemType.fromInt(showAdapter.getItemViewType(position));
                switch (pageItemType) {
                    case SHOW:
                        return SHOW_AZ_GRID_SPAN;
                    default:
                        return MAX_GRID_SPAN;
                }
            }

        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);

        // Item Decoration
        int space = (int) getResources().getDimension(R.dimen.large_size);
        // The decoration is given the same span count as the layout manager, so the spacing
        // matches the two-column grid.
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, space, true));

        recItems.setAdapter(showAdapter);

        instance = this;
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        // Paired with addObserver in onResume, so a paused fragment gets no feed updates.
        app.showsFeed.deleteObserver(this);
    }

    public void onResume() {
        super.onResume();
        // The observer is added before the visibility check, so a hidden fragment still refreshes
        // on feed changes; only the login check below is skipped.
        app.showsFeed.addObserver(this);

        if (!getUserVisibleHint()) return;


        Log.d("15M onResume()");

        // The login state can change the items, for example whether a sign-in item is built, so
        // the list is rebuilt when it changed while paused.
        if (isLoggedInStateChangedSincePause()) {
            Log.d("15M Refresh list");
            showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
            showAdapter.notifyDataSetChanged();
        }

    }

    //Show Button Click Listener
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag on the clicked view is the PageItem that the adapter bound to it.
            PageItem item = (PageItem)v.getTag();

            // Adults-only shows go through the age gate until settings hold "AgeOver18". The title
            // is passed so onActivityResult can find the show again; AGE_GATE_ACTIVITY_ID is the request code
            // matched there.
            if (item.show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
                Intent intent = new Intent(getActivity(), AgeGateActivity.class);
                intent.putExtra("showName", item.show.getTitle());
                startActivityForResult(intent, ListenActivity.AGE_GATE_ACTIVITY_ID);
            } else {
                if (item.type == PageItemType.SHOW) {
                    // The clicked view's parent must be a RelativeLayout holding imgShowBack; that
                    // image is handed to addFragmentOnTopShow for the opening transition.
                    ImageView showBackground =  ((RelativeLayout) v.getParent()).findViewById(R.id.imgShowBack);

                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setShow(item.show);
                    addFragmentOnTopShow(audiblesFragment, showBackground);

                } else {
                    // Items that are not SHOW items, such as highlighted ones, open with a plain
                    // fade and with the page's own animation turned off.
                    AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setAnimEnabled(false);
                    audiblesFragment.setShow(item.show);
                    addFragmentOnTopWithFade(audiblesFragment, false);
                }
            }
        }
    };
    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("AUD onSignInButtonListener()");
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            // No branch in onActivityResult here handles LOGIN_ACTIVITY_ID. A login change is picked up in
            // onResume through isLoggedInStateChangedSincePause.
            startActivityForResult(intent, ListenActivity.LOGIN_ACTIVITY_ID);
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");

        // resultCode is not checked; any result from the gate that carries a showName opens that
        // show.
        if (requestCode == ListenActivity.AGE_GATE_ACTIVITY_ID) {
            android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");

            if (data != null && data.getStringExtra("showName") != null) {
                android.util.Log.d("XXX", "AGE showName: " + data.getStringExtra("showName"));

                // The show is looked up again by title in the current feed, because only the title
                // travels through the gate activity.
                ShowItem showItem = app.showsFeed.getShowItemByName(data.getStringExtra("showName"));
                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(showItem);

                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    }

    // ----------
    // OBSERVABLE
    // ----------
    public void update(Observable observable, Object data) {
        Log.d("update()");
        // Only notifications from showsFeed are handled; other observables are ignored.
        if (observable == app.showsFeed) {
            Log.d("UPD observable == showsFeed");
            refresh();
        }
    }
    private void refresh() {
        Log.d("UPD refresh()");
        // recItems is null before onCreateView has run, and then there is nothing to refresh.
        if (recItems != null) {

            // Posting to recItems moves the rebuild onto the UI thread, whatever thread the feed
            // notified on.
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    showPageManager.updateItems(app.showsFeed.getShows(), app.showsFeed.getHighlightedShows());
                    showAdapter.notifyDataSetChanged();
                    swpItems.setRefreshing(false);
                }
            });
        }
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");

        scrollToTop(recItems);
    }

}
