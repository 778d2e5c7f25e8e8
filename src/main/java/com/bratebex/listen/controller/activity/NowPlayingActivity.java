/*
 * Keeps two feeds in step with whatever is playing. startFeeds builds a key from the playlist or
 * the current station, and only when that key differs from loadedFor does it stop, reset and
 * restart the related-episodes feed and, for a live station, the recent-tracks feed. Both feeds
 * report through update, which moves to the UI thread to rebuild the rows or submit the track
 * list. Observers are attached in onResume and removed in onPause, but the feeds are stopped only
 * in onDestroy. Each action that changes what plays calls startFeeds before updateControls,
 * because updateControls reads the show that startFeeds sets.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.NowPlayingAudiblesAdapter;
import com.bratebex.listen.controller.adapter.TracklistAdapter;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.NowPlayingPageManager;
import com.bratebex.listen.model.PageItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.TracklistFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * Full player over the main screen. For a live station: what plays now (the play bar of
 * ListenActivity), previous / next station, the recently played tracks and related episodes of
 * the station. For an episode: rewind / forward, previous / next in the playlist and the other
 * episodes of its show. "View all" returns to MainActivity (request NOW_PLAYING_ACTIVITY_ID) with
 * the page, and the show, to open.
 */
public class NowPlayingActivity extends ListenActivity {

    /**
     * Rewind and forward step of 30 seconds; rewind clamps at zero, so from 12000 ms it goes to
     * max(0, -18000) = 0.
     */
    private static final int SEEK_MS = 30000;
    /**
     * Two hours in milliseconds (7,200,000), taken off the current time to get the start of the
     * recently played window.
     */
    private static final long RECENT_MS = 2L * 60 * 60 * 1000;

    /**
     * The feed is shared with nowPlayingPageManager, which turns it into rows in refreshAudibles.
     */
    private final AudiblesFeed audiblesFeed = new AudiblesFeed();
    private final NowPlayingPageManager nowPlayingPageManager = new NowPlayingPageManager();
    /**
     * Built once in onCreate over the manager's item list; after that it is only told of changes
     * through notifyDataSetChanged.
     */
    private NowPlayingAudiblesAdapter audiblesAdapter;

    private final TracklistFeed tracklistFeed = new TracklistFeed();
    private TracklistAdapter tracklistAdapter;

    /**
     * Station whose episodes and tracks are listed (live), or null (on demand).
     */
    private String stationCode = null;
    /**
     * Show of the episode playing (on demand), or null (live).
     */
    private ShowItem show = null;
    /**
     * What the lists were loaded for, so they are reloaded only when that changes.
     */
    private String loadedFor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("NOW onCreate()");
        // When the framework is not initialised the screen stops after its layout, with no
        // adapters or lists set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        if (app == null || !app.frameworkInitialised)
            return;

        setTitle(listenApp.getLanguageString("access_now_playing_page"));
        AnalyticsManager.getInstance().sendPageView("/nowplaying/");
        // Any exception from locking the orientation is swallowed so the screen still opens.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }

        findViewById(R.id.btnDismiss).setContentDescription(listenApp.getLanguageString("access_now_playing_dismiss_button"));
        findViewById(R.id.btnMore).setContentDescription(listenApp.getLanguageString("access_now_playing_more_button"));
        findViewById(R.id.btnRewind).setContentDescription(listenApp.getLanguageString("access_now_playing_rewind_button"));
        findViewById(R.id.btnForward).setContentDescription(listenApp.getLanguageString("access_now_playing_forward_30s_button"));
        ((TextView) findViewById(R.id.txtTracklistTitle)).setText(listenApp.getLanguageString("now_playing_recent_title"));
        ((TextView) findViewById(R.id.txtTracklistEmpty)).setText(listenApp.getLanguageString("now_playing_tracklist_empty"));

        RecyclerView recAudibles = (RecyclerView) findViewById(R.id.recAudibles);
        recAudibles.setLayoutManager(new LinearLayoutManager(this));
        // Nested scrolling is off for both lists, so they do not scroll on their own inside the
        // page.
        recAudibles.setNestedScrollingEnabled(false);
        audiblesAdapter = new NowPlayingAudiblesAdapter(nowPlayingPageManager.getItems());
        audiblesAdapter.setAudibleButtonListener(onAudibleButtonListener);
        audiblesAdapter.setViewAllButtonListener(onViewAllButtonListener);
        audiblesAdapter.setSignInButtonListener(onSignInButtonListener);
        recAudibles.setAdapter(audiblesAdapter);

        RecyclerView recTracklist = (RecyclerView) findViewById(R.id.recTracklist);
        recTracklist.setLayoutManager(new LinearLayoutManager(this));
        recTracklist.setNestedScrollingEnabled(false);
        tracklistAdapter = new TracklistAdapter();
        recTracklist.setAdapter(tracklistAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listenApp == null)
            return;

        // Observers go on before startFeeds so results of the loads it starts are delivered here;
        // if the playing item is unchanged, startFeeds returns early and nothing reloads.
        audiblesFeed.addObserver(this);
        tracklistFeed.addObserver(this);

        startFeeds();
        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the observers are removed; the feeds keep their state and are stopped in onDestroy.
        audiblesFeed.deleteObserver(this);
        tracklistFeed.deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        audiblesFeed.stopFeed();
        tracklistFeed.stopFeed();
        super.onDestroy();
    }

    private boolean isOnDemand() {
        // A non-empty playlist means an episode is playing; an empty one means a live station.
        return listenApp.playlist.size() > 0;
    }

    /**
     * Loads the related episodes, and for a live station its recently played tracks, for what is
     * playing now. Nothing is reloaded while that stays the same.
     */
    private void startFeeds() {
        String target;
        if (isOnDemand()) {
            // The current episode is read at the playlist index and cast to AudibleOnDemandItem.
            AudibleOnDemandItem current = (AudibleOnDemandItem) listenApp.playlist.get(listenApp.getOnDemandPlaylistIdx());
            // The show may not be found; with show and stationCode both null the lists are still
            // cleared below, but no feed is started.
            show = listenApp.showsFeed.getShowItem(current.typeId, current.getShowType());
            stationCode = null;
            target = "od:" + current.id;
        } else {
            show = null;
            stationCode = listenApp.currentStation != null ? listenApp.currentStation.getId() : null;
            // With no current station the key is "live:null", so it still counts as a change once.
            target = "live:" + stationCode;
        }
        // Example: moving from station A to station B gives "live:B", which differs from "live:A",
        // so the feeds reload; a second PLAYING event for B returns here.
        if (target.equals(loadedFor))
            return;
        loadedFor = target;
        Log.d("NOW startFeeds() " + target);

        // Both feeds are stopped and the old rows cleared first, so results for the previous item
        // cannot mix with the new ones.
        audiblesFeed.stopFeed();
        audiblesFeed.clear();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        tracklistFeed.stopFeed();
        // Passing null empties the track list at once while the new tracks load.
        tracklistAdapter.submitList(null);

        if (show != null) {
            audiblesFeed.setShow(show);
            // Page 1 of the show's episodes; later pages are not requested on this screen.
            audiblesFeed.setUrl(APIManager.getAudiblesUrl(show, 1));
            audiblesFeed.startFeed();
        } else if (stationCode != null) {
            audiblesFeed.setShow(null);
            // For a live station there is no show; the station code reaches the page manager when
            // rows are built in refreshAudibles.
            audiblesFeed.setUrl(APIManager.getListenAgainAudiblesUrl());
            audiblesFeed.startFeed();

            // Recently played: the tracks of the last two hours, polled every minute.
            String from = new SimpleDateFormat("yyMMddHHmm", Locale.UK).format(new Date(System.currentTimeMillis() - RECENT_MS));
            // The from value is the time two hours ago in yyMMddHHmm form, so at 14:05 it ends in
            // 1205.
            tracklistFeed.setRecentMode(true);
            tracklistFeed.setMaxLoadErrors(0);
            tracklistFeed.setUrl(APIManager.getTracklistUrl(stationCode, from));
            tracklistFeed.startFeed();
        }

        // Called straight away so the emptied feed shows at once; the tracklist block shows only
        // for a live station.
        refreshAudibles();
        findViewById(R.id.lytTracklist).setVisibility(stationCode != null ? View.VISIBLE : View.GONE);
    }

    private void refreshAudibles() {
        nowPlayingPageManager.updateItems(audiblesFeed, stationCode);
        // The station colour is set again on each rebuild because previous / next may have changed
        // the station.
        audiblesAdapter.setStationColor(listenApp.getCurrentStationColor());
        audiblesAdapter.notifyDataSetChanged();
    }

    /**
     * Live stations step through the stations and episodes through the playlist; only episodes can
     * be wound.
     */
    private void updateControls() {
        View btnPrevious = findViewById(R.id.btnPrevious);
        View btnNext = findViewById(R.id.btnNext);
        if (isOnDemand()) {
            int idx = listenApp.getOnDemandPlaylistIdx();
            // INVISIBLE keeps the button's space. With three episodes at index 2, next hides; at
            // index 0, previous hides.
            btnPrevious.setVisibility(idx > 0 ? View.VISIBLE : View.INVISIBLE);
            btnNext.setVisibility(idx < listenApp.playlist.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            // Episode buttons lose the station descriptions set in the live branch.
            btnPrevious.setContentDescription(null);
            btnNext.setContentDescription(null);
            findViewById(R.id.btnRewind).setVisibility(View.VISIBLE);
            findViewById(R.id.btnForward).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtHeading)).setText(show != null ? show.getTitle() : "");
        } else {
            // Both station buttons show or hide together, depending on whether the current station
            // supports stepping.
            int visibility = listenApp.isCurrentStationNextPreviousSupported() ? View.VISIBLE : View.INVISIBLE;
            btnPrevious.setVisibility(visibility);
            btnNext.setVisibility(visibility);
            btnPrevious.setContentDescription(listenApp.getLanguageString("access_now_playing_previous_station_button"));
            btnNext.setContentDescription(listenApp.getLanguageString("access_now_playing_next_station_button"));
            findViewById(R.id.btnRewind).setVisibility(View.GONE);
            findViewById(R.id.btnForward).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txtHeading)).setText(listenApp.getLanguageString("now_playing_live"));
        }
    }

    @Override
    protected void tint() {
        super.tint();
        // Previous / next call tint after changing station so the header takes the new station
        // colour.
        findViewById(R.id.lytHeader).setBackgroundColor(listenApp.getCurrentStationColor());
    }

    // ----------
    // LISTENERS
    // ----------

    public void onDismissButtonListener(View v) {
        close();
    }

    public void onMoreButtonListener(View v) {
        // For a live station with no station code nothing opens.
        if (isOnDemand())
            startOnDemandMoreActivity();
        else if (stationCode != null)
            startStationMoreActivity(stationCode);
    }

    public void onPreviousButtonListener(View v) {
        if (isOnDemand()) {
            listenApp.previousOnDemand();
        } else {
            StationManager.getInstance().previous();
            tint();
        }
        // Order matters: the item changes first, then the play bar, then the feeds (which set
        // show), then the controls (which read show).
        updateNowPlaying();
        startFeeds();
        updateControls();
    }

    public void onNextButtonListener(View v) {
        if (isOnDemand()) {
            listenApp.nextOnDemand();
        } else {
            StationManager.getInstance().next();
            tint();
        }
        updateNowPlaying();
        startFeeds();
        updateControls();
    }

    public void onRewindButtonListener(View v) {
        // The position is clamped before the cast to int.
        listenApp.seekOnDemand((int) Math.max(0, listenApp.getOnDemandPosition() - SEEK_MS));
    }

    public void onForwardButtonListener(View v) {
        // Forward is not limited here to the episode length.
        listenApp.seekOnDemand((int) (listenApp.getOnDemandPosition() + SEEK_MS));
    }

    /**
     * Related episodes carry their AudibleItem; premium-only ones open the premium dialog for
     * non-premium users.
     */
    public View.OnClickListener onAudibleButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            AudibleItem audible = (AudibleItem) v.getTag();
            // The row's tag is the AudibleItem it shows; for a live station show is null when
            // passed to the dialog.
            if (audible.isPremiumOnly && !listenApp.isUserPremium()) {
                showPremiumDialog(0, show);
            } else {
                listenApp.playAudible(audible);
                AnalyticsManager.getInstance().sendEvent(audible.getCategory(), "play", String.valueOf(audible.getAnalyticsId()), 0);
                updateNowPlaying();
                startFeeds();
                updateControls();
            }
        }
    };

    public View.OnClickListener onViewAllButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra("page", MainActivity.SHOWS_PAGE);
            // For a live station only the page is returned, without a show title.
            if (show != null)
                data.putExtra("show", show.getTitle());
            setResult(RESULT_OK, data);
            close();
        }
    };

    public View.OnClickListener onSignInButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(thisActivity, LoginActivity.class);
            intent.putExtra("fromSettings", true);
            intent.putExtra("audioPreviewIncentiveText", listenApp.getAudioPreviewLoginMessage());
            // The result comes back under LOGIN_ACTIVITY_ID; fromSettings and the preview message
            // go to the login screen.
            startActivityForResult(intent, LOGIN_ACTIVITY_ID);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through close(), like the dismiss button, rather than the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ----------
    // UPDATES
    // ----------

    @Override
    public void update(Observable observable, final Object data) {
        super.update(observable, data);

        // Feed notifications are handled on the UI thread whichever thread sent them.
        if (observable == audiblesFeed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAudibles();
                }
            });
        } else if (observable == tracklistFeed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<PageItem> items = tracklistFeed.getItems();
                    tracklistAdapter.submitList(items);
                    // The empty-list message shows when no recent tracks came back.
                    findViewById(R.id.txtTracklistEmpty).setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void audioEventReceived(AudioEvent evt) {
        super.audioEventReceived(evt);

        // Playback moved to another station or episode (from the playlist, the notification or a
        // headset): the lists follow it.
        if (listenApp == null)
            return;
        // Only PLAYING moves the lists; thanks to the loadedFor check, resuming the same item
        // reloads nothing.
        switch (evt.state) {
            case PLAYING:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startFeeds();
                        updateControls();
                    }
                });
                break;
            default:
                break;
        }
    }
}
