/*
 * Base activity for the app's screens. It connects each screen to the shared application's audio
 * events, observable feeds, cast state and ad SDK, and keeps a bottom player bar in step with live
 * radio or an on-demand playlist. onCreate registers long-lived listeners and a clear-stack
 * broadcast receiver, and onDestroy removes them. onResume and onPause attach and detach the feed
 * observers, the ad listener and a five-second network check. Feed updates and audio events lead
 * to updateNowPlaying and updatePlayStopButton, which post their view work to the controls layout.
 * Station changes and the play buttons need fine location permission; without it the wanted
 * station is stashed in postLoginStation and played by onRequestPermissionsResult once permission
 * is granted.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.mediarouter.app.MediaRouteButton;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.PremiumGenericDialogFragment;
import com.bratebex.listen.controller.fragment.PremiumShowsDialogFragment;
import com.bratebex.listen.controller.fragment.PremiumStationsDialogFragment;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.ImageUtils;
import com.bratebex.listen.utils.MetaData;
import com.bratebex.listen.utils.ThemeableMediaRouteDialogFactory;
import com.adswizz.sdk.AdData;
import com.adswizz.sdk.AdswizzAdEvent;
import com.adswizz.sdk.AdswizzSDK;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Extends the framework's cast-aware activity and receives audio events from both the application
 * and the cast layer. Subclasses inherit the player bar, the permission gating, the network check
 * and the premium dialogs, and can override the menu and several empty hook methods.
 */
public class ListenActivity extends AimChromecastActivity implements AudioEventListener {

    /**
     * Every intent launched through startTransitionActivity carries this extra set to true, so the
     * started screen can tell it was opened with a scene transition.
     */
    public static final String EXTRA_BAD_TRANSITION = "bad_transition";

    /**
     * Request codes for startActivityForResult. Their values run in sequence, and the location
     * permission request uses the next value (1241), so results from different sources do not
     * collide.
     */
    public static final int LOGIN_ACTIVITY_ID = 1234;
    public static final int SLEEP_ACTIVITY_ID = 1235;
    public static final int INSTREAM_ACTIVITY_ID = 1236;
    public static final int REGION_ACTIVITY_ID = 1237;
    public static final int NOW_PLAYING_ACTIVITY_ID = 1238;
    public static final int AGE_GATE_ACTIVITY_ID = 1239;
    public static final int STATION_MORE_ACTIVITY_ID = 1240;

    public static final long SLIDE_TRANSITION_DURATION = 375L;

    /**
     * Set in onCreate only when the framework reports it is initialised; otherwise it stays null.
     * Most later methods either check it or run inside try blocks that swallow the resulting
     * exceptions.
     */
    public ListenMainApplication listenApp;

    /**
     * Returns the activity that is currently resumed. It is null from onPause until some
     * ListenActivity resumes again.
     */
    public static ListenActivity getInstance() {
        return instance;
    }

    /**
     * Returns the most recently created ListenActivity whose framework was initialised. This class
     * sets it in onCreate and does not reset it on pause or destroy.
     */
    public static ListenActivity getAnalyticsScreenInstance() {
        return analyticsScreenInstance;
    }

    /**
     * Both fields are static and shared by every subclass: instance follows onResume and onPause,
     * and analyticsScreenInstance follows onCreate.
     */
    public static ListenActivity instance, analyticsScreenInstance;

    /**
     * Blur radius passed to ImageUtils.blurBitmap when blurToggle builds the blurred background.
     */
    protected static final int BLUR_RADIUS = 25;

    /**
     * True only between onResume and onPause.
     */
    protected boolean activityVisible;

    public ActionBar actionBar;

    /**
     * Looked up again on every onResume. While it is null, updateNowPlaying and
     * updatePlayStopButton do nothing, because both post their work through this view.
     */
    protected RelativeLayout lytControls;

    /**
     * Holds the unblurred snapshot of the root view taken by blurToggle. It is recycled and set
     * back to null when the blur is removed.
     */
    private Bitmap backgroundBitmap;
    private Bitmap blurredBitmap;
    /**
     * Tracks which way the next blurToggle call goes: false means take a snapshot and blur it,
     * true means restore the normal background.
     */
    private boolean blurred = false;

    protected Pair<View, String>[] baseTransitionPairsArr;

    /**
     * ON CREATE
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super runs first so that the inherited app and framework state exist before the
        // initialisation check below.
        super.onCreate(savedInstanceState);

        // When the framework is not ready, nothing below runs: listenApp stays null and none of
        // the listeners or the receiver are registered.
        if (app != null && app.frameworkInitialised) {

            // listenApp
            listenApp = ListenMainApplication.getInstance();

            // App
            final View btnNowPlaying = findViewById(R.id.btnNowPlaying);
            // The now-playing button is optional in a layout, so its accessibility label is set
            // only when the view exists.
            if (btnNowPlaying != null)
                btnNowPlaying.setContentDescription(listenApp.getLanguageString("access_playbar_button", "access_suffix_button"));

            // Set up a reciever for the "Clear Activity Stack" command
            IntentFilter filterNowPlaying = new IntentFilter();
            // The receiver is registered here and unregistered in onDestroy. It therefore stays
            // active while the activity sits in the back stack, which lets a broadcast finish
            // activities that are not visible.
            filterNowPlaying.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            registerReceiver(clearActivityStackReceiver, filterNowPlaying);

            // Set on-screen streaming button resource IDs
            pauseButtonResourceId = R.drawable.pause_small_button;
            stopButtonResourceId = R.drawable.stop_small_button;
            playButtonResourceId = R.drawable.play_small_button;

            // Chromecast feature availability
            try {
                // Cast is enabled only when the global config has a chromecastEnabled key for the
                // base app id and its value equals "true", ignoring case. If an exception is
                // thrown during the lookup, the earlier value is kept and no cast observer is
                // added.
                chromecastEnabled = listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") &&
                        listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");

                Log.d("CC chromecastEnabled: " + chromecastEnabled);

                // Chromecast observable (listeners can listen for changes in state)
                if (chromecastEnabled && AimChromecast.getInstance().isInitialised())
                    AimChromecast.getInstance().addObserver(this);
            }
            catch (Exception ex) {
            }


            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect,
            // so the flag is added before the app colour is applied.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(listenApp.getAppColor());

            // Global activity variable
            analyticsScreenInstance = this;

            // Register audio listeners
            listenApp.addAudioEventListener(this);
            // The cast audio listener is added even when cast is disabled. Both audio listeners
            // are removed in onDestroy.
            AimChromecast.getInstance().addAudioEventListener(this);
        }
    }

    /**
     * ON RESUME
     */
    @Override
    public void onResume() {

        super.onResume();

        // activityVisible and the static instance are set before the try block, so they are
        // updated even if a later step throws.
        activityVisible = true;

        // Activity instance
        instance = this;

        try {

            // Tinting
            tint();

            // Controls
            lytControls = (RelativeLayout) findViewById(R.id.lytControls);

            // java.util.Observable ignores an observer that is already registered, so adding it
            // again on each resume does not double the updates. onPause removes it.
            listenApp.currentStationFeed.addObserver(this);

            // lytControls has just been looked up, so this call can actually post its refresh.
            // Calling it before the lookup on the first resume would do nothing.
            updateNowPlaying();

            RelativeLayout podcastControls = (RelativeLayout)findViewById(R.id.lytPodcastControls);
            RelativeLayout radioControls = (RelativeLayout)findViewById(R.id.lytRadioControls);
            RelativeLayout radioSeekableControls = (RelativeLayout)findViewById(R.id.lytRadioSeekableControls);

            // Picks which control set to show. An on-demand show gets the podcast controls. Live
            // radio gets the seekable controls for HLS streams and the plain radio controls for
            // other streams.
            if (podcastControls != null && radioControls != null) {
                // Is a show playing?
                if (app.isOnDemandPlaying()) {

                    podcastControls.setVisibility(View.VISIBLE);
                    radioControls.setVisibility(View.GONE);
                    radioSeekableControls.setVisibility(View.GONE);
                }
                else {

                    // Hide show controls
                    podcastControls.setVisibility(View.GONE);
                    radioControls.setVisibility(View.VISIBLE);

                    radioControls.setVisibility(StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE);
                    radioSeekableControls.setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
                }
            }

            // Turn on updates
            if (!listenApp.isPlaying()) {

                // While live radio is not playing, the bar is refreshed from the app-stations feed
                // if the current station is an app station, and from the stopped now-playing feed
                // otherwise. audioEventReceived switches between these feeds on PLAYING and
                // STOPPED.
                if (listenApp.isCurrentStationAppStation())
                    listenApp.appStationsFeed.addObserver(this);
                else
                    listenApp.nowPlayingStoppedFeed.addObserver(this);
            }

            // Add ad events listener
            AdswizzSDK.setAdEventListener(adEventListener);

            // Set controls to show a playing state if it is, even if it is now buffering
            if (app.isPlaying() && !app.isLivePaused()) {
                // If live audio is playing and not paused, the state is forced to PLAYING even if
                // it is currently buffering, so a screen resumed during buffering shows pause/stop
                // rather than a spinner. The on-demand branch is checked only when live audio is
                // not playing or is paused.
                listenApp.setCurrentStreamingState(StreamingApplication.PlayerState.PLAYING);
                updatePlayStopButton(StreamingApplication.PlayerState.PLAYING);
            } else if (app.isOnDemandPlaying() && !app.isOnDemandPaused()) {
                listenApp.setCurrentOnDemandState(StreamingApplication.PlayerState.PLAYING);
                updatePlayStopButton(StreamingApplication.PlayerState.PLAYING);
            }

        } catch (Exception ex) {
        }

        // The network state is sampled before the first check is scheduled. The monitor reports
        // only a change from connected to disconnected, so if the device is already offline at
        // resume (false here), the first check sees false to false and shows no message.
        networkConnected = Utils.isNetworkConnected(this);
        // Posts the first network check for five seconds from now. Each check reschedules itself
        // until onPause cancels it.
        setNetworkMonitorTimer();
    }

    /**
     * ON PAUSE
     */
    @Override
    public void onPause() {
        // Cleared before super.onPause so that code running during the superclass pause already
        // sees the screen as hidden.
        activityVisible = false;

        super.onPause();
        try {
            // Observers added in onResume and audioEventReceived are removed here. deleteObserver
            // on an observable this activity is not registered with has no effect, so every feed
            // can be detached without checking.
            listenApp.currentStationFeed.deleteObserver(this);

            // Clearing the static instance means getInstance returns null until another
            // ListenActivity resumes.
            instance = null;

            // All three feeds are detached together so that no feed update reaches a paused
            // screen.
            listenApp.nowPlayingFeed.deleteObserver(this);
            listenApp.appStationsFeed.deleteObserver(this);
            listenApp.nowPlayingStoppedFeed.deleteObserver(this);

            // Stops the periodic network check and dismisses any network snackbar. The ad event
            // listener is then cleared, so only a foreground activity can launch the in-stream ad
            // screen.
            cancelNetworkMonitorTimer();

            // Remove ad events listener
            AdswizzSDK.setAdEventListener(null);
        } catch (Exception ex) {
        }
    }

    /**
     * ON DESTROY
     */
    @Override
    public void onDestroy() {

        // super runs before the cleanup, and all cleanup is inside a try block because listenApp
        // is null when onCreate skipped initialisation.
        super.onDestroy();

        try {
            // Removes what onCreate registered. unregisterReceiver throws IllegalArgumentException
            // when the receiver was never registered; that exception is caught, so destroying an
            // uninitialised activity still completes.
            listenApp.removeAudioEventListener(this);
            AimChromecast.getInstance().removeAudioEventListener(this);
            listenApp.appStationsFeed.deleteObserver(this);
            listenApp.nowPlayingStoppedFeed.deleteObserver(this);

            // Unregister broadcast receiver
            unregisterReceiver(clearActivityStackReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * ON ACTIVITY RESULT
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code is handled here; subclasses override this to handle results from the
        // activities started with the codes above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * INIT CAST BUTTON
     */
    public void initCastButton(Menu menu) {

        // Reads the cast flag again with the same rule as onCreate, so a menu built later reflects
        // the current config. Unlike onCreate, a lookup failure here is not caught.
        chromecastEnabled = listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") &&
                listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");

        Log.d("CC chromecastEnabled: " + chromecastEnabled);

        // The cast button is wired only when the flag is on and the menu being built contains the
        // media route item.
        if (chromecastEnabled && menu.findItem(R.id.media_route_menu_item) != null) {

            Log.d("CC chromecastEnabled && menu.findItem(com.renvolia.framework.R.id.media_route_menu_item) != null");

            // The framework attaches the media router to the menu item first; then the item's
            // action view, which must be a MediaRouteButton, gets a themed dialog factory in place
            // of the default.
            AimChromecast.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);

            MediaRouteButton mediaRouteButton = (MediaRouteButton)menu.findItem(R.id.media_route_menu_item).getActionView();
            mediaRouteButton.setDialogFactory(new ThemeableMediaRouteDialogFactory());
        }
    }

    /**
     * ON CREATE OPTIONS MENU
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Whatever the superclass added is cleared and replaced by an empty menu, so a subclass
        // that does not override this shows no items.
        super.onCreateOptionsMenu(menu);

        // Note: to be overridden by child-classes
        menu.clear();

        getMenuInflater().inflate(R.menu.empty_menu, menu);

        // Returning true keeps the (empty) menu enabled so subclasses can add to it.
        return true;
    }

    /**
     * ON PREPARE OPTIONS MENU
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ON OPTIONS ITEM SELECTED
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up arrow is handled, and it finishes this activity rather than navigating to a
        // parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Every item is reported as consumed, including ones not matched above, so unmatched items
        // are not passed on to other handlers.
        return true;
    }

    /**
     * ON KEY DOWN
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // A fragment is popped only while more than one entry is on the back stack, so the
                // last fragment stays and Back finishes the activity instead. Example: with 2
                // entries one is popped; with 1 or 0 entries the activity finishes.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                    getSupportFragmentManager().popBackStackImmediate();
                else
                    finish();

                // Back is always consumed here, so the default Back handling of the platform never
                // runs.
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * ON PODCAST PLAY/STOP BUTTON LISTENER
     */
    public void onPodcastPlayStopButtonListener(View v) {

        Log.d("NOW onPodcastPlayStopButtonListener()");

        Log.d("NOW isOnDemandPlaying(): " + app.isOnDemandPlaying());
        Log.d("NOW isOnDemandPaused(): " + app.isOnDemandPaused());

        // A show that is playing or paused is toggled. Otherwise any on-demand playback is
        // force-stopped and restarted at index 0, whatever playlistIdx holds; for example, with
        // playlistIdx at 3 and nothing playing, playback starts again at the first item.
        Log.d("NOW playlistIdx: " + listenApp.playlistIdx);

        // Is a show already being played?
        if (app.isOnDemandPlaying() || app.isOnDemandPaused())
            app.pauseResumeOnDemand();
        else {

            // Force stop on demand playback
            app.stopOnDemand();

            // Start from the beginning
            app.startOnDemand(0);
        }
    }

    /**
     * ON RADIO PLAY/STOP BUTTON LISTENER
     */
    public void onRadioPlayStopButtonListener(View v) {
        // Handles the radio button for seekable (HLS) streams.
        android.util.Log.d("HLS","onRadioPlayStopButtonListener()");

        // Without fine location permission nothing plays. The current station is stashed, and
        // after a grant onRequestPermissionsResult passes it to changeStation.
        if(hasLocationPermission()){
            // Only HLS stations are acted on here. A live stream that is playing is paused or
            // resumed, and a stopped one is started.
            if(StationManager.getInstance().isHls()){
                if(listenApp.isPlaying()) {
                    listenApp.pauseResumeLive();
                } else {
                    if(listenApp.isPlaying()){
                        listenApp.stopStreaming();
                    } else {
                        listenApp.startStreaming();
                    }
                }
            }
        } else {
            // The stash uses the same field as the login flow, so a later grant replays this
            // station through changeStation.
            listenApp.postLoginStation = listenApp.currentStation;
            requestLocationPermission();
        }
    }

    /**
     * ON PLAY/STOP BUTTON LISTENER
     */
    @Override
    public void onPlayStopButtonListener(View v) {
        // Non-seekable stations use the framework's play/stop handling, gated here on the same
        // location permission check as the radio button.
        android.util.Log.d("HLS","onPlayStopButtonListener()");
        if(hasLocationPermission()){
            super.onPlayStopButtonListener(v);
        } else {
            listenApp.postLoginStation = listenApp.currentStation;
            requestLocationPermission();
        }
    }

    /**
     * DARKEN COLOR
     */
    protected int darkenColor(int color) {

        // Scales only the HSV value (brightness) by 0.8 and keeps hue and saturation. For example,
        // a value of 0.5 becomes 0.4.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * LIGHTEN COLOR
     */
    protected int lightenColor(int color) {

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Adds 0.2 to the HSV value. Color.HSVToColor pins out-of-range components, so 0.9 becomes
        // 1.1 and is pinned to 1.0, which gives full brightness.
        hsv[2] += 0.2f; // value component
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * START TRANSITIONS ACTIVITY
     */
    public void startTransitionActivity(Intent i, int requestCode) {

        // The list of shared elements is empty, so the scene transition has no shared views and
        // only plays the window enter and exit transitions.
        ArrayList<Pair<View, String>> transitionsList = new ArrayList<>();
        ActivityOptionsCompat options = null;

        // Transitions
        options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, transitionsList.toArray(new Pair[transitionsList.size()]));

        // Check if previous activity transitions were removed as part of this one
        i.putExtra(EXTRA_BAD_TRANSITION, true);

        // Starts the activity with the transition bundle and the given request code, so the result
        // comes back to onActivityResult.
        ActivityCompat.startActivityForResult(this, i, requestCode, options.toBundle());
    }

    /**
     * REMOVE ACTIVITY FROM TRANSITION MANAGER
     */
    protected static void removeActivityFromTransitionManager(Activity activity) {

        try {

            // Uses reflection to read TransitionManager's private static field
            // sRunningTransitions: a ThreadLocal holding a weak reference to a map from scene root
            // views to their running transitions.
            Class transitionManagerClass = TransitionManager.class;

            // setAccessible is needed because the field is private; the static get ignores the
            // object passed to it.
            Field runningTransitionsField = transitionManagerClass.getDeclaredField("sRunningTransitions");
            runningTransitionsField.setAccessible(true);

            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) runningTransitionsField.get(transitionManagerClass);

            // Returns when this thread has no map or the weak reference has already been cleared,
            // so there is nothing to remove.
            if (runningTransitions.get() == null || runningTransitions.get().get() == null)
                return;

            ArrayMap<ViewGroup, ArrayList<Transition>> transitions = runningTransitions.get().get();

            // Only the entry keyed by this activity's decor view is removed; running transitions
            // of other windows stay in the map.
            View decorView = activity.getWindow().getDecorView();
            if(transitions.containsKey(decorView))
                transitions.remove(decorView);
        }
        catch (Exception ex) {

            // Any reflection failure, such as a renamed field or blocked access to a platform
            // internal, is printed and ignored, so the caller continues as if nothing had been
            // removed.
            ex.printStackTrace();
        }
    }

    /**
     * CLOSE LISTEN ACTIVITY
     */
    public void close() {

        // finishAfterTransition plays the reverse scene transition, if there is one, before the
        // activity finishes.
        finishAfterTransition();
    }

    /**
     * UPDATE NOW PLAYING
     */
    public void updateNowPlaying() {

        // Refreshes the player bar from the application's current playlist, station and feeds.
        Log.d("updateNowPlaying()");
        // The work is posted to lytControls, so it runs on the UI thread after pending layout.
        // That lets observer and audio callbacks call this from any thread.
        if (lytControls != null) {
            lytControls.post(new Runnable() {

                public void run() {

                    // Checked again inside the runnable because the application state may have
                    // changed by the time the post runs.
                    if (ListenActivity.this.listenApp != null && app != null) {

                        View lytNoStation = lytControls.findViewById(R.id.lytNoStation);
                        View lytPodcastControls = lytControls.findViewById(R.id.lytPodcastControls);
                        View lytRadioControls = lytControls.findViewById(R.id.lytRadioControls);
                        View lytRadioSeekableControls = lytControls.findViewById(R.id.lytRadioSeekableControls);

                        ImageView imgStation = (ImageView) lytControls.findViewById(R.id.imgStation);
                        ImageView imgNowPlaying = (ImageView) lytControls.findViewById(R.id.imgNowPlaying);
                        ImageView imgSpeaker = (ImageView) lytControls.findViewById(R.id.imgSpeaker);

                        TextView txtLine1 = (TextView) lytControls.findViewById(R.id.txtNowPlayingLine1);
                        // An empty playlist means live radio mode: either the current station is
                        // shown, or a no-station panel when there is none. A non-empty playlist
                        // means on-demand mode and shows the playlist item at playlistIdx.
                        TextView txtLine2 = (TextView) lytControls.findViewById(R.id.txtNowPlayingLine2);

                        // No podcast playlist?
                        if (listenApp.playlist.size() == 0) {

                            // Radio?
                            if (listenApp.currentStation != null) {

                                // Live mode shows the HLS seekable controls or the plain radio
                                // controls, never both, and hides the podcast controls.
                                lytNoStation.setVisibility(View.GONE);
                                lytRadioControls.setVisibility(StationManager.getInstance().isHls() ? View.GONE : View.VISIBLE);
                                lytRadioSeekableControls.setVisibility(StationManager.getInstance().isHls() ? View.VISIBLE : View.GONE);
                                lytPodcastControls.setVisibility(View.GONE);

                                // Speaker
                                imgSpeaker.setVisibility(StationManager.getInstance().isLive() ? View.VISIBLE : View.GONE);
                                // The pulse animation is applied every time. The speaker icon
                                // itself is visible only for live stations.
                                imgSpeaker.setImageResource(R.drawable.anim_live_pulse_white);

                                // Start animation
                                AnimationDrawable frameAnimation = (AnimationDrawable) imgSpeaker.getDrawable();
                                // setVisible(true, true) restarts the frame animation from its
                                // first frame before start.
                                frameAnimation.setVisible(true, true);
                                frameAnimation.start();

                                imgStation.setVisibility(View.VISIBLE);

                                // App stations take their list item from the app-stations feed
                                // instead of the current-station feed, matching the feed that
                                // onResume observes for them.
                                StationListItem stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
                                if (listenApp.isCurrentStationAppStation())
                                    stationListItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());

                                // The now-playing item takes priority over the station list item
                                // when choosing the image and text below.
                                NowPlayingItem nowPlayingItem = listenApp.getNowPlayingItem();

                                // Station logo image
                                ImageView stationListenBarLogo = imgStation;
                                String imageUrl;
                                String description;

                                if (stationListenBarLogo != null) {

                                    // === Image ===
                                    Log.d("stationListenBarLogo: " + listenApp.currentStation.getLogoUrl());
                                    // The station logo is reloaded with a cross-fade on every
                                    // refresh, whether or not the text below changes.
                                    GlideApp.with(ListenActivity.this)
                                            .load(listenApp.currentStation.getLogoUrl())
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(stationListenBarLogo);

                                    // Get txt and img URLs before checking same txt content
                                    if (nowPlayingItem != null) {

                                        // Now-playing data wins: its small event image is used, or
                                        // else the station hero image. Its track info is used, or
                                        // else the station description.
                                        imageUrl = (nowPlayingItem.eventImageUrlSmall != null) ? nowPlayingItem.eventImageUrlSmall : listenApp.currentStation.getHeroUrl();
                                        description = nowPlayingItem.getTrackInfo();
                                        if (description == null)
                                            description = listenApp.currentStation.getDescription();
                                    } else if (stationListItem != null) {

                                        // Without now-playing data the station list item supplies
                                        // the show image, falling back to the hero image, and the
                                        // show info as text.
                                        if (stationListItem.getShowImageUrl() != null)
                                            imageUrl = stationListItem.getShowImageUrl();
                                        else
                                            imageUrl = listenApp.currentStation.getHeroUrl();

                                        description = stationListItem.getShowInfo();
                                    } else {

                                        // With neither source, the station's own hero image and
                                        // description are used.
                                        imageUrl = listenApp.currentStation.getHeroUrl();
                                        description = listenApp.currentStation.getDescription();
                                    }

                                    if (description == null || !description.equals(txtLine2.getText().toString())) {

                                        if (imageUrl != null) {
                                            GlideApp.with(ListenActivity.this)
                                                    .load(imageUrl)
                                                    .transition(DrawableTransitionOptions.withCrossFade())
                                                    .into(imgNowPlaying);
                                        }

                                        txtLine1.setText(listenApp.getCurrentStationName());
                                        // setSelected(true) is what lets a marquee TextView
                                        // scroll, so it is set each time the text changes.
                                        txtLine1.setSelected(true);

                                        txtLine2.setText(description);
                                        txtLine2.setSelected(true);
                                    }
                                }

                                // The streaming notification is refreshed on each live refresh so
                                // that it matches the bar.
                                listenApp.updateStreamingNotification();
                            } else {

                                imgSpeaker.setVisibility(View.GONE);

                                // With no station and an empty playlist, the no-station panel
                                // covers the controls using the app background colour and a
                                // localized message.
                                lytNoStation.setBackgroundColor(listenApp.getAppBackgroundColor());
                                lytNoStation.setVisibility(View.VISIBLE);

                                TextView txtNoStationInfo = (TextView) lytControls.findViewById(R.id.txtNoStationInfo);
                                txtNoStationInfo.setText(listenApp.getLanguageString("main_playbar_no_station"));
                            }
                        } else {
                            // On-demand mode hides every live element, including the station logo,
                            // and shows only the podcast controls.
                            imgSpeaker.setVisibility(View.GONE);

                            lytNoStation.setVisibility(View.GONE);
                            lytRadioControls.setVisibility(View.GONE);
                            lytRadioSeekableControls.setVisibility(View.GONE);
                            lytPodcastControls.setVisibility(View.VISIBLE);

                            imgStation.setVisibility(View.GONE);

                            // playlistIdx must index into the non-empty playlist; the item there
                            // supplies the artwork, title and description.
                            OnDemandItem item = listenApp.playlist.get(listenApp.playlistIdx);
                            if (item != null) {

                                String imageUrl = item.imageUrl;

                                if (item.imageUrl != null) {

                                    GlideApp.with(ListenActivity.this)
                                            .load(imageUrl)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(imgNowPlaying);
                                } else {

                                    // An item without artwork falls back to the hero image of the
                                    // default deep-link station named in the global config.
                                    GlideApp.with(ListenActivity.this)
                                            .load(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")).getHeroUrl())
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .into(imgNowPlaying);
                                }

                                txtLine1.setText(item.title);
                                txtLine2.setText(item.description);
                                txtLine2.setSelected(true);
                            }
                        }

                        // Update Play/Stop button
                        updatePlayStopButton(listenApp.getCurrentOnDemandState());

                        // Tinting is applied again after the views change, so the bar colour
                        // follows the station that is now current.
                        tint();
                    }
                }
            });
        }
    }

    /**
     * UPDATE PLAY/STOP BUTTON
     */
    protected void updatePlayStopButton(final StreamingApplication.PlayerState state) {

        // Does nothing until onResume has found lytControls. The button change is posted to it,
        // like updateNowPlaying.
        if (lytControls != null) {

            lytControls.post(new Runnable() {

                @Override
                public void run() {

                    ImageButton btnPlayStop;
                    ProgressBar prgBuffering;

                    // The playlist decides which button set is updated, as in updateNowPlaying: a
                    // non-empty playlist updates the podcast button from the state argument.
                    if (listenApp.playlist.size() > 0) {

                        btnPlayStop = (ImageButton) lytControls.findViewById(R.id.btnPodcastPlayerPlayStop);
                        prgBuffering = (ProgressBar) lytControls.findViewById(R.id.prgPodcastBuffering);

                        // IDLE, STOPPED and PAUSED show play; PLAYING and PROGRESS show pause;
                        // BUFFERING shows the spinner over a blank button. Other states leave the
                        // button unchanged.
                        Log.d("AUD state: " + state.name());
                        switch (state) {

                            case IDLE:
                            case STOPPED:
                            case PAUSED:

                                prgBuffering.setVisibility(View.GONE);

                                btnPlayStop.setImageResource(playButtonResourceId);
                                btnPlayStop.setContentDescription(getString(R.string.talkback_play_button));

                                break;

                            case PLAYING:
                            case PROGRESS:

                                prgBuffering.setVisibility(View.GONE);

                                btnPlayStop.setImageResource(pauseButtonResourceId);
                                btnPlayStop.setContentDescription(getString(R.string.talkback_pause_button));

                                break;

                            // While buffering, the button image is replaced by the blank drawable
                            // so that the spinner is the only thing showing.
                            case BUFFERING:

                                prgBuffering.setVisibility(View.VISIBLE);
                                btnPlayStop.setImageResource(blankButtonResourceId);
                                btnPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
                                break;
                            default:
                                break;
                        }
                    } else {

                        // Live mode ignores the state argument and reads the streaming state from
                        // the application instead.
                        btnPlayStop = (ImageButton) lytControls.findViewById(R.id.btnPlayerPlayStop);
                        prgBuffering = (ProgressBar) lytControls.findViewById(R.id.prgBuffering);

                        // HLS stations show the seekable control set, so their button and spinner
                        // come from those views instead of the plain radio ones.
                        if(StationManager.getInstance().isHls()){

                            btnPlayStop = (ImageButton) lytControls.findViewById(R.id.btnRadioPlayerPlayStop);
                            prgBuffering = (ProgressBar) lytControls.findViewById(R.id.prgRadioBuffering);
                        }

                        // Live mode has no PROGRESS case and sets no content descriptions, unlike
                        // the podcast branch.
                        switch (listenApp.getCurrentStreamingState()) {

                            case IDLE:
                            case STOPPED:
                            case PAUSED:

                                prgBuffering.setVisibility(View.GONE);

                                btnPlayStop.setImageResource(playButtonResourceId);

                                break;

                            case PLAYING:

                                prgBuffering.setVisibility(View.GONE);

                                // HLS streams can be paused, other streams are stopped
                                if (StationManager.getInstance().isHls())
                                    btnPlayStop.setImageResource(pauseButtonResourceId);
                                else
                                    btnPlayStop.setImageResource(stopButtonResourceId);

                                break;

                            // Buffering shows the spinner and blanks the button, the same as in
                            // the podcast branch.
                            case BUFFERING:

                                prgBuffering.setVisibility(View.VISIBLE);
                                btnPlayStop.setImageResource(blankButtonResourceId);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * TINT
     */
    protected void tint() {

        // Applies the current station's colour to the control bar and makes the buffering spinners
        // white.
        Log.d("TIN tint()");
        // Does nothing when onCreate skipped initialisation.
        if (listenApp != null) {

            // Controls
            RelativeLayout lytControls = (RelativeLayout) findViewById(R.id.lytControls);
            // This uses its own view lookup, not the field, so tint also works before onResume has
            // set lytControls.
            if (lytControls != null) {

                // Set controls bar background color
                listenApp.setCurrentStationInfo();
                // setCurrentStationInfo runs first so that the background colour read here belongs
                // to the current station.
                lytControls.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());
            }

            // Progress bar
            ProgressBar prgBuffering = (ProgressBar) findViewById(R.id.prgBuffering);
            if (prgBuffering != null && prgBuffering.getIndeterminateDrawable() != null)
                prgBuffering.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

            prgBuffering = (ProgressBar) findViewById(R.id.prgPodcastBuffering);
            if (prgBuffering != null && prgBuffering.getIndeterminateDrawable() != null)
                prgBuffering.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * CHANGE STATION
     */
    public void changeStation(final StationItem newStation, final boolean fromSettings) {
        // Station change with no brand switch afterwards.
        changeStation(newStation, fromSettings, null);
    }

    /**
     * Central station switch. It checks location permission, then region, then login, then
     * rebuilds the live stream. When stationBrandCode is non-null, the main activity switches to
     * that brand one second after the UI refresh.
     */
    public void changeStation(final StationItem newStation, final boolean fromSettings, final String stationBrandCode) {

        Log.d("LOG changeStation()");
        try {

            Log.d("LOG newStation: " + newStation.toString());
            Log.d("LOG fromSettings: " + fromSettings);

            // Nothing happens when listenApp is null, as when the framework was not initialised in
            // onCreate.
            if (listenApp != null) {

                Log.d("LOG listenApp.isPlaying(): " + listenApp.isPlaying());

                // Without permission the station is stashed, as the play buttons do, and played after a grant.
                if(hasLocationPermission()){
                    // Change station
                    if (listenApp.currentStation != null && !fromSettings && newStation.getId().equals(listenApp.currentStation.getId()) && listenApp.isPlaying()) {

                        // This branch is taken when the chosen station is the current one, the
                        // call does not come from settings and live audio is already playing, so
                        // playback is left as it is.
                        if (!listenApp.isPlaying())
                            listenApp.startStreaming();
                    } else {

                        // Do we need to load a change region dialog?
                        if (newStation.isLocationSet() && !fromSettings) {

                            // Check if user needs to login to hear this station
                            if (!listenApp.isUserLoggedIn() && newStation.isLoginRequired()) {

                                // A station that needs login, picked by a logged-out user, is
                                // stashed in postLoginStation and LoginActivity is opened with the
                                // station's incentive message.
                                Log.d("LOG Start LoginActivity...");

                                listenApp.postLoginStation = newStation;

                                Intent in = new Intent(this, LoginActivity.class);
                                in.putExtra("fromStation", true);
                                in.putExtra("incentiveText", newStation.getLoginMessage());
                                startActivityForResult(in, LOGIN_ACTIVITY_ID);
                            } else {

                                // The station is set from the init feed's record for this id, not
                                // from the object passed in, and stale now-playing data is cleared
                                // before the new stream starts.
                                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(newStation.getId()));
                                listenApp.nowPlayingFeed.clearItem();

                                // Records a play event with the station id and a zero value.
                                AnalyticsManager.getInstance().sendEvent("station list", "play", listenApp.currentStation.getId(), 0L);

                                listenApp.updateCurrentStationBrandStations();

                                // Save current station for autoplay on app open
                                listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
                                // The saved on-demand item is deleted and the station id is saved
                                // just before, so the next app start autoplays this station rather
                                // than a show.
                                listenApp.settings.delete("lastPlayedOd");
                                listenApp.settings.save();

                                // Reset on demand
                                listenApp.stopOnDemand();
                                // Stopping on-demand and emptying the playlist switches the player
                                // bar into live mode on the next refresh.
                                listenApp.hideOnDemandNotification();
                                listenApp.playlist.clear();
                                listenApp.playlistIdx = 0;

                                // Hide any ongoing streaming notifications
                                listenApp.hideStreamingNotification();

                                // The old stream is stopped before initStream, so the new stream's
                                // URLs and quality replace it rather than run alongside it.
                                stopStreaming();

                                // The user agent is set from the app id before the stream is
                                // created, so the new stream's requests carry it.
                                listenApp.setUserAgent(APIManager.getAppId());

                                // The station manager's HQ flag picks between the high- and
                                // low-quality URLs passed below.
                                boolean hq = StationManager.getInstance().isHq();

                                Log.d("HQ/LQ: HQ: " + hq);

                                // The stream gets the station name, description, both URLs and the
                                // quality flag.
                                listenApp.initStream(listenApp.currentStation.getRootAttribute("name"),
                                        listenApp.currentStation.getDescription(),
                                        listenApp.currentStation.getHqUrl(),
                                        listenApp.currentStation.getLqUrl(),
                                        hq,
                                        true);

                                // Playback starts right after the stream is initialised.
                                startStreaming();

                                // The view refresh is posted to the UI thread because this method
                                // may run from a permission or login callback path.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        tint();
                                        updateNowPlaying();

                                        // If this has come from a brand station options, switch to that brand
                                        if (stationBrandCode != null) {

                                            // Change to activity associated with stationBrandCode

                                            lytControls.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // The brand switch runs one second after the refresh
                                                    // and is skipped when there is no main activity
                                                    // instance.
                                                    MainActivity listenMainActivityInstance = MainActivity.getMainActivityInstance();
                                                    if (listenMainActivityInstance != null)
                                                        listenMainActivityInstance.switchToBrand(stationBrandCode);

                                                }
                                            }, 1000);
                                        }
                                    }
                                });
                            }
                        } else {
                            // Stations with no location set, and every change coming from
                            // settings, go to RegionActivity first; it receives the station id and
                            // the fromSettings flag.
                            Log.d("STA1 RegionActivity");
                            startRegionActivity(newStation, fromSettings);
                        }
                    }
                } else {
                    // Without location permission the station is stashed and a request is made. A
                    // grant passes it back here with fromSettings false.
                    listenApp.postLoginStation = newStation;
                    requestLocationPermission();
                }
            }

        } catch (Exception e) {
            // Failures are printed and otherwise ignored; for example, a null newStation throws at
            // the first log line and nothing changes.
            e.printStackTrace();
        }
    }

    /**
     * DISPLAY MESSAGE
     */
    public void displayMessage(final String message) {

        // Posted to the UI thread so that background callers can show a message.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The snackbar is anchored to the layout's root view, so every subclass layout
                // needs a view with that id.
                final Snackbar snackBar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG);
                snackBar.show();
            }
        });
    }

    /**
     * ON ACTION BAR INIT
     */
    public void onActionBarInit() {
        // Implement in child class
    }

    /***
     * BLUR TOGGLE
     */
    public void blurToggle() {

        // Switches between the normal screen and a blurred snapshot of it laid behind a hidden
        // base layout.
        final View lytBase = findViewById(R.id.lytBase);

        // When unblurring, the background colour and the base layout are restored right away on
        // the calling thread; the bitmaps are freed later in the posted runnable.
        if (blurred) {
            findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
            lytBase.setVisibility(View.VISIBLE);
        }

        // The work is posted so that the root view has been measured before it is drawn into a
        // bitmap.
        if (lytBase != null) {

            lytBase.post(new Runnable() {

                public void run() {

                    // BLURRED => ORIGINAL
                    if (blurred) {

                        // BMP
                        try {
                            // Each bitmap is recycled in its own try block so that a failure on
                            // one does not stop the other from being freed.
                            if (blurredBitmap != null && !blurredBitmap.isRecycled())
                                blurredBitmap.recycle();
                        } catch (Exception ex) {

                            Log.e("Exception: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                        try {
                            if (backgroundBitmap != null && !backgroundBitmap.isRecycled())
                                backgroundBitmap.recycle();
                        } catch (Exception ex) {

                            Log.e("Exception: " + ex.getMessage());
                            ex.printStackTrace();
                        }

                        // Both fields are set back to null after recycling so that the next blur
                        // creates new bitmaps.
                        blurredBitmap = null;
                        backgroundBitmap = null;

                        // Set status
                        blurred = false;
                    }

                    // ORIGINAL => BLURRED
                    else {

                        // The snapshot covers the whole root view, including the base layout that
                        // is hidden once the blur is applied.
                        View v = findViewById(R.id.root);

                        // Bitmap.createBitmap throws IllegalArgumentException when the width or
                        // height is 0, so the root must already have a size.
                        backgroundBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(backgroundBitmap);
                        // The root is drawn into the bitmap and the result is blurred with
                        // BLUR_RADIUS. The blurred copy then becomes the root's background.
                        v.draw(canvas);

                        // Blur bitmap
                        blurredBitmap = ImageUtils.blurBitmap(backgroundBitmap, BLUR_RADIUS, thisActivity);

                        // Apply blurred bitmap to background
                        Drawable drawable = new BitmapDrawable(getResources(), blurredBitmap);
                        // The blurred copy is set as the root background, so the blur shows behind
                        // any views that stay visible.
                        v.setBackground(drawable);

                        // INVISIBLE, not GONE, keeps the base layout's space so that the layout
                        // does not move under the blurred background.
                        lytBase.setVisibility(View.INVISIBLE);

                        // Set status
                        blurred = true;
                    }
                }
            });
        }
    }

    /**
     * AUDIO EVENT RECEIVED
     */
    @Override
    public void audioEventReceived(AudioEvent evt) {

        // Every event first updates the play button. Live events also switch which feed is
        // observed, or trigger ad handling for metadata. On-demand events get no further handling.
        Log.d("audioEventReceived(" + evt.state.name() + ", " + evt.type.name() + ") ListenActivity");
        android.util.Log.d("AUT", "audioEventReceived(" + evt.state.name() + ", " + evt.type.name() + ") ListenActivity");

        // Only handle events once the app and framework are initialised
        if (listenApp.appInitialised && listenApp.frameworkInitialised) {

            // Update Play/Stop button
            updatePlayStopButton(evt.state);

            // On Demand
            if (evt.type == AudioEvent.AudioType.ON_DEMAND) {

            }
            // Live
            else if (evt.type == AudioEvent.AudioType.LIVE
                     || evt.type == AudioEvent.AudioType.LIVE_SEEKABLE) {

                // Only PLAYING, STOPPED and METADATA live states are handled; other states only
                // update the button.
                switch (evt.state) {

                    case PLAYING:

                        // While live audio plays, the stopped now-playing feed is observed and the
                        // app-stations feed is not.
                        listenApp.appStationsFeed.deleteObserver(this);
                        listenApp.nowPlayingStoppedFeed.addObserver(this);

                        break;

                    case STOPPED:

                        // App station
                        if (listenApp.isCurrentStationAppStation()) {

                            // After stopping, an app station is refreshed from the app-stations
                            // feed and any other station from the stopped now-playing feed, the
                            // same choice onResume makes.
                            listenApp.appStationsFeed.addObserver(this);
                            listenApp.nowPlayingStoppedFeed.deleteObserver(this);
                        } else {

                            // Non-app stations go back to the stopped now-playing feed.
                            listenApp.appStationsFeed.deleteObserver(this);
                            listenApp.nowPlayingStoppedFeed.addObserver(this);
                        }

                        // Update no show/info text views
                        updateNowPlaying();

                        break;

                    case METADATA:

                        // The raw metadata string comes from the event's data bundle under the key
                        // "metadata".
                        Log.d("metadata: " + evt.data.getString("metadata"));

                        // The parsed key/value map goes to handleMetadata, which may start an
                        // in-stream ad screen.
                        HashMap<String, String> metaDataMap = MetaData.parseMetaData(evt.data.getString("metadata"));

                        // Handle
                        handleMetadata(metaDataMap);

                        break;
                }
            }
        }
    }

    /**
     * Opens InStreamActivity for an in-stream insertion described by stream metadata.
     */
    private void handleMetadata(HashMap<String, String> metadataMap) {

        // Parse metadata
        final String durationMilliseconds = metadataMap.get("durationMilliseconds");
        // All three keys must be present and the app must be in the foreground. Otherwise the
        // metadata is ignored.
        final String insertionType = metadataMap.get("insertionType");
        final String adswizzContext = metadataMap.get("adswizzContext");

        // Valid metadata update?
        if (!MainApplication.isBackground() && durationMilliseconds != null && insertionType != null && adswizzContext != null) {

            // The activity is started from the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Intent i = new Intent(thisActivity, InStreamActivity.class);

                    // The duration must be a decimal integer string, for example "30000" for
                    // thirty seconds; any other text makes parseInt throw inside the runnable.
                    int durationMillisecondsInt = Integer.parseInt(durationMilliseconds);

                    i.putExtra("durationMilliseconds", durationMillisecondsInt);
                    // The in-stream URL combines the station id, the duration string, the
                    // insertion type, the ad context, a user id, fixed "HQ" quality and the app's
                    // current location.
                    i.putExtra("url", APIManager.getInstreamUrl(listenApp.currentStation.getId(), durationMilliseconds, insertionType, adswizzContext, listenApp.getUserId_2(), "HQ", app.currentLocation));

                    // The screen is started with INSTREAM_ACTIVITY_ID, so its result comes back to
                    // onActivityResult.
                    ListenActivity.this.startActivityForResult(i, INSTREAM_ACTIVITY_ID);
                }
            });
        }
    }

    /**
     * START REGION ACTIVITY
     */
    public void startRegionActivity(StationItem station, boolean fromSettings) {

        // Opens RegionActivity with the station id and settings flag; its result comes back under
        // REGION_ACTIVITY_ID.
        Intent in = new Intent(thisActivity, RegionActivity.class);
        in.putExtra("stationId", station.getId());
        in.putExtra("fromSettings", fromSettings);
        startActivityForResult(in, REGION_ACTIVITY_ID);
    }

    /**
     * Same as the two-argument version, plus the brand code extra.
     */
    public void startRegionActivity(StationItem station, boolean fromSettings, String stationBrandCode) {

        Intent in = new Intent(thisActivity, RegionActivity.class);
        in.putExtra("stationId", station.getId());
        in.putExtra("fromSettings", fromSettings);
        in.putExtra("stationBrandCode", stationBrandCode);
        startActivityForResult(in, REGION_ACTIVITY_ID);
    }

    /**
     * START SLEEP TIMER ACTIVITY
     */
    public void startSleepTimerActivity() {

        // Opens the sleep timer screen with SLEEP_ACTIVITY_ID.
        Intent in = new Intent(thisActivity, SleepActivity.class);
        startActivityForResult(in, SLEEP_ACTIVITY_ID);
    }

    /**
     * START STATION MORE ACTIVITY
     */
    public void startStationMoreActivity(String stationId) {

        // Opens the station detail screen for the given station id.
        Intent in = new Intent(thisActivity, StationMoreActivity.class);
        in.putExtra("stationId", stationId);
        startActivityForResult(in, STATION_MORE_ACTIVITY_ID);
    }

    public void startOnDemandMoreActivity() {

        // Opens the on-demand detail screen and reuses STATION_MORE_ACTIVITY_ID as its request
        // code.
        Intent in = new Intent(thisActivity, OnDemandMoreActivity.class);
        startActivityForResult(in, STATION_MORE_ACTIVITY_ID);
    }

    /**
     * UPDATE
     */
    @Override
    public void update(Observable observable, Object data) {

        // super runs first so the cast-aware base activity handles its own observables. Any of the
        // three feeds below then leads to the same bar refresh.
        super.update(observable, data);

        // Observables are compared by identity, so the refresh follows only these exact feed
        // objects.
        if (observable == listenApp.nowPlayingStoppedFeed) {

            Log.d("observable == listenApp.nowPlayingStoppedFeed");
            updateNowPlaying();

        } else if (observable == listenApp.appStationsFeed) {

            Log.d("observable == listenApp.appStationsFeed");
            updateNowPlaying();
        } else if (observable == listenApp.currentStationFeed) {

            Log.d("observable == listenApp.currentStationFeed");
            updateNowPlaying();
        }
    }

    /***
     * NETWORK MONITORING
     */

    protected static final int NETWORK_MONITOR_UPDATE_TIME_MS = 5000;

    /**
     * Non-null only while the indefinite network error snackbar is showing. Dismissing it by any
     * route sets it back to null.
     */
    private Snackbar networkSnackBar;
    /**
     * The connection state seen by the last check. It starts true, so a first check that finds no
     * network reports the drop.
     */
    private boolean networkConnected = true;

    /**
     * Ensures onHiddenWebViewLoaded runs only once per activity, however many pages the hidden web
     * view finishes.
     */
    private boolean hiddenWebViewLoaded = false;

    /**
     * Removing before posting means at most one check is pending, even when both onResume and the
     * task itself schedule one.
     */
    private void setNetworkMonitorTimer() {
        Log.d("NET setNetworkMonitorTimer()");

        // The inherited handler may be null, in which case no check is scheduled.
        if (handler != null) {
            handler.removeCallbacks(networkMonitorTask);
            handler.postDelayed(networkMonitorTask, NETWORK_MONITOR_UPDATE_TIME_MS);
        }
    }

    /**
     * Called from onPause. Stops future checks and dismisses the network snackbar so that it does
     * not remain after the screen leaves.
     */
    private void cancelNetworkMonitorTimer() {
        Log.d("NET cancelNetworkMonitorTimer()");
        handler.removeCallbacks(networkMonitorTask);

        // Dismisses and releases any network snackbar that is still showing.
        if (networkSnackBar != null) {
            networkSnackBar.dismiss();
            networkSnackBar = null;
        }
    }

    /**
     * Runs every five seconds and reports changes, not states: true to false shows the error once,
     * false to false does nothing, and false to true dismisses the snackbar if it is still up.
     */
    private Runnable networkMonitorTask = new Runnable() {

        public void run() {

            Log.d("NET networkMonitorTask()");

            // When listenApp is null the task neither checks nor reschedules, so the monitor
            // stops.
            if (listenApp != null) {
                boolean isConnected = Utils.isNetworkConnected(ListenActivity.this);

                // CONNECTED => UNCONNECTED
                if (!isConnected && networkConnected) {

                    // The error is shown only on the change from connected to disconnected.
                    displayErrorMessage(listenApp.getLanguageString("network_error"));

                }
                // UNCONNECTED => CONNECTED
                else if (isConnected && networkSnackBar != null) {

                    // When the connection is back, the still-visible error snackbar is dismissed
                    // and the field cleared.
                    networkSnackBar.dismiss();
                    networkSnackBar = null;
                }

                // The current state is saved so that the next check compares against it.
                networkConnected = isConnected;

                // Set timer for next check
                setNetworkMonitorTimer();
            }
        }
    };

    /**
     * DISPLAY ERROR MESSAGE
     */
    public void displayErrorMessage(String message) {

        // Shows an indefinite snackbar with an OK action. It stays until the user taps OK, the
        // network returns or the activity pauses.
        Log.d("NET displayErrorMessage()");

        // The new snackbar replaces the reference; LENGTH_INDEFINITE keeps it on screen until it
        // is dismissed.
        networkSnackBar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.WHITE);

        // OK clears the field as well, so a later reconnect check does not try to dismiss it
        // again.
        networkSnackBar.setAction(listenApp.getLanguageString("ok"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkSnackBar.dismiss();
                networkSnackBar = null;
            }
        });

        networkSnackBar.show();
    }

    /***
     * onHiddenWebViewLoaded()
     *
     * Called once after the hidden webview has finished loading its first page.
     */
    public void onHiddenWebViewLoaded() {
        // Child classes to overridde with any code to be executed after the hidden webview loads
    }

    /***
     * loadHiddenWebView()
     *
     * Passes the Authorization token in the webmusic screen for checking when user logged in.
     */
    protected void loadHiddenWebView() {

        // Loads the configured login page in the hidden web view with the user's authorization
        // token attached.
        Log.d("AUTH loadHiddenWebView()");

        // WebView calls must run on the UI thread, so the work is posted there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Set Authorization token
                String authToken = listenApp.getAuthorizationToken();
                // No token means no load, and in that case onHiddenWebViewLoaded never runs.
                if (authToken != null) {

                    WebView hiddenWebView = (WebView) findViewById(R.id.webHidden);
                    if (hiddenWebView != null) {

                        // JavaScript and DOM storage are enabled before loading, so the page's
                        // scripts can run and keep data.
                        WebSettings webSettings = hiddenWebView.getSettings();
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);

                        // The custom client takes over all navigation in this web view, adding the
                        // APP_VIEW header to every request and the token only on the login site.
                        hiddenWebView.setWebViewClient(new HiddenWebViewClient());

                        // The first request carries both APP_VIEW and the token.
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("APP_VIEW", "true");

                        Log.d("AUTH Adding Authorization header");
                        // The header value is the token exactly as the application returns it.
                        extraHeaders.put("Authorization", authToken);

                        // The login URL is read from the global config under the "all" app id.
                        String hiddenWebViewLoginUrl = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
                        Log.d("AUTH hiddenWebViewLoginUrl: " + hiddenWebViewLoginUrl);

                        // Load the URL
                        hiddenWebView.loadUrl(hiddenWebViewLoginUrl, extraHeaders);
                    }
                }
            }
        });
    }

    /***
     * HiddenWebViewClient()
     *
     * Overrides WebViewCLient in order to set APP_VIEW = true header in the request
     */
    protected class HiddenWebViewClient extends WebViewClient {
        /**
         * Every navigation is handled here and true is returned. A URL containing "http" is
         * reloaded with the extra headers, and any other URL is not loaded at all.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("AUTH shouldOverrideUrlLoading(view, " + url + ")");

            // The check is a plain substring test for "http", so it matches both http and https
            // URLs.
            if (url.contains("http")) {

                // APP_VIEW is attached to every followed link, including other sites.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("APP_VIEW", "true");

                // Set Authorization token (only for the login page's own site)
                String authToken = listenApp.getAuthorizationToken();
                // The token is added only when the target's host and scheme both match the
                // configured login URL. For example, the login host over https gets the header,
                // while the same host over http or any other host does not.
                if (authToken != null && isLoginSite(url)) {
                    Log.d("AUTH Adding Authorization header");
                    extraHeaders.put("Authorization", authToken);
                }

                // Load the URL
                view.loadUrl(url, extraHeaders);
            }

            // Returning true tells the WebView not to load the URL itself, since the reload above
            // (or none) replaces it.
            return true;
        }

        /**
         * Compares scheme and host, ignoring case, and ignores path, query and port. A null URL,
         * or a login URL without a host or scheme, returns false.
         */
        private boolean isLoginSite(String url) {
            String loginUrl = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
            if (loginUrl == null || url == null)
                return false;
            // Uri.parse does not validate the text, so a malformed URL just has a null host and
            // fails the comparison.
            Uri login = Uri.parse(loginUrl);
            Uri target = Uri.parse(url);
            // A null target host makes equalsIgnoreCase return false, so such URLs never get the
            // token.
            return login.getHost() != null && login.getHost().equalsIgnoreCase(target.getHost())
                    && login.getScheme() != null && login.getScheme().equalsIgnoreCase(target.getScheme());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            // Load errors are only logged; they do not mark the web view as loaded or retry.
            Log.e("AUTH Error: " + error.toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.d("AUTH onPageFinished(view, " + url + ")");

            // Only the first finished page triggers the hook; later navigations only log.
            if (!hiddenWebViewLoaded) {

                hiddenWebViewLoaded = true;
                onHiddenWebViewLoaded();
            }
        }
    }

    /**
     * When the clear-stack broadcast arrives, every registered ListenActivity except the main
     * activity class finishes, which leaves the main screen on top.
     */
    BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Clear any activities on top of the ListenMainActivity form the stack
            if (thisActivity.getClass() != listenApp.getMainActivityClass())
                ListenActivity.this.finish();
        }
    };

    /**
     * Opens the in-stream ad screen with the "preroll" insertion type when the ad SDK starts an ad
     * break.
     */
    AdswizzAdEvent.AdEventListener adEventListener = new AdswizzAdEvent.AdEventListener() {

        @Override
        public void onAdEvent(AdswizzAdEvent adEvent) {

            // Only AD_BREAK_STARTED events are handled. A null event or any other event type goes
            // to the final else, which logs under ADSW.
            if (adEvent != null && adEvent.getType() == AdswizzAdEvent.AdEventType.AD_BREAK_STARTED) {

                AdData adData = adEvent.getAdData();
                if (adData != null) {

                    // The duration is turned into a string here and parsed back to an int for the
                    // intent, and the string form goes into the in-stream URL.
                    final String durationMilliseconds = String.valueOf(adData.getDurationMilliseconds());
                    final String adswizzContext = adData.getAdswizzContext();

                    // Needs the app in the foreground and a non-empty ad context; otherwise the
                    // break is ignored.
                    if (!MainApplication.isBackground() && durationMilliseconds != null && adswizzContext != null && !adswizzContext.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent i = new Intent(thisActivity, InStreamActivity.class);
                                i.putExtra("durationMilliseconds", Integer.parseInt(durationMilliseconds));
                                // Same URL builder as handleMetadata, with the insertion type
                                // fixed to "preroll".
                                i.putExtra("url", APIManager.getInstreamUrl(listenApp.currentStation.getId(), durationMilliseconds, "preroll", adswizzContext, listenApp.getUserId_2(), "HQ", app.currentLocation));

                                ListenActivity.this.startActivityForResult(i, INSTREAM_ACTIVITY_ID);
                            }
                        });
                    }
                } else
                    android.util.Log.e("ADSW", " adData == null");
            } else
                android.util.Log.e("ADSW", " adswizzAdEvent == null");

        }
    };

    /**
     * REQUEST LOCATION
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1241;

    /**
     * Only ACCESS_FINE_LOCATION is checked; both play buttons and changeStation use this check.
     */
    public boolean hasLocationPermission() {
        android.util.Log.d("LOC","hasLocationPermission()");
        boolean granted = ContextCompat.checkSelfPermission(thisActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        android.util.Log.d("LOC","granted: "+granted);
        return granted;
    }

    /**
     * Shows the explanation dialog when the platform says one is due; otherwise requests the
     * permission directly.
     */
    public void requestLocationPermission() {
        android.util.Log.d("LOC","requestLocationPermission()");
        // shouldShowRequestPermissionRationale is true after an earlier denial that did not select
        // "don't ask again"; the dialog's OK button then makes the request.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showRationaleDialog(MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
        }
        else {
            // Requests the permission; the answer arrives in onRequestPermissionsResult with code
            // 1241.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
        }
    }

    /**
     * Only the location request code is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // On a grant, a station stashed by a play button or by changeStation is
                    // replayed through changeStation.
                    if(listenApp.postLoginStation != null){
                        StationItem stashedStation = listenApp.postLoginStation;
                        // The stash is cleared before the call, so if changeStation stashes it
                        // again for login, that new value is kept.
                        listenApp.postLoginStation = null;
                        changeStation(stashedStation,false);
                    }
                }
                else
                {
                    // On denial, or an empty result array from a cancelled request, only a
                    // localized toast is shown and the stashed station stays in postLoginStation.
                    Toast.makeText(this, listenApp.getLanguageString("location_permission_information"), Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    /**
     * Shows the localized explanation for location access before asking. Cancel only closes the
     * dialog and leaves any stash in place.
     */
    private void showRationaleDialog(final int requestCode) {
        android.util.Log.d("LOC","showRationaleDialog()");
        // The dialog uses the app's own dialog theme.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.ListenDialogTheme);
        builder.setTitle(listenApp.getLanguageString("location_permission_dialog_title"))
                .setMessage(listenApp.getLanguageString("location_permission_dialog_message"))
                .setPositiveButton(listenApp.getLanguageString("location_permission_dialog_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                    }
                })
                .setNegativeButton(listenApp.getLanguageString("location_permission_dialog_cancel"), new DialogInterface.OnClickListener() {
                    // Cancel closes the dialog without requesting the permission.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * SHOW PREMIUM DIALOG
     */
    public void showPremiumDialog(int delayMillis) {
        // Shows the generic premium dialog after delayMillis on the main looper. Failures, such as
        // a show after the activity's state has been saved, are swallowed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Every premium variant uses the tag "PremiumDialog".
                    PremiumGenericDialogFragment premiumDialog = PremiumGenericDialogFragment.newInstance();
                    premiumDialog.show(getSupportFragmentManager(), "PremiumDialog");
                }catch (Exception e){

                }
            }
        }, delayMillis);
    }

    /**
     * Sends the analytics event immediately, before the delay, so it counts even if the dialog
     * never shows. The station must be non-null here; the three-argument version handles null.
     */
    public void showPremiumDialog(int delayMillis, StationListItem station) {
        AnalyticsManager.getInstance().sendEvent("premium_source", "station", station.getAnalyticsId(), 1L);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    PremiumStationsDialogFragment premiumDialog = PremiumStationsDialogFragment.newInstance(station);
                    premiumDialog.show(getSupportFragmentManager(), "PremiumDialog");
                }catch (Exception e){

                }
            }
        }, delayMillis);
    }

    /**
     * With a station, sends a "skip" analytics event and shows the station dialog with the skip
     * flag; a null station falls back to the generic dialog without analytics.
     */
    public void showPremiumDialog(int delayMillis, StationListItem station, boolean skip) {
        if(station != null) {
            AnalyticsManager.getInstance().sendEvent("premium_source", "skip", station.getAnalyticsId(), 1L);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        PremiumStationsDialogFragment premiumDialog = PremiumStationsDialogFragment.newInstance(station, skip);
                        premiumDialog.show(getSupportFragmentManager(), "PremiumDialog");
                    }catch (Exception e){

                    }
                }
            }, delayMillis);
        } else {
            // The fallback shows the generic dialog with no analytics event.
            showPremiumDialog(delayMillis);
        }
    }

    /**
     * SHOW PREMIUM DIALOG
     */
    public void showPremiumDialog(int delayMillis, ShowItem show) {
        // Same as the station variant but for a show, whose analytics id is sent at call time.
        AnalyticsManager.getInstance().sendEvent("premium_source", "show", show.getAnalyticsId(), 1L);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    PremiumShowsDialogFragment premiumDialog = PremiumShowsDialogFragment.newInstance(show);
                    premiumDialog.show(getSupportFragmentManager(), "PremiumDialog");
                }catch (Exception e){

                }
            }
        }, delayMillis);
    }

    /**
     * Sends a "skip" event with no analytics id, then shows the generic dialog after the delay.
     */
    public void showPremiumSkipDialog(int delayMillis) {
        AnalyticsManager.getInstance().sendEvent("premium_source", "skip", null, 1L);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    PremiumGenericDialogFragment premiumDialog = PremiumGenericDialogFragment.newInstance();
                    premiumDialog.show(getSupportFragmentManager(), "PremiumDialog");
                }catch (Exception e){

                }
            }
        }, delayMillis);
    }

    /**
     * Hook with no behaviour here; subclasses may override it to present stream errors.
     */
    public void displayStreamError() {
        //intentionally blank
    }
}
