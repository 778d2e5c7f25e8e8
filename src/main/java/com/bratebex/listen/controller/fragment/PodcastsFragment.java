/*
 * Shows podcasts from the shared shows feed in a two-column grid and opens a show when one is
 * tapped. onCreateView loads the podcasts by recency into a PodcastsPageManager and builds a
 * ShowAdapter over its items. A span lookup gives show and podcast cells one column and every
 * other item type the full width. The fragment observes showsFeed only between onResume and
 * onPause, and each feed notification reloads the manager and redraws the grid on the view's
 * thread. Adults-only shows go through AgeGateActivity unless "AgeOver18" is in settings, and
 * onActivityResult opens the show the gate returns. A static reference to the live fragment is
 * kept from onCreateView until onDestroyView.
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
import com.bratebex.listen.model.PodcastsPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.view.GridSpacingItemDecoration;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class PodcastsFragment extends ListenFragment implements Observer
{

    // MARK: - Instance

    private static final int MAX_GRID_SPAN = 2;
    /**
     * Titles and other non-show items fill both columns of the MAX_GRID_SPAN grid.
     */
    private static final int TITLE_GRID_SPAN = 2;
    /**
     * Show and podcast cells take one column, so two fit side by side in each row.
     */
    private static final int SHOW_GRID_SPAN = 1;
    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;

    private PodcastsPageManager podcastsPageManager = new PodcastsPageManager();
    private ShowAdapter showAdapter;

    /**
     * Set in onCreateView and cleared in onDestroyView, so it refers to this fragment only while
     * its view exists.
     */
    private static PodcastsFragment instance = null;


    /**
     * Arguments are an empty Bundle; nothing is read from them.
     */
    @SuppressWarnings("JavaDoc")
    public static PodcastsFragment newInstance()
    {
        PodcastsFragment fragment = new PodcastsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns null before the first view is created and after the view is destroyed.
     */
    @SuppressWarnings("JavaDoc")
    public static PodcastsFragment getInstance()
    {
        return instance;
    }


    public PodcastsFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_podcasts, container, false);

        swpItems = rootView.findViewById(R.id.swpItems);
        // Pull-to-refresh is off, so the spinner is driven only by this code: shown when the list
        // starts empty and stopped in refresh().
        swpItems.setEnabled(false);

        ArrayList<ShowItem> podcasts = app.showsFeed.getPodcastsByRecent();
        // With no podcasts yet, the spinner is started through post, so it runs from the view's
        // queue rather than during inflation.
        if (podcasts.size() == 0)
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });

        // recItems
        recItems = rootView.findViewById(R.id.recItems);
        // The adapter is built once over the manager's items, and refresh() never gives it a new
        // list. Later loads reach it only through updateItems followed by notifyDataSetChanged.
        podcastsPageManager.updateItems(podcasts);
        showAdapter = new ShowAdapter(podcastsPageManager.getItems());
        showAdapter.setShowButtonListener(onShowButtonListener);
        showAdapter.setSignInButtonListener(onSignInButtonListener);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), MAX_GRID_SPAN);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Spans come from the adapter's view type. For example, a PODCAST item returns 1 of the 2
        // columns, while a title or any other type returns 2 and takes a whole row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = showAdapter.getItemViewType(position);

                switch (PageItemType.fromInt(itemViewType)) {
                    case SHOW:
                    case SHOW_HIGHLIGHTED:
                    case PODCAST:
                    case PODCAST_HIGHLIGHTED: {
                        return SHOW_GRID_SPAN;
                    }
                    default: {
                        return TITLE_GRID_SPAN;
                    }
                }
            }
        });

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(gridLayoutManager);
        int largeMarginPaddingSize = (int)getResources().getDimension(R.dimen.large_size);
        // Spacing uses the same span count as the layout manager and the large_size dimension,
        // converted to whole pixels.
        recItems.addItemDecoration(new GridSpacingItemDecoration(MAX_GRID_SPAN, largeMarginPaddingSize, true));
        recItems.setAdapter(showAdapter);

        instance = this;

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        instance = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops observing while paused, so feed updates arrive only between onResume and onPause.
        app.showsFeed.deleteObserver(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Observing starts again before the visibility check, so even a hidden fragment receives
        // feed updates.
        app.showsFeed.addObserver(this);

        // Is this fragment visible?
        if (! getUserVisibleHint()) return;

        // Reached only when the fragment is marked visible to the user.
        Log.d("15M onResume()");

        // Has the state of "logged in" changed since the last pause?
        boolean loggedInStateChanged = isLoggedInStateChangedSincePause();
        // A change in login state is only logged here; the list is not reloaded.
        if (loggedInStateChanged)
        {
            Log.d("15M Refresh list");
        }
    }


    // MARK: - Listeners

    public View.OnClickListener onShowButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Each show cell carries its PageItem as the view tag.
            final PageItem pageItem = (PageItem)v.getTag();
            // Adults-only shows open the age gate only while "AgeOver18" is absent from settings.
            // Once it is set, they open like any other show.
            if (pageItem.show.isAdultsOnly())
            {
                // Only allow through age gate if we don't have 18+ set
                if (! app.settings.contains("AgeOver18"))
                {
                    // Show age gate
                    final Intent ageGateIntent = new Intent(getActivity(), AgeGateActivity.class);
                    ageGateIntent.putExtra("showName", pageItem.show.getTitle());
                    // AGE_GATE_ACTIVITY_ID is matched in onActivityResult, which opens the show by the "showName"
                    // the gate returns.
                    startActivityForResult(ageGateIntent, ListenActivity.AGE_GATE_ACTIVITY_ID);
                }
                else // Show section
                    if (pageItem.type == PageItemType.SHOW)
                    {
                        // SHOW items pass the cell's back image to addFragmentOnTopShow along with
                        // the fragment. Every other type opens with a fade and its own animation
                        // turned off.
                        final ImageView imgShowBack = ((RelativeLayout)v.getParent()).findViewById(R.id.imgShowBack);
                        final AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                        audiblesFragment.setShow(pageItem.show);
                        addFragmentOnTopShow(audiblesFragment, imgShowBack);
                    }
                    else
                    {
                        final AudiblesFragment podcastAudiblesFragment = AudiblesFragment.newInstance();
                        podcastAudiblesFragment.setAnimEnabled(false);
                        podcastAudiblesFragment.setShow(pageItem.show);
                        addFragmentOnTopWithFade(podcastAudiblesFragment, false);
                    }
            }
            else // Show section
                if (pageItem.type == PageItemType.SHOW)
                {
                    final ImageView imgShowBack = ((RelativeLayout)v.getParent()).findViewById(R.id.imgShowBack);
                    final AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                    audiblesFragment.setShow(pageItem.show);
                    addFragmentOnTopShow(audiblesFragment, imgShowBack);
                }
                else
                {
                    final AudiblesFragment podcastAudiblesFragment = AudiblesFragment.newInstance();
                    podcastAudiblesFragment.setAnimEnabled(false);
                    podcastAudiblesFragment.setShow(pageItem.show);
                    addFragmentOnTopWithFade(podcastAudiblesFragment, false);
                }
        }

    };


    public View.OnClickListener onSignInButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Log.d("AUD onSignInButtonListener()");

            // Login is started for a result with LOGIN_ACTIVITY_ID. onActivityResult here acts
            // only on the age gate code.
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.putExtra("fromSettings", true);
            loginIntent.putExtra("audioPreviewIncentiveText", app.getAudioPreviewLoginMessage());
            startActivityForResult(loginIntent, ListenActivity.LOGIN_ACTIVITY_ID);
        }

    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        android.util.Log.d("XXX", "AGE onActivityResult(" + requestCode + ", " + resultCode + ")");
        // The show is looked up by the name the gate returns and opened with a fade and no
        // animation. A missing intent or name opens nothing.
        if (requestCode == ListenActivity.AGE_GATE_ACTIVITY_ID)
        {
            android.util.Log.d("XXX", "AGE requestCode == AGE_GATE_ACTIVITY_ID");
            if ((data != null) && (data.getStringExtra("showName") != null))
            {
                android.util.Log.d("XXX", "AGE showName: " + data.getStringExtra("showName"));
                final ShowItem show = app.showsFeed.getShowItemByName(data.getStringExtra("showName"));
                final AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(show);
                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    }


    @Override
    public void update(Observable obs, Object data)
    {
        Log.d("update()");

        // Only notifications from showsFeed reload the list; other observables are ignored.
        if (obs == app.showsFeed)
        {
            Log.d("UPD observable == showsFeed");
            refresh();
        }
    }


    private void refresh()
    {
        Log.d("UPD refresh()");

        // recItems is null until onCreateView runs, and then nothing is reloaded. Otherwise the
        // reload is posted to the view, so the manager, adapter and spinner change together on its
        // thread.
        if (recItems != null)
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    podcastsPageManager.updateItems(app.showsFeed.getPodcastsByRecent());
                    showAdapter.notifyDataSetChanged();
                    swpItems.setRefreshing(false);
                }
            });
    }


    /**
     * Delegates to the inherited scrollToTop with this fragment's grid.
     */
    public void scrollToTop()
    {
        Log.d("SCR scrollToTop()");

        scrollToTop(recItems);
    }

}
