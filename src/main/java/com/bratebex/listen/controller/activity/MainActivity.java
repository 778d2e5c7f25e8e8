/*
 * Runs the app's main screen: a bottom bar of five tabs whose root fragments are swapped in one
 * content frame, with deeper pages stacked above them on the fragment back stack and a separate
 * history of visited tabs for the back key. Start-up runs from onCreate through the first-run,
 * rating, premium and consent checks to consentReady. consentReady either follows a pending deep
 * link or picks a station, prepares playback and opens the home tab. The logout, init,
 * premium-status and episode feeds report to update(), and the toolbar's look and menu follow the
 * current back-stack depth.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.transition.Fade;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.fragment.AllStationsFragment;
import com.bratebex.listen.controller.fragment.AudiblesFragment;
import com.bratebex.listen.controller.fragment.BrandFragment;
import com.bratebex.listen.controller.fragment.BrandMoreStationsFragment;
import com.bratebex.listen.controller.fragment.BrandShowsFragment;
import com.bratebex.listen.controller.fragment.BrowserFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MoreStationsFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.controller.fragment.RateDialogFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.controller.fragment.ShowsFragment;
import com.bratebex.listen.controller.fragment.StationsFragment;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLink;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.PremiumStatusItem;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.ChromecastMonitor;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.SerendipityManager;
import com.bratebex.listen.view.AnimationDrawableCallback;
import com.bratebex.listen.view.OnSwipeTouchListener;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * Observes several feeds and listens to the rate dialog, the cast monitor and the consent manager.
 * The callbacks for these roles are update, the onRate*Click methods, onChromecastTeardown, and
 * the consent view methods with consentReady.
 */
public class MainActivity extends ListenActivity implements Observer, RateDialogFragment.RateDialogListener, ChromecastMonitor.ChromecastMonitorListener, SourcepointManager.SourcepointEventHandler
{
    /**
     * Set near the end of onCreate when the framework is initialised, and cleared in onDestroy.
     * Code that reaches the activity through getMainActivityInstance gets null before that point
     * and after destruction.
     */
    protected static MainActivity mainActivityInstance = null;
    public static MainActivity getMainActivityInstance()
    {
        return mainActivityInstance;
    }

    /**
     * Tab indexes. switchPage compares them numerically to pick the slide direction. switchPage,
     * tint and scrollToTop each send any value other than 0 to 3 to the settings branch. NO_PAGE
     * means no tab has been shown yet.
     */
    public static final int NO_PAGE        = -1;
    public static final int HOME_PAGE      = 0;
    public static final int STATIONS_PAGE  = 1;
    public static final int SHOWS_PAGE     = 2;
    public static final int LATER_PAGE     = 3;
    public static final int SETTINGS_PAGE  = 4;

    /**
     * Back-stack name given to every tab root entry, so setFragmentRoot can pop the root and
     * everything stacked above it in a single call.
     */
    protected static final String BACK_STACK_ROOT_TAG = "root_fragment";

    /**
     * Delay passed to showPremiumDialog both by the start-up premium check and by the premium deep
     * link.
     */
    protected static final int PREMIUM_DIALOG_DELAY_MS = 2000;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; checkRate divides elapsed milliseconds by this to get
     * whole days.
     */
    protected static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    /**
     * Fade duration in milliseconds for pages added by addFragmentOnTopWithFade and
     * addFragmentOnTopShow.
     */
    protected static final long FADE_DEFAULT_TIME = 300;
    protected static final long MOVE_DEFAULT_TIME = 1000;

    protected Toolbar tlbMain;
    /**
     * Menu resource that onCreateOptionsMenu inflates. The toolbar update methods change it and
     * then invalidate the options menu so that it is inflated again with the new resource.
     */
    protected int toolbarMenuResourceId = R.menu.main_menu;
    /**
     * Set to true at the very end of onCreate and cleared by the first consentReady. Start-up
     * playback and deep-link handling therefore happen at most once per activity instance.
     */
    private boolean autoplay = false;

    protected LinearLayout navMenu;
    protected TextView txtMenuHome;
    protected TextView txtMenuStations;
    protected TextView txtMenuShows;
    protected TextView txtMenuLater;
    protected TextView txtMenuSettings;
    protected ImageView imgMenuHome;
    protected ImageView imgMenuStations;
    protected ImageView imgMenuShows;
    protected ImageView imgMenuLater;
    protected ImageView imgMenuSettings;

    /**
     * Index of the tab whose root fragment is shown. It stays NO_PAGE until the first switchPage,
     * and handleDeepLink relies on that to detect a cold start for episode links.
     */
    protected int currentPage = NO_PAGE;
    /**
     * History of visited tabs for the back key. switchPage pushes a tab only when the page
     * actually changes and addToStack is true, and onKeyDown pops it. Example: Home, Stations,
     * Shows gives [0, 1, 2]. Back pops 2 and shows 1 without pushing it again.
     */
    protected Stack<Integer> tabBackStack = new Stack<>();

    /**
     * Assigned only inside onCreate's framework branch. Methods that use it without a null check
     * assume onCreate got that far.
     */
    protected FragmentManager fragmentManager;

    /**
     * Progress dialog shown by logout. update dismisses it when the logout feed reports either an
     * error or success.
     */
    protected ProgressDialogFragment loadingDialog;

    /**
     * Set while the consent panel or the play-bar info panel is meant to be on screen. Pages
     * opened from the consent text hide the panels, and the flags tell the back paths to show them
     * again.
     */
    protected boolean gdprDialogDisplayed     = false;
    protected boolean firstRunDialogDisplayed = false;

    /**
     * True while a consent view added to the root layout by the handler callbacks is on screen;
     * onKeyDown swallows the back key during that time.
     */
    protected boolean disableBack = false;

    /**
     * Episode feed for one show. startFeed loads it for episode deep links, and update hands its
     * result to deepLinkHandleAudible.
     */
    protected AudiblesFeed audiblesFeed = new AudiblesFeed();

    /**
     * Builds the screen only when the application framework is already initialised; otherwise only
     * the layout is set. On the very first launch only the consent check runs, and flags are
     * stored so the next launch shows the play-bar info panel. Every later launch also checks the
     * rating and premium prompts.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Log.d("DEEP onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (this.app != null && this.app.frameworkInitialised)
        {
            try
            {
                setTitle("\u00a0");

                this.fragmentManager = getSupportFragmentManager();

                initToolbar();
                initNavBar();

                // Display play bar information panel, if flagged on a previous first run...
                if (this.listenApp.currentStation != null &&
                        this.app.settings.contains("displayPlayBarInfo"))
                {
                    // The panel points at the play bar, so it is shown only when a station is
                    // current. The flag is deleted once it has been shown, so it appears on one
                    // launch only.
                    showPlaybarInfoPanel();

                    this.app.settings.delete("displayPlayBarInfo");
                    this.app.settings.save();
                }

                // firstRun is absent only on the first launch. That launch stores it together with
                // displayPlayBarInfo, which the block above reads on the following launch.
                if (!this.app.settings.contains("firstRun"))
                {
                    checkGdprConsent();

                    this.app.settings.set("firstRun", true);
                    this.app.settings.set("displayPlayBarInfo", true);
                    this.app.settings.save();
                }
                else
                {
                    // The rating and premium prompts are skipped on the first launch and checked
                    // on every later one. Each prompt keeps its own counters in settings.
                    checkGdprConsent();
                    checkRate();
                    checkShowPremiumDialog();
                }

                final View btnNowPlaying = findViewById(R.id.btnNowPlaying);
                if (btnNowPlaying != null)
                {
                    // Swipe up...
                    btnNowPlaying.setOnTouchListener(new OnSwipeTouchListener(this)
                    {
                        @Override
                        public void onPressDown(MotionEvent event)
                        {
                            Log.d("SWI onPressDown()");
                            // Passes the press on to the button's own touch handling, so the
                            // button still reacts while the swipe listener receives its touches.
                            btnNowPlaying.onTouchEvent(event);
                        }

                        @Override
                        public void onSingleTap()
                        {
                            Log.d("SWI onSingleTap()");
                        }

                        @Override
                        public void onSwipeUp()
                        {
                            Log.d("SWI onSwipeUp()");
                            // A swipe up opens the now-playing screen through the same method as a
                            // tap. It passes a null view, which that method only forwards when it
                            // closes the info panel.
                            MainActivity.this.onNowPlayingButtonListener(null);
                        }
                    });
                }

                // Accessibility label for the play-bar button, taken from the language strings.
                findViewById(R.id.btnNowPlaying).setContentDescription(this.listenApp.getLanguageString("access_playbar_button"));
            }
            catch (Exception ex)
            {
                Log.e("Exception: " + ex.getMessage());
                ex.printStackTrace();

                // Any exception during setup flags the framework as uninitialised and finishes the
                // activity.
                this.app.frameworkInitialised = false;
                finish();
            }

            // Load the hidden web view...
            loadHiddenWebView();

            // Clear activity stack...
            final Intent i = new Intent();
            // Broadcast sent on every framework-initialised create. What it clears depends on the
            // receivers registered for this action.
            i.setAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
            sendBroadcast(i);

            // Published only after setup, so callers of getMainActivityInstance see an activity
            // whose toolbar and nav bar are bound.
            mainActivityInstance = this;

            // Connect to chromecast...
            ChromecastMonitor.getInstance().setListener(this);

            // Start subscription feeds...
            SubscriptionsManager.getInstance().startSubscriptionsFeed();
            BookmarkManager.getInstance().startSubscriptionsFeed();

            // Armed last. On the built-in consent path, checkGdprConsent posts consentReady to the
            // message queue instead of calling it, so consentReady runs after this line and sees
            // autoplay as true.
            this.autoplay = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * On every resume it refreshes the toolbar, the purchase information, the premium status feed
     * and any pending account-link request. An exception in these steps is caught and ignored, so
     * it does not escape onResume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // When the fragment manager is not set yet, 1 is passed, which updateToolbarParent
            // treats as a tab root.
            if (this.app != null && this.listenApp != null && this.app.frameworkInitialised)
            {
                // Update toolbar...
                updateToolbarParent((this.fragmentManager != null) ? this.fragmentManager.getBackStackEntryCount() : 1);

                // Start premium status feed...
                RevenueCatManager.getInstance().updatePurchaserInfo();
                // The premium status feed is started with this activity; update reacts when that
                // feed reports by removing itself as observer and logging the result.
                this.listenApp.initFeed.startPremiumStatusFeed(this);

                // If Alexa link request has been made, check for it...
                if (AlexaAccountManager.getInstance().getLink() != null)
                {
                    // Linking is attempted only when a link request has been stored.
                    AlexaAccountManager.getInstance().linkAppToApp();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Stops the shows feed and the episode feed, stops observing the episode feed and detaches
     * from the cast monitor. The framework is marked uninitialised only when nobody asked to keep
     * it, live playback is off, and on-demand playback is either off or paused. Audio still
     * playing therefore keeps the framework running.
     */
    @Override
    public void onDestroy()
    {
        Log.d("LOG onDestroy()");

        if (this.listenApp != null)
        {
            this.listenApp.showsFeed.stopFeed();

            this.audiblesFeed.deleteObserver(this);
            this.audiblesFeed.stopFeed();

            mainActivityInstance = null;

            // Disconnect from chromecast...
            ChromecastMonitor.getInstance().setListener(null);

            if (!this.listenApp.keepAppInitialised && !this.listenApp.isPlaying() && (!this.listenApp.isOnDemandPlaying() || this.listenApp.isOnDemandPaused()))
            {
                this.listenApp.frameworkInitialised = false;
            }
        }

        // Runs before super.onDestroy, so the exit decision sees keepAppInitialised as set by
        // whoever finished the activity.
        handlePotentialAppExit();

        super.onDestroy();
    }

    /**
     * Exits the application only when nobody asked to keep it alive, this activity is the task
     * root, and the app is initialised. The keep flag is reset in every case, so one request to
     * keep the app alive covers a single destroy. Back on the last tab and mandatory-login logout
     * set the flag before finishing.
     */
    protected void handlePotentialAppExit()
    {
        Log.d("LOG handlePotentialAppExit()");

        if (!ListenMainApplication.getInstance().keepAppInitialised &&
                isTaskRoot() &&
                ListenMainApplication.getInstance().isAppInitialised())
        {
            Log.d("LOG exit()");

            ListenMainApplication.getInstance().exit();
        }

        // Reset after the check, so the next destroy starts from the default of exiting.
        ListenMainApplication.getInstance().keepAppInitialised = false;
    }

    /**
     * Checks consent again on every result, then handles login and now-playing results. After a
     * successful login, a station queued for post-login play takes priority. Otherwise a stored
     * redirect URL opens in a browser page over the tabs with the nav bar hidden.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("LOG onActivityResult(" + requestCode + ", " + resultCode + ")");

        if (this.listenApp != null)
        {
            checkGdprConsent();
        }

        if (requestCode == LOGIN_ACTIVITY_ID)
        {
            if (this.listenApp.isUserLoggedIn())
            {
                // If listenApp.postLoginStation != null, then attempt to play the station created for playing post_login...
                if (this.listenApp.postLoginStation != null)
                {
                    changeStation(this.listenApp.postLoginStation, false);

                    // Cleared after use, so a later login result does not play the same station
                    // again; the redirect URL below is cleared the same way.
                    this.listenApp.postLoginStation = null;
                }
                // ...If not, then display the login redirect url in a web page...
                else
                {
                    Log.d("AUTH requestCode == LOGIN_ACTIVITY_ID");

                    final String loginRedirectUrl = this.listenApp.getLoginRedirectUrl();
                    if (loginRedirectUrl != null)
                    {
                        final BrowserFragment fragment = BrowserFragment.newInstance();
                        fragment.setUrl(loginRedirectUrl);
                        fragment.setTitle("");

                        addFragmentOnTopWithFade(fragment, true);
                        this.listenApp.setLoginRedirectUrl(null);
                    }
                }
            }
        }
        else if (requestCode == NOW_PLAYING_ACTIVITY_ID)
        {
            Log.d("MOR requestCode == NOW_PLAYING_ACTIVITY_ID");

            if (data != null)
            {
                // -1 marks a missing page extra; only results that carry a page are handled.
                if (data.getIntExtra("page", -1) != -1)
                {
                    final int page = data.getIntExtra("page", MainActivity.SHOWS_PAGE);        // Default to SHOWS_PAGE if not included in intent...
                    final String showName = data.getStringExtra("show");

                    // The new thread only posts back to the UI thread, where the page switch or
                    // the show page is run.
                    final Thread th = new Thread(new Runnable()
                    {
                         @Override
                         public void run()
                         {
                             runOnUiThread(new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     // Without a show name, the result switches tab and adds it to
                                     // the tab history. With a name, the show is looked up in the
                                     // shows feed; if found, its page fades in over the current
                                     // tab with the nav bar left visible.
                                     if (showName == null)
                                     {
                                         // If a particular page is indicated, switch to that page...
                                         switchPage(page, true);
                                     }
                                     else
                                     {
                                         // Otherwise go to the provided show page...
                                         final ShowItem showItem = listenApp.showsFeed.getShowItemByName(showName);
                                         if (showItem != null)
                                         {
                                             // Ensure back stack is on root tab fragment...
                                             if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() > 1)
                                             {
                                                 MainActivity.this.getSupportFragmentManager().popBackStackImmediate();
                                             }

                                             final AudiblesFragment showFragment = AudiblesFragment.newInstance();
                                             showFragment.setShow(showItem);
                                             // Pages opened from the now-playing result have their
                                             // own entry animation turned off.
                                             showFragment.setAnimEnabled(false);

                                             addFragmentOnTopWithFade(showFragment, false);
                                         }
                                     }
                                 }
                             });
                         }
                    });
                    th.start();
                }
            }
        }
    }

    /**
     * Defers its work through a Handler post, so it runs on the main looper after onNewIntent has
     * returned. A link already stored in DeepLinkManager takes priority. Otherwise a 'url' extra,
     * or failing that an 'app_url' extra, is parsed, stored and handled; the log calls this the
     * notification path.
     */
    @Override
    public void onNewIntent(final Intent intent)
    {
        Log.d("DEEP onNewIntent()");

        super.onNewIntent(intent);

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                final Bundle extras = intent.getExtras();

                if (DeepLinkManager.getInstance().hasLink())
                {
                    handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                }
                else if (extras != null)
                {
                    Log.d("DEEP extras: " + extras.toString());

                    if (intent.hasExtra("url") || intent.hasExtra("app_url"))
                    {
                        Log.d("DEEP Starting from intent (Notification)");

                        String url = intent.getStringExtra("url");
                        if (url == null)
                        {
                            url = intent.getStringExtra("app_url");
                        }

                        Log.d("DEEP url: " + url);

                        // The link is stored before handling because some paths, such as episode
                        // links, read it back from DeepLinkManager after their feed reports.
                        DeepLinkManager.getInstance().setLink(Uri.parse(url));
                        handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
                    }
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * The back key is always consumed. While a consent view covers the screen it does nothing.
     * Otherwise it pops a stacked page, or failing that returns to the previous tab from
     * tabBackStack. With neither left it finishes with the app kept initialised, so
     * handlePotentialAppExit does not exit and onDestroy leaves the framework running.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        Log.d("onKeyDown()");

        // Handle back key...
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (this.disableBack)
            {
                return true;
            }

            // Make navbar visible, as last fragment may have hidden it...
            this.navMenu.setVisibility(View.VISIBLE);

            // Prepare exit transition of audible fragment...
            if (AudiblesFragment.getInstance() != null)
            {
                // Lets the show page set up its exit transition before it is popped.
                AudiblesFragment.getInstance().prepareExitTransition();
            }

            // More than one entry means a page sits above the tab root, which is always a single
            // entry.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                getSupportFragmentManager().popBackStackImmediate();

                // Pages opened from the consent text hide both panels; if their flags are still
                // set, they are shown again on the way back.
                if (this.firstRunDialogDisplayed)
                {
                    findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                }
                if (this.gdprDialogDisplayed)
                {
                    findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                }

                updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
            }
            else if (this.tabBackStack.size() > 1)
            {
                // The current tab is popped and the one below is shown without being pushed again,
                // so repeated back presses walk down the history.
                this.tabBackStack.pop();
                switchPage(this.tabBackStack.peek(), false);

                if (this.firstRunDialogDisplayed)
                {
                    findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
                }
                if (this.gdprDialogDisplayed)
                {
                    findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ListenMainApplication.getInstance().keepAppInitialised = true;
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each nav-bar item maps to a tab index. Tapping the current tab goes through switchPage to
     * resetCurrentTab instead of reloading it.
     */
    public void onHomeButtonListener(final View vw)
    {
        switchPage(HOME_PAGE, true);
    }

    public void onStationsButtonListener(final View vw)
    {
        switchPage(STATIONS_PAGE, true);
    }

    public void onShowsButtonListener(final View vw)
    {
        switchPage(SHOWS_PAGE, true);
    }

    public void onLaterButtonListener(final View vw)
    {
        switchPage(LATER_PAGE, true);
    }

    public void onSettingsButtonListener(final View view)
    {
        switchPage(SETTINGS_PAGE, true);
    }

    /**
     * While the play-bar info panel is showing, a tap or swipe first closes it instead of opening
     * the now-playing screen. That screen's result returns to onActivityResult under
     * NOW_PLAYING_ACTIVITY_ID.
     */
    public void onNowPlayingButtonListener(final View view)
    {
        Log.d("SWI onNowPlayingButtonListener()");

        if (findViewById(R.id.lytPlayBarInfo).getVisibility() == View.VISIBLE)
        {
            onClosePlayBarInfoButtonListener(view);
        }
        else
        {
            startTransitionActivity(new Intent(this, NowPlayingActivity.class), NOW_PLAYING_ACTIVITY_ID);
        }
    }

    /**
     * Hides the first-run panel, clears its flag and stores firstRun again. It then forces the
     * cast introduction so that it can follow straight after the panel.
     */
    public void onClosePlayBarInfoButtonListener(final View vw)
    {
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);

        this.firstRunDialogDisplayed = false;

        this.app.settings.set("firstRun", true);
        this.app.settings.save();

        // Display Chromecast intro overlay if it hasn't already been displayed...
        checkCastIntro(true);
    }

    /**
     * Shows the cast button's introduction overlay when forced, or once firstRun is stored, and
     * only if casting is enabled and the cast menu item exists and is visible. The builder is set
     * to single-time, so the cast library limits how often the overlay appears.
     * onCreateOptionsMenu calls this unforced on every menu build.
     */
    protected void checkCastIntro(final boolean force)
    {
        Log.d("CAST checkCastIntro()");

        if (force || this.app.settings.contains("firstRun"))
        {
            Log.d("CAST app.settings.contains(\"castIntroDisplayed\") == false");

            final MenuItem mediaRouteMenuItem = this.tlbMain.getMenu().findItem(R.id.media_route_menu_item);

            if (this.chromecastEnabled && mediaRouteMenuItem != null)
            {
                if (mediaRouteMenuItem.isVisible())
                {
                    Log.d("CAST chromecastEnabled && mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible() == true");

                    new IntroductoryOverlay.Builder(this, mediaRouteMenuItem)
                            .setTitleText(this.listenApp.getLanguageString("main_cast_intro_info"))
                            .setOverlayColor(R.color.cast_intro_overlay)
                            .setSingleTime()
                            .build()
                            .show();
                }
            }
        }
    }

    /**
     * Fills the first-run panel with language strings and starts the down arrow's frame animation.
     * setVisible(true, true) restarts that animation from its first frame. The flag set at the end
     * lets the back paths restore the panel.
     */
    protected void showPlaybarInfoPanel()
    {
        findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.txtPlayBarInfoTitle)).setText(this.listenApp.getLanguageString("first_run_title"));
        ((TextView) findViewById(R.id.txtPlayBarInfoMessage)).setText(this.listenApp.getLanguageString("first_run_message"));

        final ImageView imageView = (ImageView) findViewById(R.id.imgDownArrow);
        final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
        frameAnimation.setVisible(true, true);

        Log.d("FRA frameAnimation.start()");
        frameAnimation.start();

        final Button btnOkGotIt = (Button) findViewById(R.id.btnOkGotIt);
        btnOkGotIt.setText(this.listenApp.getLanguageString("first_run_ok_got_it"));
        btnOkGotIt.setContentDescription(this.listenApp.getLanguageString("first_run_ok_got_it"));

        this.firstRunDialogDisplayed = true;
    }

    /**
     * Either hands consent to the external consent manager or runs the built-in panel. When no
     * panel is needed, it hides the panel and continues start-up through consentReady.
     */
    public void checkGdprConsent()
    {
        android.util.Log.d("Sourcepoint", "checkGdprConsent()");

        // When the external consent manager is enabled, it drives the flow through
        // showSourcepointView, removeSourcepointView and consentReady, and the built-in panel is
        // left untouched.
        if (SourcepointManager.getInstance().isEnabled())
        {
            SourcepointManager.getInstance().buildGDPRConsentLib(this, true).run();
            return;
        }

        final LinearLayout lytGdprConsent = (LinearLayout) findViewById(R.id.lytGdprConsent);

        // Built-in path: the panel is filled and shown only when the application says the consent
        // message must be displayed.
        if (this.listenApp.displayGdprConsentMessage())
        {
            final TextView txtGdprConsent = (TextView) lytGdprConsent.findViewById(R.id.txtGdprConsent);
            txtGdprConsent.setText(Html.fromHtml(this.listenApp.getLanguageString("gdpr_consent_info")));
            // Tapping the consent text opens the privacy page with the nav bar hidden. Any flagged
            // panels are hidden 300 ms later; onKeyDown and closeFragmentOnTop show them again
            // while the flags stay set.
            txtGdprConsent.setOnClickListener(view ->
            {
                if (MainActivity.this.firstRunDialogDisplayed || gdprDialogDisplayed)
                {
                    navMenu.postDelayed(() ->
                    {
                        if (firstRunDialogDisplayed)
                        {
                            findViewById(R.id.lytPlayBarInfo).setVisibility(View.GONE);
                        }
                        if (gdprDialogDisplayed)
                        {
                            findViewById(R.id.lytGdprConsent).setVisibility(View.GONE);
                        }
                    }, 300);
                }

                final BrowserFragment browserFragment = BrowserFragment.newInstance();
                browserFragment.setUrl(listenApp.getPrivacyUrl());
                browserFragment.setTitle(listenApp.getLanguageString("settings_account_privacy"));

                addFragmentOnTop(browserFragment, true);
            });

            final Button btnGdprDismiss = (Button) findViewById(R.id.btnGdprConsentDismiss);
            btnGdprDismiss.setText(this.listenApp.getLanguageString("gdpr_consent_dismiss"));
            btnGdprDismiss.setContentDescription(this.listenApp.getLanguageString("gdpr_consent_dismiss"));
            // Dismiss clears the flag, slides the panel away and stores gdprConsent. It then
            // forces the cast introduction and continues start-up through consentReady.
            btnGdprDismiss.setOnClickListener(v ->
            {
                gdprDialogDisplayed = false;

                hideGdprConsent(lytGdprConsent);
                app.settings.set("gdprConsent", true);
                app.settings.save();

                checkCastIntro(true);

                consentReady();
            });

            gdprDialogDisplayed = true;

            // Posted so that the panel has been laid out first; showGdprConsent uses its measured
            // height as the slide distance, and before layout that height is 0.
            lytGdprConsent.post(() -> showGdprConsent(lytGdprConsent));
        }
        else
        {
            lytGdprConsent.setVisibility(View.GONE);

            // Posted rather than called: when this runs from onCreate, consentReady executes only
            // after onCreate has set autoplay to true.
            lytGdprConsent.post(this::consentReady);
        }
    }

    /**
     * Adds a consent view over the whole root layout and blocks the back key. A view that already
     * has a parent is only logged, because adding it to a second parent would throw.
     */
    @Override
    public void showSourcepointView(final View view, boolean pauseStreaming)
    {
        android.util.Log.d("Sourcepoint", "showSourcepointView()");

        if (view.getParent() == null)
        {
            android.util.Log.d("Sourcepoint", "view.getParent() == null");

            // The layout params start at 0 × 0 and are widened to MATCH_PARENT in both directions
            // before a layout pass is requested.
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.bringToFront();

            view.requestLayout();

            final ViewGroup vg = (ViewGroup) findViewById(R.id.root);   // Add the view to the root layout
            vg.addView(view);

            this.disableBack = true;
        }
        else
        {
            android.util.Log.e("Sourcepoint", "view.getParent() != null");
        }
    }

    /**
     * Removes the consent view and re-enables back, but only when the view is attached; otherwise
     * it just logs.
     */
    @Override
    public void removeSourcepointView(final View view, boolean pauseStreaming)
    {
        android.util.Log.d("Sourcepoint", "removeSourcepointView()");

        if (view.getParent() != null)
        {
            android.util.Log.d("Sourcepoint", "view.getParent() != null");

            final ViewGroup vg = (ViewGroup) findViewById(R.id.root);
            vg.removeView(view);

            this.disableBack = false;
        }
        else
        {
            android.util.Log.e("Sourcepoint", "view.getParent() == null");
        }
    }

    /**
     * Called when consent handling is finished, either from the built-in panel or from the
     * external consent manager. Consents are marked as granted on every call. The start-up work
     * below runs only on the first call after onCreate.
     */
    @Override
    public void consentReady()
    {
        android.util.Log.d("Sourcepoint", "consentReady()");

        SerendipityManager.getInstance().setConsentsGranted(true);

        if (this.autoplay)
        {
            this.autoplay = false;

            Log.d("DEEP DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());

            // A pending deep link replaces the default start; handleDeepLink opens its own tab.
            if (DeepLinkManager.getInstance().hasLink())
            {
                handleDeepLink(DeepLinkManager.getInstance().getDeepLink());
            }
            else
            {
                // No station is chosen or prepared while anything is already playing, but the home
                // tab opens either way.
                if (!this.app.isPlaying() && !this.app.isOnDemandPlaying())
                {
                    // Station fallback order: the last played id from settings, then for
                    // non-aggregator apps the default configured for this app id, then the first
                    // station in the init feed.
                    final StationItem stationItem = this.listenApp.initFeed.getStation(this.listenApp.settings.getString("lastPlayedStationId"));
                    StationManager.getInstance().setCurrentStation(stationItem);

                    if (listenApp.currentStation == null && !this.listenApp.isAggregator())
                    {
                        final String defaultStationId = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation");
                        StationManager.getInstance().setCurrentStation(this.listenApp.initFeed.getStation(defaultStationId));

                        if (this.listenApp.currentStation == null)
                        {
                            StationManager.getInstance().setCurrentStation(this.listenApp.initFeed.getStation(0));
                        }
                    }

                    // handleAutoplay works on the station just chosen above.
                    handleAutoplay();

                    // Starts the now-playing feed for the chosen station's URL.
                    listenApp.startNowPlayingStoppedFeed(APIManager.getNowPlayingUrl(this.listenApp.currentStation));
                }

                switchPage(HOME_PAGE, true);
            }
        }
    }

    /** Hide view with animation. */
    public void hideGdprConsent(final View view)
    {
        // Forced visible so that the slide can be seen. The panel then moves up by its own height
        // over 500 ms and is set GONE when the animation ends. Without that step it would reappear
        // in place, because this animation does not keep its end state.
        view.setVisibility(View.VISIBLE);

        final TranslateAnimation transAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -view.getHeight());
        transAnimation.setDuration(500);
        transAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(transAnimation);
    }

    /** Show view with animation. */
    public void showGdprConsent(final View view)
    {
        Log.d("GDPR showGdprConsent()");

        // Slides in from one height above its final position over 500 ms. fillAfter holds the end
        // position. At the same 500 ms mark the handler clears the animation and sets the view
        // VISIBLE, so it stays in place without the held transform.
        final TranslateAnimation transAnimation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        transAnimation.setDuration(500);
        transAnimation.setFillAfter(true);

        final Handler handler = new Handler();
        handler.postDelayed(() ->
        {
            Log.d("GDPR onAnimationEnd()");
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
        }, 500);


        view.startAnimation(transAnimation);
    }

    /**
     * Colours the toolbar with the app colour, installs it as the action bar, and cross-fades the
     * header logo from its URL into the toolbar image with Glide.
     */
    protected void initToolbar()
    {
        // Dynamic toolbar...
        this.tlbMain = ((Toolbar) findViewById(R.id.tlbMain));
        this.tlbMain.setBackgroundColor(this.listenApp.getAppColor());
        setSupportActionBar(this.tlbMain);

        GlideApp
                .with(this)
                .load(this.listenApp.getHeaderLogoUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(((ImageView)findViewById(R.id.imgToolbar)));
    }

    /**
     * A count above 1 means a page is stacked over the tab root, so the toolbar is styled for the
     * top fragment. A count of 0 or 1 restores the root look: no up arrow, the main menu, the
     * logo, the premium badge, an empty title and the app colour.
     */
    protected void updateToolbarParent(final int backStackEntryCount)
    {
        // Child toolbar...
        if (backStackEntryCount > 1)
        {
            // Force initial update...
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lytContentFrame);
            // No fragment in the content frame leaves the toolbar unchanged.
            if (fragment != null)
            {
                updateToolbar(fragment);
            }
        }
        // Root toolbar...
        else
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                this.toolbarMenuResourceId = R.menu.main_menu;
                findViewById(R.id.imgToolbar).setVisibility(View.VISIBLE);

                updatePremiumImage();

                ((TextView) this.tlbMain.findViewById(R.id.txtToolbar)).setText(null);
                this.tlbMain.setBackgroundColor(this.listenApp.getAppColor());

                // invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which
                // inflates the resource chosen just above.
                this.invalidateOptionsMenu();      //  force calling onPreparecreateOptionMenu
            }
        }
    }

    /**
     * The premium badge is shown only to premium users on the root toolbar; child toolbars always
     * hide it.
     */
    protected void updatePremiumImage()
    {
        findViewById(R.id.imgPremium).setVisibility((this.listenApp.isUserPremium()) ? View.VISIBLE : View.GONE);
    }

    protected void updateToolbarChild(final Fragment childFragment)
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateToolbar(childFragment);
    }

    /**
     * Styles the toolbar for a stacked page. Classes are compared for exact equality, so
     * subclasses of these fragments get the defaults. Browser pages get the browser menu,
     * station-list pages a fixed toolbar colour, and brand pages the brand name as title. For
     * every other page the title text is left as it was.
     */
    private void updateToolbar(final Fragment currentFragment)
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.imgToolbar).setVisibility(View.GONE);
        findViewById(R.id.imgPremium).setVisibility(View.GONE);

        if (currentFragment.getClass().equals(BrowserFragment.class))
        {
            this.toolbarMenuResourceId = R.menu.browser_menu;
        }
        else
        {
            this.toolbarMenuResourceId = R.menu.main_menu;
        }

        if (currentFragment.getClass().equals(MoreStationsFragment.class) ||
                currentFragment.getClass().equals(AllStationsFragment.class) ||
                currentFragment.getClass().equals(BrandMoreStationsFragment.class))
        {
            this.tlbMain.setBackgroundColor(getResources().getColor(R.color.more_stations_toolbar));
        }
        else
        {
            this.tlbMain.setBackgroundColor(this.listenApp.getAppColor());
        }

        if (currentFragment.getClass().equals(BrandShowsFragment.class))
        {
            ((TextView) this.tlbMain.findViewById(R.id.txtToolbar)).setText(this.listenApp.getCurrentBrandName() + " " + this.listenApp.getLanguageString("home_shows_button"));
        }
        else
        {
            if (currentFragment.getClass().equals(BrandFragment.class))
            {
                ((TextView) this.tlbMain.findViewById(R.id.txtToolbar)).setText(this.listenApp.getCurrentBrandName());
            }
        }

        this.invalidateOptionsMenu();      //  force calling onPreparecreateOptionMenu
    }

    public void updateToolbarText(final String text)
    {
        ((TextView) findViewById(R.id.txtToolbar)).setText(text);
    }

    //called before Menu shows
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears first because invalidateOptionsMenu rebuilds the same menu object. It then inflates
     * the current resource, adds the cast button and tries the unforced cast introduction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        Log.d("CC onCreateOptionsMenu()");

        menu.clear();

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(this.toolbarMenuResourceId, menu);

        initCastButton(menu);
        checkCastIntro(false);

        return true;
    }

    /**
     * Up goes through closeFragmentOnTop. Open-external hands the browser page's current URL to
     * another app with ACTION_VIEW. Any exception, such as no app able to handle the link, is
     * caught, and the item still counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            closeFragmentOnTop();

            return true;
        }
        else if (id == R.id.menOpenExternal)
        {
            try
            {
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BrowserFragment.getCurrentWebsiteURL()));
                startActivity(i);
            }
            catch (final Exception e)
            {

            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the nav-bar labels, icons and accessibility descriptions from the language strings.
     * tint calls this too when the bar has not been bound yet.
     */
    protected void initNavBar()
    {
        this.navMenu = (LinearLayout) findViewById(R.id.navMenu);

        this.txtMenuHome = (TextView) this.navMenu.findViewById(R.id.txtMenuHome);
        this.txtMenuHome.setText(this.listenApp.getLanguageString("main_navbar_home"));
        this.txtMenuHome.setContentDescription(this.listenApp.getLanguageString("access_home_tab", "access_suffix_tab"));

        this.txtMenuStations = (TextView) this.navMenu.findViewById(R.id.txtMenuStations);
        this.txtMenuStations.setText(this.listenApp.getLanguageString("main_navbar_stations"));
        this.txtMenuStations.setContentDescription(this.listenApp.getLanguageString("access_stations_tab", "access_suffix_tab"));

        this.txtMenuShows = (TextView) this.navMenu.findViewById(R.id.txtMenuShows);
        this.txtMenuShows.setText(this.listenApp.getLanguageString("main_navbar_shows"));
        this.txtMenuShows.setContentDescription(this.listenApp.getLanguageString("access_shows_tab", "access_suffix_tab"));

        this.txtMenuLater = (TextView) this.navMenu.findViewById(R.id.txtMenuLater);
        this.txtMenuLater.setText(this.listenApp.getLanguageString("main_navbar_my_list"));
        this.txtMenuLater.setContentDescription(this.listenApp.getLanguageString("access_my_list_tab", "access_suffix_tab"));

        this.txtMenuSettings = (TextView) this.navMenu.findViewById(R.id.txtMenuSettings);
        this.txtMenuSettings.setText(this.listenApp.getLanguageString("settings_settings_title"));
        this.txtMenuSettings.setContentDescription(this.listenApp.getLanguageString("access_settings_tab", "access_suffix_tab"));

        this.imgMenuHome = (ImageView) this.navMenu.findViewById(R.id.imgMenuHome);
        this.imgMenuStations = (ImageView) this.navMenu.findViewById(R.id.imgMenuStations);
        this.imgMenuShows = (ImageView) this.navMenu.findViewById(R.id.imgMenuShows);
        this.imgMenuLater = (ImageView) this.navMenu.findViewById(R.id.imgMenuLater);
        this.imgMenuSettings = (ImageView) this.navMenu.findViewById(R.id.imgMenuSettings);

        // If app doesn't have any shows, then remove "Shows" and "My Shows" from navbar...
        if (!this.listenApp.showsFeed.hasShows())
        {
            // With no shows, the Shows and My List items are hidden and the weight sum is set to
            // 3, so the three remaining items share the full width.
            this.navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
            this.navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);

            this.navMenu.setWeightSum(3);
        }
    }

    /**
     * Changing tab records it in the history, re-tints the bar and replaces the tab root. It also
     * sends analytics and an accessibility announcement. Choosing the tab already shown calls
     * resetCurrentTab instead. Any exception is swallowed.
     */
    public void switchPage(final int newPage, final boolean addToStack)
    {
        try
        {
            if (this.currentPage != newPage)
            {
                // Moving to a lower index slides from the other side. Settings (4) to Home (0)
                // gives true; leaving NO_PAGE (-1) always gives false.
                boolean slideFromRight = this.currentPage > newPage;
                this.currentPage = newPage;

                if (addToStack)
                {
                    this.tabBackStack.add(newPage);
                }

                // Runs after currentPage is updated, because tint reads it to choose the
                // highlighted tab.
                tint();

                if (newPage == HOME_PAGE)
                {
                    setFragmentRoot(HomeFragment.newInstance(), newPage, slideFromRight);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
                    AnalyticsManager.getInstance().sendPageView("/home/");

                    this.listenApp.sendAccessibilityEvent(this.listenApp.getLanguageString("access_home_page"));
                }
                else if (newPage == STATIONS_PAGE)
                {
                    setFragmentRoot(StationsFragment.newInstance(), newPage, slideFromRight);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "stations", 0);
                    AnalyticsManager.getInstance().sendPageView("/stations/");

                    this.listenApp.sendAccessibilityEvent(this.listenApp.getLanguageString("access_all_stations_page"));
                }
                else if (newPage == SHOWS_PAGE)
                {
                    setFragmentRoot(ShowsFragment.newInstance(), newPage, slideFromRight);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "shows", 0);
                    AnalyticsManager.getInstance().sendPageView("/shows/");

                    this.listenApp.sendAccessibilityEvent(this.listenApp.getLanguageString("access_shows_page"));
                }
                else if (newPage == LATER_PAGE)
                {
                    setFragmentRoot(MyListFragment.newInstance(), newPage, slideFromRight);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
                    AnalyticsManager.getInstance().sendPageView("/queue/");

                    this.listenApp.sendAccessibilityEvent(this.listenApp.getLanguageString("access_my_list_page"));
                }
                else
                {
                    // Every value other than the four above, including SETTINGS_PAGE, lands in
                    // this branch.
                    setFragmentRoot(SettingsFragment.newInstance(), newPage, slideFromRight);

                    AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
                    AnalyticsManager.getInstance().sendPageView("/settings/");

                    this.listenApp.sendAccessibilityEvent(this.listenApp.getLanguageString("access_settings_page"));
                }
            }
            else
            {
                // Same tab: its stacked pages are popped, or the tab is scrolled to the top.
                resetCurrentTab();
            }

            // Passes 1, so the root toolbar is shown whatever the real back-stack count is.
            updateToolbarParent(1);
        }
        catch (final Exception e)
        {

        }
    }

    /**
     * Pops every stacked page until only the tab root entry remains. If nothing was stacked, it
     * scrolls the current tab to the top instead. It runs when a tab is tapped again and when
     * casting is torn down.
     */
    private void resetCurrentTab()
    {
        // If nested fragments then pop back to current tab fragment...
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            while (getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // Or scroll to top...
        else
        {
            scrollToTop(this.currentPage);
        }
    }

    /**
     * Shows a progress dialog and starts the logout and init feeds. It deletes the stored user id
     * at once and signs out of the purchase manager. update completes the flow when the logout
     * feed reports.
     */
    public void logout()
    {
        Log.d("logout()");

        this.loadingDialog = new ProgressDialogFragment();
        this.loadingDialog.init(this.listenApp.getLanguageString("settings_logging_out"));
        this.loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        startFeeds(APIManager.getLogoutUrl(this.listenApp.getUserId_2()), APIManager.getInitUrl(this.app.currentLocation, "-1"));
        this.listenApp.settings.delete("userIdv9");
        this.listenApp.settings.save();

        // Logout from RevenueCat...
        RevenueCatManager.getInstance().logout();
    }

    /**
     * Each feed is stopped before it is reconfigured and restarted, and this activity is added as
     * its observer so update receives the result. The two feeds run independently, and update
     * handles each one as it reports.
     */
    protected void startFeeds(final String logoutUrl, final String initUrl)
    {
        // Start the logout call...
        this.listenApp.logoutFeed.stopFeed();
        this.listenApp.logoutFeed.addObserver(this.thisActivity);
        this.listenApp.logoutFeed.setUpdateInterval(-1);
        this.listenApp.logoutFeed.setMaxLoadErrors(0);
        this.listenApp.logoutFeed.setUrl(logoutUrl);
        this.listenApp.logoutFeed.startFeed();

        // Start the init feed...
        this.listenApp.initFeed.stopFeed();
        this.listenApp.initFeed.addObserver(this.thisActivity);
        this.listenApp.initFeed.setUpdateInterval(-1);
        this.listenApp.initFeed.setMaxLoadErrors(1);
        this.listenApp.initFeed.clearPostData();
        this.listenApp.initFeed.setUrl(initUrl);
        this.listenApp.initFeed.startFeed();
    }

    /**
     * Routes by the identity of the reporting feed. Each feed is stopped, or its observer removed,
     * as soon as it reports. Work that touches views is posted to the UI thread.
     */
    @Override
    public void update(final Observable observable, final Object data)
    {
        if (this.app != null && this.listenApp != null)
        {
            // The logout feed is stopped and left without observers whatever its outcome.
            if (observable == this.listenApp.logoutFeed)
            {
                android.util.Log.d("Sourcepoint", "observable == listenApp.logoutFeed");

                // Stop and reset the feed...
                this.listenApp.logoutFeed.stopFeed();
                this.listenApp.logoutFeed.deleteObservers();

                // The authorisation token is cleared whether or not the logout succeeded.
                this.listenApp.clearAuthorizationToken();

                // If there's an error, display an error message...
                if (this.listenApp.logoutFeed.error)
                {
                    this.thisActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(MainActivity.this.thisActivity, MainActivity.this.listenApp.logoutFeed.popupMessage, Toast.LENGTH_SHORT).show();

                            if (MainActivity.this.loadingDialog != null)
                            {
                                MainActivity.this.loadingDialog.dismiss();
                            }
                        }
                    });
                }
                // ...If the user has logged out correctly, then clear the station and go back to the main player area...
                else if (this.listenApp.logoutFeed.loggedOut)
                {
                    // On success, subscriptions and bookmarks are cleared on the calling thread
                    // before the UI work is posted.
                    Log.d("LOG Logged out");

                    SubscriptionsManager.getInstance().clearSubscriptions();
                    BookmarkManager.getInstance().clearBookmarkAudibles();

                    this.thisActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainActivity.this.loadingDialog != null)
                            {
                                MainActivity.this.loadingDialog.dismiss();
                            }

                            AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(null);

                            // Consent is checked again after logout.
                            checkGdprConsent();

                            // If user must login to use app then stop streams and show login page...
                            if (MainActivity.this.listenApp.initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED)
                            {
                                // Login is mandatory here, so both feeds and all playback are
                                // stopped. The activity finishes without triggering app exit, and
                                // the login screen opens.
                                Log.d("LOG App login enabled (not optional");

                                MainActivity.this.listenApp.initFeed.stopFeed();
                                MainActivity.this.listenApp.initFeed.deleteObserver(MainActivity.this.thisActivity);

                                MainActivity.this.listenApp.logoutFeed.stopFeed();
                                MainActivity.this.listenApp.logoutFeed.deleteObserver(MainActivity.this.thisActivity);

                                if (MainActivity.this.app.isOnDemandPlaying())
                                {
                                    MainActivity.this.app.stopOnDemand();
                                }

                                if (MainActivity.this.app.isPlaying())
                                {
                                    MainActivity.this.app.stopStreaming();
                                }

                                // NOTE: To prevent finish() calling exit()...
                                MainActivity.this.listenApp.keepAppInitialised = true;
                                finish();

                                final Intent loginIntent = new Intent(MainActivity.this.thisActivity, LoginActivity.class);
                                startActivity(loginIntent);
                            }
                            // If current station requires a login to play, change to a different station...
                            else if (MainActivity.this.listenApp.currentStation != null &&
                                    MainActivity.this.listenApp.currentStation.getAttribute("loginRequired") != null &&
                                    MainActivity.this.listenApp.currentStation.getAttribute("loginRequired").equalsIgnoreCase("yes"))
                            {
                                // Stop observing the init feed, since login has changed...
                                MainActivity.this.listenApp.initFeed.stopFeed();
                                // Otherwise, if the current station's loginRequired is 'yes' in
                                // any case, both feeds and playback stop. The loop then changes to
                                // the first station whose loginRequired is missing, 'no' or
                                // 'optional'.
                                MainActivity.this.listenApp.initFeed.deleteObserver(MainActivity.this.thisActivity);

                                MainActivity.this.listenApp.logoutFeed.stopFeed();
                                MainActivity.this.listenApp.logoutFeed.deleteObserver(MainActivity.this.thisActivity);

                                if (MainActivity.this.app.isOnDemandPlaying())
                                {
                                    MainActivity.this.app.stopOnDemand();
                                }

                                if (MainActivity.this.app.isPlaying())
                                {
                                    MainActivity.this.app.stopStreaming();
                                }

                                // Change to the first station that doesn't require a login...
                                for (StationItem stationItem : MainActivity.this.listenApp.initFeed.getStations())
                                {
                                    // The return leaves the run method at the first match; if no
                                    // station matches, the station is not changed.
                                    if (stationItem.getAttribute("loginRequired") == null ||
                                            stationItem.getAttribute("loginRequired").equalsIgnoreCase("no") ||
                                            stationItem.getAttribute("loginRequired").equalsIgnoreCase("optional"))
                                    {
                                        MainActivity.this.changeStation(stationItem, false);
                                        return;
                                    }
                                }
                            }
                        }
                    });
                }
            }
            else if (observable == this.listenApp.initFeed)
            {
                // Init feed result: the feed is stopped and all its observers are removed before
                // the current station is refreshed.
                android.util.Log.d("Sourcepoint", "observable == listenApp.initFeed");

                // Stop and delete the initFeed...
                this.listenApp.initFeed.stopFeed();
                this.listenApp.initFeed.deleteObservers();

                if (this.listenApp.currentStation != null)
                {
                    this.app.setUserAgent(APIManager.getAppId());

                    final boolean hqStream = StationManager.getInstance().isHq();
                    Log.d("HQ/LQ: HQ: " + hqStream);

                    // The current station is refreshed from the new feed by id. When the id is no
                    // longer present, the old item is kept.
                    final StationItem stationItem = this.listenApp.initFeed.getStation(this.listenApp.currentStation.getId());
                    if (stationItem != null)
                    {
                        StationManager.getInstance().setCurrentStation(stationItem);
                    }

                    // If already playing, stop and start playback again...
                    if (this.app.isPlaying())
                    {
                        // Live playback that was already running is stopped and restarted, so it
                        // uses the stream URLs just set; otherwise the stream is only initialised.
                        stopStreaming();

                        this.app.initStream(this.listenApp.currentStation.getRootAttribute("name"),
                                this.listenApp.currentStation.getDescription(),
                                this.listenApp.currentStation.getHqUrl(),
                                this.listenApp.currentStation.getLqUrl(),
                                hqStream,
                                true);

                        startStreaming();
                    }
                    // Else just init for playback...
                    else
                    {
                        this.app.initStream(this.listenApp.currentStation.getRootAttribute("name"),
                                this.listenApp.currentStation.getDescription(),
                                this.listenApp.currentStation.getHqUrl(),
                                this.listenApp.currentStation.getLqUrl(),
                                hqStream,
                                true);
                    }
                }
            }
            // Show audibles for deep link...
            else if (observable == this.audiblesFeed)
            {
                Log.d("observable == audiblesFeed");

                // Removed before handling, so the deep link is handled once; startFeed adds the
                // observer again for the next link.
                this.audiblesFeed.deleteObserver(this);

                deepLinkHandleAudible();
            }
            else if (observable == this.listenApp.initFeed.premiumStatusFeed)
            {
                android.util.Log.d("PRE", "observable == app.initFeed.premiumStatusFeed");

                // Premium status is read once and only logged here.
                this.listenApp.initFeed.premiumStatusFeed.deleteObserver(this);

                final PremiumStatusItem premiumStatusItem = this.listenApp.initFeed.premiumStatusFeed.getPremiumStatusItem();
                android.util.Log.d("PRE", "premiumStatusItem: " + ((premiumStatusItem != null) ? premiumStatusItem.toString() : "null"));
            }


            // Runs after every observable. If the settings page exists, its account and premium
            // buttons and the toolbar are refreshed on the UI thread, and exceptions there are
            // printed.
            final SettingsFragment settingsFragment = SettingsFragment.getInstance();
            if (settingsFragment != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            settingsFragment.updateAccountButtons();
                            settingsFragment.updatePremiumButtons();
                            updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
            }


            // Finally passes the notification on to the parent activity's update.
            super.update(observable, data);
        }
    }

    /**
     * Colours the selected tab's icon and label with the app colour and every other item grey. Any
     * value outside HOME to LATER tints Settings. It binds the nav bar first if needed and
     * swallows exceptions.
     */
    @Override
    protected void tint()
    {
        super.tint();

        try
        {
            if (this.navMenu == null)
            {
                initNavBar();
            }

            if (this.listenApp != null)
            {
                if (this.currentPage == HOME_PAGE)
                {
                    this.imgMenuHome.setColorFilter(this.listenApp.getAppColor());
                    this.txtMenuHome.setTextColor(this.listenApp.getAppColor());

                    this.imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                }
                else if (this.currentPage == STATIONS_PAGE)
                {
                    this.imgMenuStations.setColorFilter(this.listenApp.getAppColor());
                    this.txtMenuStations.setTextColor(this.listenApp.getAppColor());

                    this.imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                }
                else if (this.currentPage == SHOWS_PAGE)
                {
                    this.imgMenuShows.setColorFilter(this.listenApp.getAppColor());
                    this.txtMenuShows.setTextColor(this.listenApp.getAppColor());

                    this.imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                }
                else if (this.currentPage == LATER_PAGE)
                {
                    this.imgMenuLater.setColorFilter(this.listenApp.getAppColor());
                    this.txtMenuLater.setTextColor(this.listenApp.getAppColor());

                    this.imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuSettings.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuSettings.setTextColor(getResources().getColor(R.color.grey_555));
                }
                else
                {
                    this.imgMenuSettings.setColorFilter(this.listenApp.getAppColor());
                    this.txtMenuSettings.setTextColor(this.listenApp.getAppColor());

                    this.imgMenuShows.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuShows.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuLater.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuLater.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuHome.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuHome.setTextColor(getResources().getColor(R.color.grey_555));

                    this.imgMenuStations.setColorFilter(getResources().getColor(R.color.grey_555));
                    this.txtMenuStations.setTextColor(getResources().getColor(R.color.grey_555));
                }
            }
        }
        catch (final Exception e)
        {

        }
    }

    protected void checkRate()
    {
        Log.d("RATE checkRate()");

        // Once rateDisable is stored, the rating prompt never shows again.
        if (!this.app.settings.contains("rateDisable"))
        {
            try
            {
                long currentTime = System.currentTimeMillis();

                final int rateUsesUntilPrompt = Integer.parseInt(this.listenApp.globalConfigFeed.getValue("all", "rateUsesUntilPrompt"));
                final int rateDaysBeforeReminding = Integer.parseInt(this.listenApp.globalConfigFeed.getValue("all", "rateDaysBeforeReminding"));
                // Integer division truncates, so 3.9 days since the stored display time gives 3.
                final int rateDaysSinceReminding = (int)((currentTime - this.app.settings.getLong("rateLastDisplayTime")) / DAY_IN_MS);
                final boolean rateTestMode = Boolean.parseBoolean(this.listenApp.globalConfigFeed.getValue("all", "rateTestMode"));

                // The use count starts at 0 and is stored at 0 the first time it is missing.
                int rateUsesSinceLastDisplay = 0;
                if (this.app.settings.contains("rateUsesSinceLastDisplay"))
                {
                    rateUsesSinceLastDisplay = this.app.settings.getInt("rateUsesSinceLastDisplay");
                }
                else
                {
                    this.app.settings.set("rateUsesSinceLastDisplay", rateUsesSinceLastDisplay);
                }

                Log.d("RATE rateUsesSinceLastDisplay: " + rateUsesSinceLastDisplay);
                Log.d("RATE rateLastDisplayTime: " + currentTime);
                Log.d("RATE currentTime: " + currentTime);
                Log.d("RATE rateUsesUntilPrompt: " + rateUsesUntilPrompt);
                Log.d("RATE rateDaysSinceReminding: " + rateDaysSinceReminding);
                Log.d("RATE rateDaysBeforeReminding: " + rateDaysBeforeReminding);
                Log.d("RATE rateTestMode: " + rateTestMode);

                // Show Rate popup if first time or re-displaying...
                if ((!this.app.settings.contains("rateLastDisplayTime") && rateUsesSinceLastDisplay >= rateUsesUntilPrompt) ||
                        (this.app.settings.contains("rateLastDisplayTime") && rateDaysSinceReminding >= rateDaysBeforeReminding))
                {
                    // Two rules: before any display time is stored, the dialog shows when the
                    // count reaches rateUsesUntilPrompt. With rateUsesUntilPrompt 5, checks see 0,
                    // 1, 2, 3, 4, then 5, so the sixth check prompts. Once a time is stored, only
                    // the day rule applies.
                    final RateDialogFragment rateDialogFragment = new RateDialogFragment();
                    rateDialogFragment.setRateDialogListener(this);
                    rateDialogFragment.setRateTitle(this.listenApp.initFeed.settingsItem.appRateMeTitle);
                    rateDialogFragment.setRateMessage(this.listenApp.initFeed.settingsItem.appRateMeMessage);
                    rateDialogFragment.setRateYes(this.listenApp.initFeed.settingsItem.appRateMeYes);
                    rateDialogFragment.setRateNo(this.listenApp.initFeed.settingsItem.appRateMeNo);
                    rateDialogFragment.setRateLater(this.listenApp.initFeed.settingsItem.appRateMeLater);
                    rateDialogFragment.show(getSupportFragmentManager(), this.listenApp.initFeed.settingsItem.appRateMeTitle);
                }

                // Increment rateUsesSinceLastDisplay...
                this.app.settings.set("rateUsesSinceLastDisplay", ++rateUsesSinceLastDisplay);
                // The count is incremented after every check, including one that shows the dialog.
                // A config value that fails to parse jumps to the catch and skips both the dialog
                // and the increment.
                this.app.settings.save();
            }
            catch (final Exception e)
            {
                Log.d("RATE Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Yes opens the rating flow and, like No, stores rateDisable, so checkRate never prompts
     * again.
     */
    @Override
    public void onRateYesClick()
    {
        Log.d("RATE onRateYesClick()");

        onRateButtonListener(null);

        this.app.settings.set("rateDisable", true);
        this.app.settings.save();
    }

    @Override
    public void onRateNoClick()
    {
        Log.d("RATE onRateNoClick()");

        this.app.settings.set("rateDisable", true);
        this.app.settings.save();
    }

    /**
     * Later resets the use count and stores the current time as the display time, which switches
     * checkRate to the day-based rule.
     */
    @Override
    public void onRateLaterClick()
    {
        Log.d("RATE onRateLaterClick()");

        this.app.settings.set("rateUsesSinceLastDisplay", 0);
        this.app.settings.set("rateLastDisplayTime", System.currentTimeMillis());
        this.app.settings.save();
    }

    public void onRateButtonListener(final View view)
    {
        this.listenApp.rateThisApp(this.thisActivity);
    }

    /**
     * Only for apps that offer premium and users who are not premium. It counts app starts in
     * settings and shows the delayed premium dialog on starts that are multiples of a configured
     * interval. Lapsed premium users use a different interval from first-time users.
     */
    protected void checkShowPremiumDialog()
    {
        if (this.listenApp.isAppPremium() && !this.listenApp.isUserPremium())
        {
            final boolean lapsedPremium = this.listenApp.isUserLapsedPremium();
            final int premiumPromptInterval = Integer.parseInt(this.listenApp.globalConfigFeed.getValue("all", (lapsedPremium)?"premiumPromptLapsedDisplay":"premiumPromptFirstDisplay"));

            android.util.Log.d("IMD", "isUserLapsedPremium: " + lapsedPremium);
            android.util.Log.d("IMD", "premiumPromptInterval: " + premiumPromptInterval);

            // The first counted start stores 1; each later one adds 1. With an interval of 3,
            // starts 3, 6 and 9 prompt.
            int appStarts = 1;
            if (this.app.settings.contains("appStarts"))
            {
                appStarts = this.app.settings.getInt("appStarts");
                appStarts++;
            }
            this.app.settings.set("appStarts", appStarts);
            this.app.settings.save();

            if (appStarts % premiumPromptInterval == 0)
            {
                showPremiumDialog(PREMIUM_DIALOG_DELAY_MS);

                AnalyticsManager.getInstance().sendEvent("premium_source","generic onboarding", null, 1);
            }
        }
    }


    // MARK: Deep linking

    public void handleDeepLink(final DeepLink deepLink)
    {
        // Each action opens a tab and, for some, a page above it. The stored link is cleared when
        // handling here is complete. Episode links are the exception: they stay stored until
        // deepLinkHandleAudible reads them after the episode feed reports.
        Log.d("DEEP handleDeepLink()");
        Log.d("DEEP deepLink:" + deepLink.toString());

        switch (deepLink.action)
        {
            case HOME:
            case NONE:
            {
                switchPage(HOME_PAGE, true);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case STATIONS:
            {
                switchPage(STATIONS_PAGE, true);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case SHOWS:
            {
                switchPage(SHOWS_PAGE, true);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case QUEUE:
            {
                switchPage(LATER_PAGE, true);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case SETTINGS:
            {
                switchPage(SETTINGS_PAGE, true);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case RADIO:
            {
                switchPage(HOME_PAGE, true);

                // If no station code, open radio screen...
                if (deepLink.segment1.equals(deepLink.getHost()))
                {
                    // A radio link whose first segment equals the host carries no station code, so
                    // the station list opens. Any other first segment is played as a station code.
                    addFragmentOnTopWithFade(MoreStationsFragment.newInstance(), false);
                }
                // If contains station code, then play station via code...
                else
                {
                    deepLinkPlayStation(deepLink.segment1);
                    DeepLinkManager.getInstance().clearLink();
                }

                break;
            }

            case STATION_CODE:
            {
                switchPage(HOME_PAGE, true);

                deepLinkPlayStation(deepLink.segment1);

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case LISTEN_AGAIN:
            case BOX_SET:
            case PODCAST:
            {
                // If browsing show only page...
                if (deepLink.segment2 == null)
                {
                    // Without a second segment, the link targets the shows tab or, when the first
                    // segment differs from the host, one show's page.
                    switchPage(SHOWS_PAGE, true);

                    if (!deepLink.segment1.equals(deepLink.getHost()))
                    {
                        // Deep link into show page if "/listenagain/showname/"...
                        deepLinkShow(deepLink);
                    }

                    DeepLinkManager.getInstance().clearLink();
                }
                // Else if viewing episode...
                else
                {
                    // NO_PAGE means no tab is shown yet, as on a cold start from a link. The home
                    // tab and the show page open first, so the episode's page sits on top of them.
                    if (this.currentPage == -1)
                    {
                        // When a tab is already shown, the episode is handled over it without
                        // opening the show page.
                        switchPage(HOME_PAGE, true);

                        // Deep link into show page if "/listenagain/showname/episode/"...
                        deepLinkShow(deepLink);
                    }

                    // Deep link into episode page for episode "/listenagain/showname/xxxx/"...
                    deepLinkEpisode(deepLink);
                }

                break;
            }

            case BRAND:
            {
                switchPage(HOME_PAGE, true);

                final String brand = deepLink.segment1;
                addFragmentOnTop(BrandFragment.newInstance(brand), false);

                // A second segment also opens the brand's shows page above the brand page. That
                // page gets the station ids listed for the brand in the stations feed.
                if (deepLink.segment2 != null)
                {
                    final ArrayList<StationListItem> stationListItems = this.listenApp.appStationsFeed.getStationsByBrand(brand);
                    final ArrayList<Integer> stationIds = new ArrayList<>();

                    for (final StationListItem stationListItem : stationListItems)
                    {
                        stationIds.add(stationListItem.stationId);
                    }

                    addFragmentOnTop(BrandShowsFragment.newInstance(brand, stationIds), false);
                }

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case LOGIN:
            {
                switchPage(HOME_PAGE, true);

                final String webUrl = deepLink.getUrl();

                // Only URLs beginning with 'http', which includes https, are opened; any other URL
                // only clears the link.
                if (webUrl != null && webUrl.startsWith("http"))
                {
                    // If user already logged in, then display web page...
                    if (this.listenApp.settings.contains("userIdv9"))
                    {
                        // A stored user id counts as logged in here. Otherwise the URL is kept as
                        // the login redirect, which onActivityResult opens after a successful
                        // login.
                        Log.d("AUTH User logged in, so go straight to the web page");

                        final BrowserFragment browserFragment = BrowserFragment.newInstance();
                        browserFragment.setUrl(webUrl);
                        browserFragment.setTitle("");

                        addFragmentOnTopWithFade(browserFragment, true);
                    }
                    // If user is not already logged in, then log in first, then display web page...
                    else
                    {
                        Log.d("AUTH User not logged in, so log in first and then redirect to web page");

                        this.listenApp.setLoginRedirectUrl(webUrl);

                        final Intent intent = new Intent(this.thisActivity, LoginActivity.class);
                        intent.putExtra("fromSettings", true);

                        startActivityForResult(intent, LOGIN_ACTIVITY_ID);
                    }
                }

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case WEB:
            {
                switchPage(HOME_PAGE, true);

                final String webUrl = deepLink.getUrl();

                // Same rule as the login link: only http or https URLs open a browser page, with
                // the nav bar hidden.
                if (webUrl != null && webUrl.startsWith("http"))
                {
                    final BrowserFragment browserFragment = BrowserFragment.newInstance();
                    browserFragment.setUrl(webUrl);
                    browserFragment.setTitle("");

                    addFragmentOnTopWithFade(browserFragment, true);
                }

                DeepLinkManager.getInstance().clearLink();

                break;
            }

            case PREMIUM:
            {
                switchPage(HOME_PAGE, true);

                // Opens the home tab and then shows the premium dialog after the usual delay.
                showPremiumDialog(PREMIUM_DIALOG_DELAY_MS);

                break;
            }

            default:
                break;
        }
    }

    /**
     * Looks up the station by code in the init feed and changes to it. In aggregator apps the
     * station's brand page also opens when a brand code is known for it.
     */
    public void deepLinkPlayStation(final String stationCode)
    {
        Log.d("DEEP deepLinkPlayStation(" + stationCode + ")");

        final StationItem stationItem = this.listenApp.initFeed.getStation(stationCode);
        changeStation(stationItem, false);

        if (this.listenApp.isAggregator())
        {
            final String brandCode = this.listenApp.appStationsFeed.getStationBrandCodeByStationCode(stationCode);
            if (brandCode != null)
            {
                switchToBrand(brandCode);
            }
        }
    }

    /**
     * Finds the show named by the first segment, trying in order the show key, a box-set station
     * matched by its station id, and the app URL. A match opens the show page with its animation
     * off; no match shows the search error.
     */
    public void deepLinkShow(final DeepLink deepLink)
    {
        Log.d("DEEP deepLinkShow(" + deepLink.toString() + ")");
        Log.d("DEEP segment1: " + deepLink.segment1);

        ShowItem showItem = this.listenApp.showsFeed.getShowItem(deepLink.segment1);

        if (showItem == null)
        {
            final StationListItem stationListItem = this.listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);
            Log.d("DEEP station: " + stationListItem);
            if (stationListItem != null)
            {
                showItem = this.listenApp.showsFeed.getShowItemByStationId(stationListItem.stationId);
            }

            if (showItem == null)
            {
                showItem = this.listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }

        if (showItem != null)
        {
            Log.d("DEEP show: " + showItem.toString());

            final AudiblesFragment audiblesFragment = AudiblesFragment.newInstance();
            audiblesFragment.setShow(showItem);
            audiblesFragment.setAnimEnabled(false);

            addFragmentOnTopWithFade(audiblesFragment, false);
        }
        else
        {
            displayMessage(this.listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Uses the same three-step lookup as deepLinkShow. Instead of opening a page, it loads the
     * show's episodes through startFeed, whose result reaches deepLinkHandleAudible through
     * update.
     */
    public void deepLinkEpisode(final DeepLink deepLink)
    {
        Log.d("DEEP deepLinkEpisode(" + deepLink.toString() + ")");

        ShowItem showItem = this.listenApp.showsFeed.getShowItem(deepLink.segment1);

        if (showItem == null)
        {
            final StationListItem stationListItem = this.listenApp.boxSetStationsFeed.getStationListItem(deepLink.segment1);
            if (stationListItem != null)
            {
                showItem = this.listenApp.showsFeed.getShowItemByStationId(stationListItem.stationId);
            }

            if (showItem == null)
            {
                showItem = this.listenApp.showsFeed.getShowItemByAppUrl(deepLink.segment1);
            }
        }

        if (showItem != null)
        {
            startFeed(showItem);
        }
        else
        {
            displayMessage(this.listenApp.getLanguageString("show_search_error"));
        }
    }

    /**
     * Called from update once the episode feed reports. The second segment must be a numeric
     * episode id. A non-numeric id, or an id with no matching episode, shows an error. The link is
     * cleared at the end in every case, including when there is no second segment.
     */
    public void deepLinkHandleAudible()
    {
        Log.d("DEEP deepLinkHandleAudible()");

        final DeepLink deepLink = DeepLinkManager.getInstance().getDeepLink();
        Log.d("DEEP deepLink: " + deepLink.toString());

        if (deepLink.segment2 != null)
        {
            AudibleItem audibleItem = null;
            try
            {
                // A non-numeric id is logged and leaves audibleItem null, which leads to the error
                // message below.
                audibleItem = this.audiblesFeed.getAudibleByEpisodeId(Integer.parseInt(deepLink.segment2));
            }
            catch (final NumberFormatException e)
            {
                Log.d("DEEP Invalid episode id: " + deepLink.segment2);
            }
            Log.d("DEEP audibleItem: " + audibleItem);

            if (audibleItem != null)
            {
                // Play now instruction...
                if (deepLink.play)
                {
                    // With the play flag, the episode plays at once. The analytics category is
                    // 'feed' for links from the blocks feed and otherwise the episode's own
                    // category.
                    Log.d("DEEP play");

                    this.listenApp.playAudible(audibleItem);

                    AnalyticsManager.getInstance().sendEvent(deepLink.isFromBlocksFeed() ? "feed" : audibleItem.getCategory(), "play", String.valueOf(audibleItem.getAnalyticsId()), 0);
                }
                // Listen later instruction...
                else
                {
                    Log.d("DEEP listenlater");

                    // If user is logged in, add to Listen Later...
                    if (this.listenApp.isUserLoggedIn())
                    {
                        // Listen later requires a login and skips expired episodes without a
                        // message.
                        final AudibleOnDemandItem onDemandItem = audibleItem.toAudibleOnDemandItem();
                        Log.d("DEEP onDemandItem.isExpired(): " + onDemandItem.isExpired());

                        if (!onDemandItem.isExpired())
                        {
                            AnalyticsManager.getInstance().sendEvent(deepLink.isFromBlocksFeed() ? "feed" : onDemandItem.getCategory(), "later", onDemandItem.getAnalyticsId(), 0);

                            // The bookmark check runs on the UI thread because it ends in either a
                            // snackbar or the nav animation.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    // An episode already bookmarked is not added again; the user
                                    // sees the 'already added' message instead.
                                    if (BookmarkManager.getInstance().containsBookmarkAudible(onDemandItem.id))
                                    {
                                        Log.d("DEEP Already added");

                                        Snackbar.make(findViewById(R.id.root), MainActivity.this.listenApp.getLanguageString("later_already_added"), Snackbar.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Log.d("DEEP addListenLater(" + onDemandItem.toString() + ")");

                                        BookmarkManager.getInstance().addBookmarkAudible(onDemandItem);
                                        startLaterAddedAnim();
                                    }
                                }
                            });
                        }
                    }
                    // If user not logged in, then display login activity...
                    else
                    {
                        // When the user is not logged in, the login screen opens for a result.
                        final Intent loginIntent = new Intent(this.thisActivity, LoginActivity.class);
                        loginIntent.putExtra("fromSettings", true);

                        startActivityForResult(loginIntent, LOGIN_ACTIVITY_ID);
                    }
                }


                // The now-playing display is refreshed whenever a matching episode was found,
                // whichever branch ran.
                updateNowPlaying();
            }
            else
            {
                displayMessage(this.listenApp.getLanguageString("episode_search_error"));
            }
        }

        DeepLinkManager.getInstance().clearLink();
    }

    /**
     * Configures the shared audiblesFeed for one show. The feed is stopped before its URL changes,
     * then observed by this activity and started. update calls deepLinkHandleAudible when it
     * reports.
     */
    protected void startFeed(final ShowItem showItem)
    {
        Log.d("DEEP startFeed()");

        this.audiblesFeed.setShow(showItem);
        this.audiblesFeed.stopFeed();
        this.audiblesFeed.setUpdateInterval(-1);
        this.audiblesFeed.setMaxLoadErrors(0);
        this.audiblesFeed.setUrl(APIManager.getAudiblesUrl(showItem));
        Log.d("DEEP audiblesUrl: " + APIManager.getAudiblesUrl(showItem));
        this.audiblesFeed.addObserver(this);
        this.audiblesFeed.startFeed();
    }


    // MARK: Animations

    public void startLaterAddedAnim()
    {
        Log.d("FRA startLaterAddedAnim()");

        // Plays a short frame animation over the My List tab when an episode is bookmarked, and
        // hides it when it completes.
        final ImageView imgLaterAdded = (ImageView) findViewById(R.id.imgMenuLaterAdded);
        if (imgLaterAdded != null)
        {
            Log.d("FRA imgMenuLaterAdded != null");

            imgLaterAdded.setVisibility(View.VISIBLE);
            // Setting the resource each time gives a fresh drawable, and setVisible(true, true)
            // then restarts it from its first frame.
            imgLaterAdded.setImageResource(R.drawable.anim_add_later);

            final AnimationDrawable frameAnimation = (AnimationDrawable) imgLaterAdded.getDrawable();
            frameAnimation.setCallback(new AnimationDrawableCallback(frameAnimation, imgLaterAdded)
            {
                @Override
                public void onAnimationComplete()
                {
                    Log.d("FRA onAnimationComplete()");

                    findViewById(R.id.imgMenuLaterAdded).setVisibility(View.GONE);
                }
            });
            frameAnimation.setVisible(true, true);

            Log.d("FRA frameAnimation.start()");
            frameAnimation.start();
        }
    }


    // MARK: Fragments

    // If the user has changed tab, then add this fragment to the back stack as the root page, and remove the current fragment...
    public void setFragmentRoot(final Fragment fragment, final int newPage, final boolean slideFromRight)
    {
        // Keeps the tab root as one back-stack entry named BACK_STACK_ROOT_TAG at the bottom, with
        // the tab index as the fragment tag. With an empty back stack, the first tab is added
        // without animation.
        Log.d("FRA setFragmentRoot()");

        if (this.fragmentManager != null)
        {
            if (this.fragmentManager.getBackStackEntryCount() == 0)
            {
                Log.d("FRA Set first tab");

                this.fragmentManager.beginTransaction().replace(R.id.lytContentFrame, fragment, String.valueOf(newPage)).addToBackStack(BACK_STACK_ROOT_TAG).commit();
            }
            else
            {
                Log.d("FRA Pop back stack and set next tab");

                // Pops the root entry together with every page above it in one call, then adds the
                // new root with a slide whose side follows slideFromRight.
                this.fragmentManager.popBackStack(BACK_STACK_ROOT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                this.fragmentManager.beginTransaction().setCustomAnimations((slideFromRight) ? R.anim.slide_in_left : R.anim.slide_in_right, (slideFromRight) ? R.anim.slide_out_left : R.anim.slide_out_right).replace(R.id.lytContentFrame, fragment, String.valueOf(newPage)).addToBackStack(BACK_STACK_ROOT_TAG).commit();

                // Update toolbar...
                updateToolbarParent(getSupportFragmentManager().getBackStackEntryCount());
            }
        }
    }

    // add a fragment over the current fragment of the tab
    public void addFragmentOnTop(final Fragment fragment, final boolean hideTabStrip)
    {
        // Replaces the visible fragment, so the one below is removed until back pops this entry;
        // the entry is named by the class's simple name. Nothing happens once the activity is
        // destroyed, because a commit at that point would throw.
        Log.d("FRA addFragmentOnTop(" + fragment.getClass().getSimpleName() + ")");


        if (isDestroyed())
        {
            return;
        }

        if (hideTabStrip)
        {
           this.navMenu.setVisibility(View.GONE);
        }

        this.fragmentManager.beginTransaction().replace(R.id.lytContentFrame, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
        updateToolbarChild(fragment);
    }

    /**
     * Adds on top instead of replacing, so the page below stays in place behind the page fading
     * in. commitAllowingStateLoss permits the commit even after state has been saved, at the cost
     * of the entry possibly not being restored with that state.
     */
    public void addFragmentOnTopWithFade(final Fragment nextFragment, final boolean hideNavMenu)
    {
        Log.d("FRA addFragmentOnTopWithFade(" + nextFragment.getClass().getSimpleName() + ")");

        if (isDestroyed())
        {
            return;
        }

        if (hideNavMenu)
        {
            this.navMenu.setVisibility(View.GONE);
        }

        // Prepare transitions...
        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        final Fade enterFade = new Fade();
        enterFade.setDuration(FADE_DEFAULT_TIME);
        nextFragment.setEnterTransition(enterFade);

        transaction.add(R.id.lytContentFrame, nextFragment);
        transaction.addToBackStack(nextFragment.getClass().getSimpleName());

       transaction.commitAllowingStateLoss();

        // Update toolbar...
        updateToolbarChild(nextFragment);
    }

    /**
     * Fades the current page out while the new page replaces it, carrying the given image across
     * as a shared element keyed by its transition name. The new page fades in.
     */
    public void addFragmentOnTopShow(final Fragment nextFragment, final ImageView sharedImageView)
    {
        Log.d("ANI addFragmentOnTopShow(" + nextFragment.getClass().getSimpleName() + ")");

        if (isDestroyed())
        {
            return;
        }

        // Prepare transitions...
        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        final Fragment fragment = this.fragmentManager.findFragmentById(R.id.lytContentFrame);

        final Fade returnFade = new Fade();
        returnFade.setDuration(FADE_DEFAULT_TIME);
        fragment.setExitTransition(returnFade);

        transaction.replace(R.id.lytContentFrame, nextFragment);
        transaction.addToBackStack(nextFragment.getClass().getSimpleName());
        transaction.addSharedElement(sharedImageView, sharedImageView.getTransitionName());

        transaction.commitAllowingStateLoss();

        Log.d("ANI transitionName: " + sharedImageView.getTransitionName());

        final Fade enterFade = new Fade();
        enterFade.setDuration(FADE_DEFAULT_TIME);
        nextFragment.setEnterTransition(enterFade);

        // Update toolbar...
        updateToolbarChild(nextFragment);
    }

    // Returns the user back to previous Tab page...
    public void closeFragmentOnTop()
    {
        // Shows the nav bar and any panels still flagged. It pops one page unless only the tab
        // root is left, then restyles the toolbar for the new depth.
        Log.d("FRA closeFragmentOnTop()");

        this.navMenu.setVisibility(View.VISIBLE);

        if (this.firstRunDialogDisplayed)
        {
            findViewById(R.id.lytPlayBarInfo).setVisibility(View.VISIBLE);
        }
        if (this.gdprDialogDisplayed)
        {
            findViewById(R.id.lytGdprConsent).setVisibility(View.VISIBLE);
        }

        Log.d("FRA fragmentManager.getBackStackEntryCount(): " + this.fragmentManager.getBackStackEntryCount());
        if (this.fragmentManager.getBackStackEntryCount() > 1)
        {
            this.fragmentManager.popBackStackImmediate();
        }
        Log.d("FRA fragmentManager.getBackStackEntryCount(): " + this.fragmentManager.getBackStackEntryCount());

        updateToolbarParent(this.fragmentManager.getBackStackEntryCount());
    }

    /**
     * Opens the brand page above the current tab, with the nav bar left visible.
     */
    public void switchToBrand(final String brand)
    {
        addFragmentOnTop(BrandFragment.newInstance(brand), false);
    }

    /**
     * Each tab fragment is reached through its static instance. If that instance is null, the
     * exception is caught and nothing scrolls.
     */
    public void scrollToTop(final int currentPage)
    {
        try
        {
            if (currentPage == HOME_PAGE)
            {
                HomeFragment.getInstance().scrollToTop();
            }
            else if (currentPage == STATIONS_PAGE)
            {
                StationsFragment.getInstance().scrollToTop();
            }
            else if (currentPage == SHOWS_PAGE)
            {
                ShowsFragment.getInstance().scrollToTop();
            }
            else if (currentPage == LATER_PAGE)
            {
                MyListFragment.getInstance().scrollToTop();
            }
            else
            {
                SettingsFragment.getInstance().scrollToTop();
            }
        }
        catch (final Exception e)
        {
            // Just in case app has quit...
        }
    }


    // MARK: ChromecastMonitorListener methods

    @Override
    public void onChromecastTeardown()
    {
        android.util.Log.d("ChromecastMonitor", "onChromecastTeardown()");

        // When casting is torn down, stacked pages are popped back to the tab root, or the tab is
        // scrolled to the top.
        resetCurrentTab();
    }


    /**
     * Does nothing without location permission. With autoplay stored as 0, it plays the last
     * on-demand episode if that episode exists, has not expired and fits the user's premium
     * status. Otherwise it changes to the current station. In every other case the same episode
     * test chooses between initialising the station stream and loading the episode for resume.
     */
    private void handleAutoplay()
    {
        android.util.Log.d("AUT", "handleAutoplay()");
        android.util.Log.d("AUT", "hasLocationPermission: " + hasLocationPermission());

        StationManager.getInstance().resetHlsInfo();

        if (hasLocationPermission())
        {
            if (this.listenApp.settings.contains("autoplay") && this.listenApp.settings.getInt("autoplay") == 0)
            {
                android.util.Log.d("AUT", "1");

                final AudibleOnDemandItem lastPlayedOnDemand = this.listenApp.retrieveLastPlayedOnDemand();
                // An episode is usable only if it exists, has not expired, and is not premium-only
                // for a user without premium.
                if (lastPlayedOnDemand == null || lastPlayedOnDemand.isExpired() || (lastPlayedOnDemand.isPremiumOnly && !this.listenApp.isUserPremium()))
                {
                    android.util.Log.d("AUT", "1b");

                    if (this.listenApp.currentStation != null)
                    {
                        android.util.Log.d("AUT", "1c");

                        changeStation(this.listenApp.currentStation, false);
                    }
                }
                else
                {
                    android.util.Log.d("AUT", "1a");
                    android.util.Log.d("AUT", "lastPlayedOnDemand: " + lastPlayedOnDemand.hqUrl);

                    this.listenApp.playAudibleOnDemand(lastPlayedOnDemand);
                }
            }
            else
            {
                android.util.Log.d("AUT", "2");

                final AudibleOnDemandItem lastPlayedOnDemand = this.listenApp.retrieveLastPlayedOnDemand();
                if (lastPlayedOnDemand == null || lastPlayedOnDemand.isExpired() || (lastPlayedOnDemand.isPremiumOnly && !this.listenApp.isUserPremium()))
                {
                    android.util.Log.d("AUT", "4");

                    final boolean hqStream = StationManager.getInstance().isHq();
                    Log.d("HQ/LQ: HQ: " + hqStream);

                    if (this.listenApp.currentStation != null)
                    {
                        this.listenApp.initStream(this.listenApp.currentStation.getRootAttribute("name"),
                                this.listenApp.currentStation.getDescription(),
                                this.listenApp.currentStation.getHqUrl(),
                                this.listenApp.currentStation.getLqUrl(),
                                hqStream,
                                true);
                    }
                }
                else
                {
                    android.util.Log.d("AUT", "3");

                    // The episode becomes the only playlist entry, at index 0, before on-demand
                    // playback is initialised.
                    this.listenApp.playlist.clear();
                    this.listenApp.playlist.add(lastPlayedOnDemand);
                    this.listenApp.playlistIdx = 0;

                    this.listenApp.initOnDemand(this.listenApp.playlist, 0, false);

                    int startPosition = 0;

                    final OnDemandInfo onDemandInfo = this.app.getOnDemandInfo(lastPlayedOnDemand.id);
                    Log.d("AUT info: " + ((onDemandInfo != null) ? onDemandInfo.toString() : "null"));
                    if (onDemandInfo != null)
                    {
                        startPosition = onDemandInfo.position;
                        Log.d("AUT startPosition: " + startPosition);
                        Log.d("AUT duration: " + onDemandInfo.duration);

                        // Resume 15 seconds before the last position...
                        if (startPosition > 15000)
                        {
                            // Example: a stored position of 125,000 ms resumes at 110,000. A
                            // position of 10,000 ms is not above 15,000, so it resumes at 0.
                            startPosition -= 15000;

                            // A rewound position beyond the stored duration minus 15,000 ms also
                            // falls back to the start.
                            if (startPosition > onDemandInfo.duration - 15000)
                            {
                                startPosition = 0;
                            }
                        }
                        else
                        {
                            startPosition = 0;
                        }
                    }

                    // Seeks even when no info is stored; the position is then 0.
                    this.listenApp.seekOnDemand(startPosition);
                }
            }
        }
    }
}
