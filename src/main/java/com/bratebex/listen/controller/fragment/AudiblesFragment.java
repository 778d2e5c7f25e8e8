/*
 * Shows one show's episodes. setShow must come before the view is created, since onCreateView
 * returns with only the close button when show is null. onCreateView builds the adapter over
 * AudiblesPageManager's rows, registers with the feed and SubscriptionsManager, and either starts
 * page 1 or rebuilds from a feed already loaded. Feed results reach update, which picks the season
 * and rebuilds the rows on the UI thread. Button taps, subscription changes and on-demand audio
 * events go through refresh instead. The static instance points at the fragment whose view is live
 * and is cleared when that view is destroyed.
 */
package com.bratebex.listen.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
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
import com.bratebex.listen.controller.activity.ListenActivity;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.adapter.AudiblesAdapter;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.AudiblesPageManager;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * The page of one show: its image and description, subscribe and share buttons, the season tabs
 * and the episodes, loaded page by page through its own AudiblesFeed. Rows come from
 * AudiblesPageManager and are shown by AudiblesAdapter.
 */
public class AudiblesFragment extends ListenFragment implements Observer, SubscriptionsManager.SubscriptionsListener {

    /**
     * Used for both the shared-element move in and the fade out, in milliseconds.
     */
    private static final long TRANSITION_DURATION = 300;

    /**
     * Null until setShow; newInstance puts nothing in the arguments, so a recreated fragment has
     * no show.
     */
    private ShowItem show = null;
    /**
     * Read only in onCreate, so setAnimEnabled must be called before the fragment is created to
     * change the enter transition.
     */
    private boolean animEnabled = true;
    /**
     * -1 until the first page arrives, which selects the latest season.
     */
    private int currentSeason = -1;

    /**
     * The feed and page manager belong to the fragment, not its view. When the feed reports itself
     * loaded, a recreated view reuses its episodes instead of loading page 1 again.
     */
    private AudiblesFeed audiblesFeed = new AudiblesFeed();
    private AudiblesPageManager audiblesPageManager = new AudiblesPageManager();
    private AudiblesAdapter audiblesAdapter;

    private SwipeRefreshLayout swpItems;
    private RecyclerView recItems;

    public static AudiblesFragment newInstance() {
        AudiblesFragment fragment = new AudiblesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    // instance
    private static AudiblesFragment instance;
    /**
     * Null once the last created view has been destroyed.
     */
    public static AudiblesFragment getInstance() { return instance; }

    public void setShow(ShowItem show) {
        this.show = show;
        // The feed is given the same show, so the two stay matched.
        audiblesFeed.setShow(show);
    }

    /**
     * With the animation on, the show image moves in from the tapped card (shared element);
     * otherwise the page only fades in.
     */
    public void setAnimEnabled(boolean animEnabled) {
        this.animEnabled = animEnabled;
    }

    /**
     * Called before the page is popped: it leaves with a fade instead of moving its image back to
     * a card that may no longer be on screen.
     */
    public void prepareExitTransition() {
        // Clearing the shared-element return transition stops the image from moving back; the 300
        // ms fade replaces it.
        setSharedElementReturnTransition(null);
        Fade fade = new Fade();
        fade.setDuration(TRANSITION_DURATION);
        setReturnTransition(fade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bounds, transform and image matrix change together over 300 ms; with the animation off
        // no enter transition is set here.
        if (animEnabled) {
            TransitionSet move = new TransitionSet();
            move.addTransition(new ChangeBounds());
            move.addTransition(new ChangeTransform());
            move.addTransition(new ChangeImageTransform());
            move.setDuration(TRANSITION_DURATION);
            setSharedElementEnterTransition(move);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("AUD onCreateView()");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_audibles, container, false);

        ImageButton btnClose = rootView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(onCloseButtonListener);
        btnClose.setContentDescription(app.getLanguageString("access_misc_close_button", "access_suffix_button"));

        // A page restored without its show has nothing to list; only its close button works.
        if (show == null)
            return rootView;

        app.sendAccessibilityEvent(show.getTitle());
        AnalyticsManager.getInstance().sendPageView("/shows/" + show.getAnalyticsType() + "/" + show.getAnalyticsId() + "/");

        // Opening the show clears its new-episodes badge.
        app.showsFeed.setShowViewed(show);

        swpItems = rootView.findViewById(R.id.swpItems);
        // Pulling to refresh is off; the layout only shows the loading spinner.
        swpItems.setEnabled(false);
        // Posted so the spinner is switched on after the view is attached.
        if (!audiblesFeed.isLoaded())
            swpItems.post(new Runnable() {
                @Override
                public void run() {
                    swpItems.setRefreshing(true);
                }
            });

        recItems = rootView.findViewById(R.id.recItems);

        // Rows are built at once from what the feed already holds; currentSeason may still be -1
        // here.
        audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
        audiblesAdapter = new AudiblesAdapter(audiblesPageManager.getItems());
        audiblesAdapter.setAudibleButtonListener(onPlayButtonListener);
        // Tapping a row and tapping its play button do the same thing.
        audiblesAdapter.setPlayButtonListener(onPlayButtonListener);
        audiblesAdapter.setSeasonButtonListener(onSeasonButtonListener);
        audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
        audiblesAdapter.setShareButtonListener(onShareButtonListener);
        audiblesAdapter.setLoadMoreButtonListener(onLoadMoreButtonListener);
        audiblesAdapter.setSubscriptionButtonListener(onSubscriptionButtonListener);
        audiblesAdapter.setCurrentSeason(currentSeason);
        // Serial podcasts are listened to in order, so their episodes are numbered.
        audiblesAdapter.setShowEpisodeNumbers(show.isSerialPodcast());

        LinearLayoutManager layoutManager = new LinearLayoutManager(app);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(false);
        recItems.setLayoutManager(layoutManager);
        recItems.setAdapter(audiblesAdapter);

        // Registered with the view and removed in onDestroyView, so feed and subscription updates
        // still arrive while a login screen is on top.
        audiblesFeed.addObserver(this);
        // Both registrations are undone in onDestroyView, so each view registers once.
        SubscriptionsManager.getInstance().addListener(this);

        // An already loaded feed only needs its rows rebuilt; otherwise loading starts from page
        // 1.
        if (!audiblesFeed.isLoaded())
            startFeed(1);
        else
            refresh();

        // Set last, after the view is complete.
        instance = this;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        audiblesFeed.deleteObserver(this);
        // Stopping the feed drops any load in flight; a new view starts page 1 again if the feed
        // had not finished loading.
        audiblesFeed.stopFeed();
        SubscriptionsManager.getInstance().removeListener(this);

        if (instance == this)
            instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar title is set on each resume because other pages may have changed it.
        if (show != null)
            updateToolbarText(show.getTitle());

        // Login or premium changes while away change the sign-in row and which episodes play.
        if (isLoggedInStateChangedSincePause())
            refresh();
    }

    private void startFeed(int page) {
        Log.d("AUD startFeed(" + page + ")");

        // Any running load is stopped before the URL changes, so only the newest page request
        // reports.
        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.setUrl(APIManager.getAudiblesUrl(show, page));
        audiblesFeed.startFeed();
    }

    // ----------
    // LISTENERS
    // ----------

    public View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The exit transition must be set before the fragment is closed for the fade to apply.
            prepareExitTransition();
            closeFragment();
        }
    };

    /**
     * Plays the tapped episode, or pauses / resumes it when it is the one selected. Premium-only
     * episodes open the premium dialog for non-premium users.
     */
    public View.OnClickListener onPlayButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleOnDemandItem audible = (AudibleOnDemandItem) v.getTag();

            if (audible.isPremiumOnly && !app.isUserPremium()) {
                showPremiumDialog(0, show);
            } else if (app.isOnDemandSelected(audible) && (app.isOnDemandPlaying() || app.isOnDemandPaused())) {
                app.pauseResumeOnDemand();
            } else {
                app.playAudibleOnDemand(audible);
                AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", audible.getAnalyticsId(), 0);
            }
            // Rebuilding the rows updates the play / pause state of every episode.
            refresh();
        }
    };

    public View.OnClickListener onSeasonButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The season button's tag is the season number.
            currentSeason = (Integer) v.getTag();
            audiblesAdapter.setCurrentSeason(currentSeason);
            refresh();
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

    public View.OnClickListener onLoadMoreButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            swpItems.setRefreshing(true);
            // The next page comes from the feed; the spinner is turned off in update.
            startFeed(audiblesFeed.getNextPage());
        }
    };

    /**
     * Subscribing needs an account, so logged-out users are sent to log in first.
     */
    public View.OnClickListener onSubscriptionButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ShowItem item = (ShowItem) v.getTag();
            if (app.isUserLoggedIn()) {
                // Tapping toggles the subscription for the show in the button's tag.
                if (SubscriptionsManager.getInstance().hasSubscription(item)) {
                    SubscriptionsManager.getInstance().removeSubscription(item);
                } else {
                    SubscriptionsManager.getInstance().addSubscription(item);
                }
                refresh();
            } else {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromSettings", true);
                // After logging in the user has to tap subscribe again; nothing is remembered
                // here.
                startActivityForResult(intent, ListenActivity.LOGIN_ACTIVITY_ID);
            }
        }
    };

    /**
     * Shares the show with the listen-again texts, which carry the show title and its link.
     */
    public View.OnClickListener onShareButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // #APP# takes the app name, #SHOW# the title and #SHUTTLE_LINK# the link, each
            // replaced by an empty string when missing.
            String shareSubject = app.getLanguageString("share_subject").replace("#APP#", getString(R.string.app_name));
            String shareMessage = app.getLanguageString("share_listen_again_show_no_handle")
                    .replace("#SHOW#", show.getTitle() != null ? show.getTitle() : "");
            String url = show.shuttleUrl;
            shareMessage = shareMessage.replace("#SHUTTLE_LINK#", url != null ? url : "");

            // The link is passed as well, and may be null.
            app.share(shareSubject, shareMessage, url);
        }
    };

    public View.OnClickListener onRefreshButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            swpItems.setRefreshing(true);
            rootView.findViewById(R.id.lytRefresh).setVisibility(View.GONE);
            // Retry asks again for the feed's next page, or restarts at page 1 when the feed
            // reports no positive next page.
            startFeed(audiblesFeed.getNextPage() > 0 ? audiblesFeed.getNextPage() : 1);
        }
    };

    // ----------
    // OBSERVABLE
    // ----------

    @Override
    public void update(Observable observable, final Object data) {
        Log.d("AUD update()");

        // Notifications are ignored once the view is gone or the fragment is detached.
        if (observable == audiblesFeed && rootView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the view can be destroyed before the posted work runs.
                    if (rootView == null)
                        return;

                    // The spinner stops on every result, successful or not.
                    swpItems.setRefreshing(false);

                    // A failed load offers a retry instead of the list.
                    if (data instanceof Exception) {
                        // The retry card takes the app background colour and its texts each time
                        // it is shown.
                        CardView lytRefresh = rootView.findViewById(R.id.lytRefresh);
                        lytRefresh.setCardBackgroundColor(app.getAppBackgroundColor());
                        lytRefresh.setVisibility(View.VISIBLE);
                        ((TextView) lytRefresh.findViewById(R.id.txtRefresh)).setText(app.getLanguageString("audibles_retry"));
                        Button btnRefresh = lytRefresh.findViewById(R.id.btnRefresh);
                        btnRefresh.setText(app.getLanguageString("audibles_retry_button"));
                        btnRefresh.setOnClickListener(onRefreshButtonListener);
                        return;
                    }

                    // The first load opens on the latest season.
                    if (currentSeason == -1 || !audiblesFeed.audibles.containsKey(currentSeason)) {
                        // Also used when the selected season is no longer a key in the feed's
                        // audibles, for example after a reload.
                        currentSeason = audiblesFeed.getDefaultSeason();
                        audiblesAdapter.setCurrentSeason(currentSeason);
                    }
                    audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
                    audiblesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Posted through the list so the rebuild runs on the UI thread; nothing happens when the view
     * was never built, as with no show.
     */
    private void refresh() {
        if (recItems != null) {
            recItems.post(new Runnable() {
                @Override
                public void run() {
                    if (audiblesAdapter != null) {
                        audiblesPageManager.updateItems(show, audiblesFeed, currentSeason);
                        audiblesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void subscriptionsUpdated() {
        // A subscription change can alter the subscribe button's state, so the rows are rebuilt.
        refresh();
    }

    /**
     * The subscriptions filter does not affect this page, so nothing is done.
     */
    @Override
    public void subscriptionsFilterUpdated() {
    }

    @Override
    public void audioEventReceived(AudioEvent evt) {
        super.audioEventReceived(evt);

        // Play buttons follow on-demand playback.
        if (evt.type != AudioEvent.AudioType.LIVE && evt.type != AudioEvent.AudioType.LIVE_SEEKABLE) {
            // Only on-demand playing, paused and stopped events rebuild the rows; live events are
            // ignored above.
            switch (evt.state) {
                case PLAYING:
                case PAUSED:
                case STOPPED:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }
}
