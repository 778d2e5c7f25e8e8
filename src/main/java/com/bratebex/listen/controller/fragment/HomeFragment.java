/*
 * Builds the home page as one vertical list of rows that HomePageManager computes from the app's
 * feeds, and keeps that list current while the page is resumed and visible. onCreate creates the
 * page manager through createPageManager(), and onCreateView then fills it with updateItems(),
 * builds the single HomeAdapter and attaches it to the list. Feed and listening changes arrive in
 * update(), player changes arrive in audioEventReceived(), and taps arrive in the listeners; all
 * of them redraw rows by posting work to the list. Subclasses such as the brand page change the
 * page by overriding createPageManager(), updateItems(), setListeners() and openMoreStations(). A
 * self-reposting runnable turns the promo carousel every five seconds.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.AgeGateActivity;
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.adapter.HomeAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlockItem;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.HomePageManager;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.PageItemType;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Home page: promo carousel, the app's stations with what they play, continue listening, ads and
 * the promo blocks. The rows come from HomePageManager; they are rebuilt when the app stations,
 * blocks or shows feeds or the listening history change, while resumed.
 */
public class HomeFragment extends ListenFragment implements Observer, HomeAdapter.PromoListListener {

    /**
     * Time each page of the promo carousel stays before the carousel moves on by itself.
     */
    protected static final long PROMO_LIST_INTERVAL_MS = 5000;

    protected SwipeRefreshLayout swpItems;
    protected RecyclerView recItems;

    /**
     * The adapter is created once, in onCreateView; every later change goes through updateItems()
     * followed by one of the adapter's notify calls, never through a new adapter.
     */
    protected HomeAdapter homeAdapter;
    protected HomePageManager homePageManager;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        // An empty arguments bundle is attached so that getArguments() is non-null for this class.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static HomeFragment instance;
    /**
     * Null before any home view is created and after it is destroyed. Subclasses also set this
     * field in onCreateView, so the value may be a brand page.
     */
    public static HomeFragment getInstance() { return instance; }

    /**
     * Called once per fragment, from onCreate. Subclasses return their own manager type, which
     * updateItems() then feeds.
     */
    protected HomePageManager createPageManager() {
        return new HomePageManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because onCreateView calls updateItems() on this manager.
        homePageManager = createPageManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HOM onCreateView()");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

        swpItems = rootView.findViewById(R.id.swpItems);
        // Swipe-to-refresh is off; the layout only serves as a loading spinner while the app has
        // no stations yet.
        swpItems.setEnabled(false);
        // The spinner turns on only while the app has no stations. Only the first appStationsFeed
        // update in update() turns it off again.
        if (!app.appStationsFeed.hasStations()) {
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });
        }

        recItems = rootView.findViewById(R.id.recItems);

        // The rows are filled before the adapter is built, so the adapter starts with the current
        // rows rather than an empty list.
        updateItems();
        homeAdapter = new HomeAdapter(homePageManager.getItems());
        setListeners(homeAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(homeAdapter);

        // Set only once the view and adapter exist, so a caller of getInstance() never sees a
        // fragment without its list.
        instance = this;
        return rootView;
    }

    /**
     * The listeners must be set before the first rows are created, because HomeAdapter copies some
     * of them into its holders.
     */
    protected void setListeners(HomeAdapter adapter) {
        adapter.setStationButtonListener(onStationButtonListener);
        adapter.setStationMoreListener(onStationMoreButtonListener);
        adapter.setMoreStationsButtonListener(onMoreStationsButtonListener);
        adapter.setPromoGenericButtonListener(onPromoGenericButtonListener);
        adapter.setPromoAudioButtonListener(onPromoAudioButtonListener);
        adapter.setPromoTopCloseButtonListener(onPromoTopCloseButtonListener);
        adapter.setShowButtonListener(onShowButtonListener);
        adapter.setAudibleButtonListener(onAudibleButtonListener);
        adapter.setPlayButtonListener(onPlayButtonListener);
        adapter.setViewAllButtonListener(onViewAllButtonListener);
        adapter.setPromoListListener(this);
    }

    /**
     * Rebuilds the rows. Highlighted promos the user has closed stay out of the carousel.
     */
    protected void updateItems() {
        homePageManager.updateItems(app.getAppStations(), getOpenHighlightedBlocks(), app.blocksFeed.getBlocks());
    }

    /**
     * Returns a new list and leaves the feed's list untouched. The closed flag lives on the
     * BlockItem itself, so a closed promo stays hidden for as long as the feed keeps that object.
     */
    protected ArrayList<BlockItem> getOpenHighlightedBlocks() {
        ArrayList<BlockItem> highlightedBlocks = new ArrayList<>();
        for (BlockItem block : app.blocksFeed.getHighlightedBlocks()) {
            if (!block.closed)
                highlightedBlocks.add(block);
        }
        return highlightedBlocks;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only this fragment clears the field. A newer home view that has already taken the field
        // keeps it when an older fragment is destroyed.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The observers are removed on every pause, even when onResume skipped adding them.
        // Removing an observer that was never added does nothing in java.util.Observable.
        app.appStationsFeed.deleteObserver(this);
        app.blocksFeed.deleteObserver(this);
        app.showsFeed.deleteObserver(this);
        ListeningManager.getInstance().deleteObserver(this);

        stopPromoListTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page that is not visible adds no observers, does not refresh and starts no carousel
        // timer, so it stays idle until it is shown.
        if (!getUserVisibleHint()) return;

        app.appStationsFeed.addObserver(this);
        app.blocksFeed.addObserver(this);
        app.showsFeed.addObserver(this);
        ListeningManager.getInstance().addObserver(this);

        // Login, premium or history may have changed while another screen was on top.
        refresh();

        startPromoListTimer();
    }

    // ----------
    // PROMO LIST
    // ----------

    private final Runnable promoListTimer = new Runnable() {
        // Each run turns the carousel one step and posts itself again. The chain stops only when
        // the adapter or the list is null, or when stopPromoListTimer() removes it.
        @Override
        public void run() {
            if (homeAdapter != null && recItems != null) {
                homeAdapter.notifyPromoListChanged();
                recItems.postDelayed(this, PROMO_LIST_INTERVAL_MS);
            }
        }
    };

    protected void startPromoListTimer() {
        if (recItems != null) {
            // Removing first keeps at most one pending run. Without this, a resume followed by a
            // user swipe would leave two posts of the same runnable, and the carousel would turn
            // twice every five seconds.
            recItems.removeCallbacks(promoListTimer);
            recItems.postDelayed(promoListTimer, PROMO_LIST_INTERVAL_MS);
        }
    }

    protected void stopPromoListTimer() {
        if (recItems != null)
            recItems.removeCallbacks(promoListTimer);
    }

    /**
     * The user moved the carousel, so the next automatic move waits a full interval again.
     */
    @Override
    public void onChange() {
        startPromoListTimer();
    }

    // ----------
    // LISTENERS
    // ----------

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            StationListItem item = (StationListItem) v.getTag();
            // A premium station tapped by a non-premium user opens the premium dialog instead of
            // starting playback.
            if (item.isPremium() && !app.isUserPremium()) {
                showPremiumDialog(0, item);
            } else {
                selectStation(item);
            }
        }
    };

    protected void selectStation(StationListItem item) {
        // The stream is looked up by station name in the init feed. The tapped item is then
        // recorded both as the current station feed's item and as the app's current station info
        // before the rows are redrawn.
        changeStation(app.initFeed.getRootStationByName(item.stationName), false);
        app.currentStationFeed.setStationListItem(item);
        app.setCurrentStationInfo(item);
        refresh();
    }

    public View.OnClickListener onStationMoreButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            StationListItem item = (StationListItem) v.getTag();
            ((ListenActivity) getActivity()).startStationMoreActivity(item.stationCode);
        }
    };

    public View.OnClickListener onMoreStationsButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            openMoreStations();
        }
    };

    /**
     * Overridden by the brand page to open its own station list.
     */
    protected void openMoreStations() {
        addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);
    }

    /**
     * Generic promos and the carousel pages carry their block as the tag.
     */
    public View.OnClickListener onPromoGenericButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            BlockItem block = (BlockItem) v.getTag();
            // The first button's address takes priority, and the block's own url is the fallback.
            // When both are null, openPromo returns without doing anything.
            String url = block.getButtonUrl(BlockItem.BUTTON1_IDX);
            if (url == null)
                url = block.url;
            openPromo(block, url);
        }
    };

    /**
     * Audio promos carry the block and the index of the tapped button (0 plays, 1 adds to the
     * list), each under its own key.
     */
    public View.OnClickListener onPromoAudioButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            BlockItem block = (BlockItem) v.getTag(R.string.block_button_1);
            // The index selects which button's address is used, for example 1 for the add-to-list
            // button.
            int index = (Integer) v.getTag(R.string.block_button_2);
            String url = block.getButtonUrl(index);
            if (url == null)
                url = block.url;
            openPromo(block, url);
        }
    };

    /**
     * A web address opens in the in-app browser; any other address is one of the app's links and
     * is handled as a deep link marked as coming from the blocks feed.
     */
    protected void openPromo(BlockItem block, String url) {
        Log.d("HOM openPromo(" + url + ")");
        if (url == null)
            return;

        // The prefix test also matches https addresses.
        if (url.startsWith("http")) {
            BrowserFragment browserFragment = BrowserFragment.newInstance();
            browserFragment.setUrl(url);
            browserFragment.setTitle("");
            addFragmentOnTopWithFade(browserFragment, true);
        } else {
            DeepLinkManager.getInstance().setLink(Uri.parse(url));
            DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
            // A link that DeepLinkManager does not turn into a DeepLink is dropped silently.
            if (deepLink != null) {
                deepLink.setFromBlocksFeed(true);
                handleDeepLink(deepLink);
            }
        }
    }

    public View.OnClickListener onPromoTopCloseButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            BlockItem block = (BlockItem) v.getTag();
            // The flag makes getOpenHighlightedBlocks() skip this block, so the refresh removes it
            // from the carousel.
            block.closed = true;
            refresh();
        }
    };

    /**
     * Highlighted podcasts carry their PageItem as the tag.
     */
    public View.OnClickListener onShowButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            PageItem item = (PageItem) v.getTag();
            openShow(item.show);
        }
    };

    protected void openShow(ShowItem show) {
        if (show == null)
            return;

        // Adults-only shows go through the age gate until settings hold "AgeOver18".
        if (show.isAdultsOnly() && !app.settings.contains("AgeOver18")) {
            Intent intent = new Intent(getActivity(), AgeGateActivity.class);
            intent.putExtra("showName", show.getTitle());
            // The gate's answer comes back through onActivityResult, which reopens the show by the
            // name passed here.
            startActivityForResult(intent, ListenActivity.AGE_GATE_ACTIVITY_ID);
        } else {
            AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setAnimEnabled(false);
            audiblesFragment.setShow(show);
            addFragmentOnTopWithFade(audiblesFragment, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The show is reopened only when the gate returns the name. openShow() checks the setting
        // again, so if "AgeOver18" is still absent, the gate opens again.
        if (requestCode == ListenActivity.AGE_GATE_ACTIVITY_ID && data != null && data.getStringExtra("showName") != null) {
            openShow(app.showsFeed.getShowItemByName(data.getStringExtra("showName")));
        }
    }

    /**
     * Continue-listening rows carry their on-demand item; a tap opens the episode's show.
     */
    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();
            // The show is found by the episode's type id and show type. When the feed has no such
            // show, openShow() receives null and does nothing.
            openShow(app.showsFeed.getShowItem(audible.typeId, audible.getShowType()));
        }
    };

    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            playOnDemand((AudibleOnDemandItem) v.getTag());
        }
    };

    /**
     * Plays an episode, or pauses / resumes it when it is the one selected. Premium-only episodes
     * open the premium dialog for non-premium users.
     */
    protected void playOnDemand(AudibleOnDemandItem audible) {
        // There are three outcomes. A premium-only episode for a non-premium user opens the
        // dialog. The selected episode while it is playing or paused toggles its state. Any other
        // case starts the episode and sends a "play" analytics event.
        if (audible.isPremiumOnly && !app.isUserPremium()) {
            showPremiumDialog(0, app.showsFeed.getShowItem(audible.typeId, audible.getShowType()));
        } else if (app.isOnDemandSelected(audible) && (app.isOnDemandPlaying() || app.isOnDemandPaused())) {
            app.pauseResumeOnDemand();
        } else {
            app.playAudibleOnDemand(audible);
            AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", audible.getAnalyticsId(), 0);
        }
        // Runs after each of the three branches so that the play and pause icons on the rows
        // follow the new state.
        refresh();
    }

    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Switches the main activity to its later page. The tap does nothing while the
            // fragment has no parent activity.
            if (parentActivity != null)
                ((MainActivity) parentActivity).switchPage(MainActivity.LATER_PAGE, true);
        }
    };

    // ----------
    // OBSERVABLE
    // ----------

    @Override
    public void update(Observable observable, Object data) {
        Log.d("HOM update()");

        if (observable == app.appStationsFeed) {
            // Now-playing text changes on every poll; rows are rebuilt only when the station list
            // itself changes in size.
            if (recItems != null) {
                recItems.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first station feed update turns off the loading spinner that
                        // onCreateView may have started.
                        swpItems.setRefreshing(false);
                        // The station rows are counted before and after the rebuild. For example,
                        // five rows before and five after lead to the adapter's
                        // notifyDataSetChanged(true) call; five before and six after lead to a
                        // full notifyDataSetChanged().
                        int stations = countStationRows();
                        updateItems();
                        if (stations == countStationRows())
                            homeAdapter.notifyDataSetChanged(true);
                        else
                            homeAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (observable == ListeningManager.getInstance()) {
            if (recItems != null) {
                recItems.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same pattern applies to continue listening. When the row appears or
                        // disappears, a full redraw follows; otherwise only that row is notified.
                        boolean hadRow = hasContinueListeningRow();
                        updateItems();
                        if (hadRow == hasContinueListeningRow())
                            homeAdapter.notifyContinueListeningChanged();
                        else
                            homeAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (observable == app.blocksFeed || observable == app.showsFeed) {
            // Block and show changes always rebuild and redraw every row.
            refresh();
        }
    }

    /**
     * Counts only rows of type STATION, so other rows do not affect the check in update().
     */
    private int countStationRows() {
        int count = 0;
        for (PageItem item : homePageManager.getItems()) {
            if (item.type == PageItemType.STATION)
                count++;
        }
        return count;
    }

    /**
     * True when at least one row has the CONTINUE_LISTENING type.
     */
    private boolean hasContinueListeningRow() {
        for (PageItem item : homePageManager.getItems()) {
            if (item.type == PageItemType.CONTINUE_LISTENING)
                return true;
        }
        return false;
    }

    /**
     * Rebuilds every row. Posted to the list, so it runs on the UI thread whichever thread calls it;
     * before the view exists it does nothing.
     */
    public void refresh() {
        Log.d("HOM refresh()");
        if (recItems != null) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the fragment is detached.
                    if (homeAdapter != null && isAdded()) {
                        updateItems();
                        homeAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public void scrollToTop() {
        Log.d("SCR scrollToTop()");

        // Uses the list that onCreateView created.
        scrollToTop(recItems);
    }

    @Override
    public void audioEventReceived(AudioEvent evt) {
        super.audioEventReceived(evt);

        // Player events that arrive before the view exists, or once the adapter or list is gone,
        // are ignored.
        if (homeAdapter == null || recItems == null)
            return;

        // Live events redraw the station cards (speaker and now-playing state); on-demand events
        // redraw the continue-listening row.
        if (evt.type == AudioEvent.AudioType.LIVE || evt.type == AudioEvent.AudioType.LIVE_SEEKABLE) {
            // Only the playing, paused and stopped states redraw. Every other state of a live
            // stream leaves the rows unchanged.
            switch (evt.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                    recItems.post(new Runnable() {
                        @Override
                        public void run() {
                            homeAdapter.notifyDataSetChanged(true);
                        }
                    });
                    break;
                default:
                    break;
            }
        } else {
            // Every event whose type is not live or live-seekable goes to this branch. Its
            // playing, paused and stopped states refresh only the continue-listening row.
            switch (evt.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                    recItems.post(new Runnable() {
                        @Override
                        public void run() {
                            homeAdapter.notifyContinueListeningChanged();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
