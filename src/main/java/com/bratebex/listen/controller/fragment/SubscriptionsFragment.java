/*
 * Keeps the My List page in step with SubscriptionsManager. onCreateView wires the adapter,
 * registers this fragment as the manager's listener and fills the list. onResume and every manager
 * callback rebuild it again through refresh. refresh reads login state and the manager's
 * subscriptions and submits one of three lists. The click listeners run on views the adapter
 * builds from those rows, and the episode listeners read an AudibleOnDemandItem from the clicked
 * view's tag.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.SubscriptionsAudiblesAdapter;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

/**
 * My List tab of subscriptions: a strip of the subscribed shows, which filters the list and leads
 * to all subscriptions (SubscriptionsAllFragment), then the latest episodes of the shows not
 * filtered out. Logged-out users and users without subscriptions see a message with a button to
 * log in or to browse the shows.
 */
public class SubscriptionsFragment extends ListenFragment implements SubscriptionsManager.SubscriptionsListener {

    /**
     * Null until the first onCreateView, and refresh treats null as having no views to fill yet.
     */
    private SubscriptionsAudiblesAdapter adapter;

    private RecyclerView recItems;
    private View lytEmpty;
    private TextView txtEmpty;
    private Button btnEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is not declared here, so it comes from ListenFragment.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_list_items, container, false);

        recItems = rootView.findViewById(R.id.recItems);
        lytEmpty = rootView.findViewById(R.id.lytEmpty);
        txtEmpty = rootView.findViewById(R.id.txtEmpty);
        btnEmpty = rootView.findViewById(R.id.btnEmpty);

        adapter = new SubscriptionsAudiblesAdapter();
        // The listener fields are set by field initializers, which run before onCreateView, so
        // they are non-null here.
        adapter.setAudibleButtonListener(onAudibleButtonListener);
        adapter.setPlayButtonListener(onPlayButtonListener);
        adapter.setSubscriptionFilterAllButtonListener(onAllButtonListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(adapter);

        // This registration is paired with the removal in onDestroyView, so callbacks come only
        // while a view exists. Each new view registers again.
        SubscriptionsManager.getInstance().addListener(this);
        // The first fill. onResume refreshes again, which picks up a login that happened while
        // another screen was in front.
        refresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SubscriptionsManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // When there is no adapter there are no views either, and lytEmpty and the other views
        // would still be null.
        if (adapter == null)
            return;

        SubscriptionsManager subscriptionsManager = SubscriptionsManager.getInstance();
        Log.d("SUB refresh()");

        // Login is checked first, so a logged-out user sees the login message even if the manager
        // still holds subscriptions.
        if (!app.isUserLoggedIn()) {
            showEmpty(app.getLanguageString("show_subscriptions_login"), app.getLanguageString("show_subscriptions_login_button"), onLoginButtonListener);
            // Submitting an empty list clears the episode rows left behind the message.
            adapter.submitList(new ArrayList<PageItem>());
        } else if (!subscriptionsManager.hasSubscriptions()) {
            showEmpty(app.getLanguageString("show_subscriptions_none"), app.getLanguageString("show_subscriptions_none_button"), onShowsButtonListener);
            adapter.submitList(new ArrayList<PageItem>());
        } else {
            // Only this branch hides the message. btnEmpty keeps its last click listener while
            // hidden.
            lytEmpty.setVisibility(View.GONE);

            ArrayList<PageItem> items = new ArrayList<>();
            // The filter strip is always the first row. With 3 episodes the list holds 1 + 3 × 2 =
            // 7 rows, and the last row is a divider.
            items.add(new PageItem(PageItemType.SUBSCRIPTION_FILTER, subscriptionsManager.countSubscriptions()));
            for (AudibleItem audible : subscriptionsManager.getAudibles()) {
                items.add(new PageItem(PageItemType.AUDIBLE, audible));
                items.add(new PageItem(PageItemType.DIVIDER));
            }
            adapter.submitList(items);
        }
    }

    /**
     * Calling this again replaces the text and the click listener, which is how the login and
     * no-subscriptions states swap.
     */
    private void showEmpty(String info, String button, View.OnClickListener listener) {
        lytEmpty.setVisibility(View.VISIBLE);
        txtEmpty.setText(info);
        btnEmpty.setVisibility(View.VISIBLE);
        btnEmpty.setText(button);
        btnEmpty.setOnClickListener(listener);
    }

    // ----------
    // SUBSCRIPTIONS LISTENER
    // ----------

    @Override
    public void subscriptionsUpdated() {
        // The episodes are already fetched at this point, so the list is only rebuilt.
        post();
    }

    /**
     * The episodes are fetched for the shows not filtered out, so a filter change fetches them again;
     * the manager tells subscriptionsUpdated when they have come.
     */
    @Override
    public void subscriptionsFilterUpdated() {
        SubscriptionsManager.getInstance().startAudiblesFeed();
    }

    /**
     * The manager calls from its feed's thread, so the list is rebuilt on the UI thread.
     */
    private void post() {
        // Before onCreateView there is no view to post to, and the update is dropped. The refresh
        // in onCreateView covers it.
        if (recItems != null) {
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

    public View.OnClickListener onAllButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            addFragmentOnTopWithFade(SubscriptionsAllFragment.newInstance(), false);
        }
    };

    public View.OnClickListener onLoginButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // The login result comes back with LOGIN_ACTIVITY_ID. The list follows the new state
            // through refresh when this fragment resumes.
            intent.putExtra("fromSettings", true);
            startActivityForResult(intent, ListenActivity.LOGIN_ACTIVITY_ID);
        }
    };

    public View.OnClickListener onShowsButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The cast assumes the host is a MainActivity. Any other host throws a
            // ClassCastException.
            if (parentActivity != null)
                ((MainActivity) parentActivity).switchPage(MainActivity.SHOWS_PAGE, true);
        }
    };

    /**
     * A tap on an episode opens its show.
     */
    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The adapter must tag the view with an AudibleOnDemandItem. Any other tag throws a
            // ClassCastException, and a null tag makes audible.typeId throw.
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();
            // typeId holds the id of the episode's show. When the shows feed has no such show, the
            // tap does nothing.
            ShowItem show = app.showsFeed.getShowItem(audible.typeId, audible.getShowType());
            if (show != null) {
                AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
                audiblesFragment.setAnimEnabled(false);
                audiblesFragment.setShow(show);
                addFragmentOnTopWithFade(audiblesFragment, false);
            }
        }
    };

    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();

            // The premium check comes first, so a non-premium user gets the dialog even for the
            // episode already selected.
            if (audible.isPremiumOnly && !app.isUserPremium()) {
                showPremiumDialog(0, app.showsFeed.getShowItem(audible.typeId, audible.getShowType()));
            } else if (app.isOnDemandSelected(audible) && (app.isOnDemandPlaying() || app.isOnDemandPaused())) {
                app.pauseResumeOnDemand();
            } else {
                app.playAudibleOnDemand(audible);
                // The play event is sent only on a fresh start, not on pause or resume.
                AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", audible.getAnalyticsId(), 0);
            }
        }
    };
}
