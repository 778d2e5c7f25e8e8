/*
 * Lists the user's subscribed shows in a full page with close, sort and swipe-to-delete.
 * SubscriptionsAllPageManager supplies the items in its current sort, and each change is pushed to
 * SubscriptionsAllAdapter through submitList. The adapter gets a new list when the view is built,
 * on resume, after a sort is chosen and whenever SubscriptionsManager reports an update. The
 * fragment listens to SubscriptionsManager from onCreateView until onDestroyView, and a tapped
 * show opens its audibles page.
 */
package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.SubscriptionsAllAdapter;
import com.bratebex.listen.controller.adapter.SubscriptionsSwipeToDeleteCallback;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.Sort;
import com.bratebex.listen.model.SubscriptionsAllPageManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

public class SubscriptionsAllFragment extends ListenFragment implements Observer, SubscriptionsManager.SubscriptionsListener, SubscriptionsSortDialogFragment.SubscriptionsSortDialogListener {

    // Data
    private SubscriptionsAllPageManager subscriptionsAllPageManager = new SubscriptionsAllPageManager();

    // Controls
    private RecyclerView recItems;

    private SubscriptionsAllAdapter adapter;

    public static SubscriptionsAllFragment newInstance() {
        SubscriptionsAllFragment fragment = new SubscriptionsAllFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static SubscriptionsAllFragment instance;
    public static SubscriptionsAllFragment getInstance() { return instance; }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_subscriptions_all, container, false);

        app.sendAccessibilityEvent(app.getLanguageString("show_subscriptions"));

        ImageButton btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onCloseButtonListener);

        // Two language keys are given, which builds the close button's accessibility label from
        // both strings.
        btnClose.setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        recItems = rootView.findViewById(R.id.recItems);

        // Toolbar
        updateToolbarText(app.getLanguageString("show_subscriptions"));

        // Adapter
        adapter = new SubscriptionsAllAdapter();
        adapter.setShowButtonListener(onShowButtonListener);
        adapter.setSortButtonListener(onSortButtonListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);


        // Swipe-to-delete is handled by a callback that works on the same adapter as the list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SubscriptionsSwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recItems);

        recItems.setAdapter(adapter);

        // Fills the list once as soon as the view exists; onResume submits it again soon after.
        adapter.submitList(subscriptionsAllPageManager.getItems());

        // Paired with removeListener in onDestroyView, so subscription updates reach this fragment
        // only while its view exists.
        SubscriptionsManager.getInstance().addListener(this);

        instance = this;
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();

        SubscriptionsManager.getInstance().removeListener(this);

        instance = null;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();

        // Submitting the list again on resume picks up subscription changes made while this page
        // was paused or covered.
        refresh();
    }

    //Close Button Click Listener
    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            closeFragment();
        }
    };

    // Sort Button Click Listener
    public View.OnClickListener onSortButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Launch sort dialog fragment
            SubscriptionsSortDialogFragment dialog = new SubscriptionsSortDialogFragment();
            // The dialog reports back through onSortClick in this fragment; its labels come from
            // language strings, and the localized title also serves as the fragment tag.
            dialog.setSubscriptionsSortDialogListener(SubscriptionsAllFragment.this);
            dialog.setTitle(app.getLanguageString("sort_title"));
            dialog.setNewActivity(app.getLanguageString("sort_activity"));
            dialog.setAZ(app.getLanguageString("sort_az"));
            dialog.show(getChildFragmentManager(), app.getLanguageString("sort_title"));

        }
    };

    // Show Button Click Listener
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // In this adapter the view tag holds the ShowItem itself, not a PageItem.
            ShowItem item = (ShowItem) v.getTag();
            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setAnimEnabled(false);
            audiblesFragment.setShow(item);

            addFragmentOnTopWithFade(audiblesFragment, false);
        }
    };

    // ------------
    // DIALOG SLOTS
    // ------------
    public void onSortClick(Sort sort) {

        // The sort is stored in the page manager first, so the list submitted next comes back in
        // the new order.
        subscriptionsAllPageManager.setCurrentSort(sort);
        adapter.submitList(subscriptionsAllPageManager.getItems());
    }

    // ----------
    // LISTENER
    // ----------
    @Override
    public void subscriptionsFilterUpdated() {

    }

    // ----------
    // OBSERVABLE
    // ----------
    public void update(Observable observable, Object data) {

    }
    private void refresh() {
        subscriptionsUpdated();
    }

    // ----------
    // SUBSCRIPTIONS LISTENER
    // ----------

    @Override
    public void subscriptionsUpdated() {
        // A fresh list from the page manager is submitted, so the adapter shows the current
        // subscriptions in the current sort.
        adapter.submitList(subscriptionsAllPageManager.getItems());
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
    }

}
