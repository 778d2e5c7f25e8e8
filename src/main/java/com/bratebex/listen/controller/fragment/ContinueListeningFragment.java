/*
 * Lists the episodes of a manager in a sorted, swipe-to-delete list and keeps the list up to date.
 * Four hooks choose the data: the Observable to follow, the episodes to show, the bookmarks flag
 * for the adapter and the empty-list text; subclasses override them. onCreateView builds the
 * adapter, swipe handler and empty view, registers with the manager and fills the list. Manager
 * notifications and onResume both go through refresh(), which copies the episodes, sorts them into
 * rows and shows the empty view when there are none. The observer is removed in onDestroyView.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.MyListAdapter;
import com.bratebex.listen.controller.adapter.SwipeToDeleteCallback;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.MyListPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * My List tab of the episodes the user has started (the local listening history). Rows come from
 * MyListPageManager, headed by a sort row; a left swipe deletes an episode, with undo. The list
 * follows its manager while the view exists.
 */
public class ContinueListeningFragment extends ListenFragment implements Observer {

    /**
     * Order of the sort dialog's choices; the index the dialog returns maps back into this array.
     */
    private static final Sort[] SORTS = { Sort.ADDED, Sort.PUBLISHED, Sort.EXPIRY };

    protected MyListPageManager myListPageManager = new MyListPageManager();
    protected MyListAdapter adapter;

    protected RecyclerView recItems;
    protected View lytEmpty;

    // Data source, overridden by BookmarksFragment

    protected Observable getManager() {
        return ListeningManager.getInstance();
    }

    protected ArrayList<AudibleOnDemandItem> getAudibles() {
        return ListeningManager.getInstance().getAudibles();
    }

    protected boolean isBookmarks() {
        return false;
    }

    protected String getEmptyInfo() {
        return app.getLanguageString("my_list_continue_empty_info1") + "\n" + app.getLanguageString("my_list_continue_empty_info2");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_list_items, container, false);

        recItems = rootView.findViewById(R.id.recItems);
        lytEmpty = rootView.findViewById(R.id.lytEmpty);
        ((TextView) rootView.findViewById(R.id.txtEmpty)).setText(getEmptyInfo());
        // The empty layout's button is hidden on this tab; only the message is shown.
        rootView.findViewById(R.id.btnEmpty).setVisibility(View.GONE);

        adapter = new MyListAdapter();
        adapter.setBookmarks(isBookmarks());
        adapter.setAudibleButtonListener(onAudibleButtonListener);
        adapter.setPlayButtonListener(onPlayButtonListener);
        adapter.setSortButtonListener(onSortButtonListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);

        // The swipe handler gets the adapter, so deletions act on the rows the adapter holds.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recItems);

        recItems.setAdapter(adapter);

        // Registered per view and removed in onDestroyView, so notifications arrive only while the
        // list exists; the first refresh then fills the list at once.
        getManager().addObserver(this);
        refresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getManager().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * MyListPageManager sorts the list it is given, so it gets a copy.
     */
    protected void refresh() {
        // The adapter is null until onCreateView runs, so earlier calls from onResume or a
        // listener do nothing.
        if (adapter == null)
            return;

        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<>(getAudibles());
        Log.d("MYL refresh() " + audibles.size());
        // The second argument is true only when there are episodes: with 3 episodes it is true and
        // the empty layout is hidden, with 0 it is false and the empty message shows.
        adapter.submitList(myListPageManager.getItems(audibles, audibles.size() > 0));
        lytEmpty.setVisibility(audibles.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other Observables are ignored; the refresh is posted to the list so it runs on the main
        // thread.
        if (observable == getManager() && recItems != null) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    // ----------
    // LISTENERS
    // ----------

    public View.OnClickListener onSortButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Labels are built from language strings on each tap, in SORTS order.
            String[] labels = new String[SORTS.length];
            for (int i = 0; i < SORTS.length; i++) {
                labels[i] = app.getLanguageString(SORTS[i].getLanguageStringName());
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(app.getLanguageString("sort_title"))
                    .setItems(labels, (dialog, which) -> {
                        // The chosen sort is stored in the page manager and applied by the next
                        // refresh.
                        myListPageManager.setCurrentSort(SORTS[which]);
                        refresh();
                    })
                    .show();
        }
    };

    /**
     * A tap on an episode opens its show.
     */
    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();
            // The show is looked up in app.showsFeed by the episode's id and show type; when it is
            // not found the tap does nothing.
            ShowItem show = app.showsFeed.getShowItem(audible.typeId, audible.getShowType());
            if (show != null) {
                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(show);
                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    };

    /**
     * Plays the episode, or pauses / resumes it when it is the one selected. Premium-only episodes
     * open the premium dialog for non-premium users.
     */
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();

            // The premium check runs first, so a premium-only episode never plays for a
            // non-premium user, even when it is the one selected.
            if (audible.isPremiumOnly && !app.isUserPremium()) {
                showPremiumDialog(0, app.showsFeed.getShowItem(audible.typeId, audible.getShowType()));
            } else if (app.isOnDemandSelected(audible) && (app.isOnDemandPlaying() || app.isOnDemandPaused())) {
                app.pauseResumeOnDemand();
            } else {
                app.playAudibleOnDemand(audible);
                AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", audible.getAnalyticsId(), 0);
            }
        }
    };
}
