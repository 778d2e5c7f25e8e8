/*
 * Application singleton shared by the app's screens and services. onCreate publishes the instance
 * and loads location settings and the user info manager. Start-up runs in a fixed order: initApp
 * points APIManager at the config and starts the global config and languages feeds, update()
 * tracks their answers and calls the listener once, startInitFeed may first renew the token
 * through makeTokenFeed, and a parsed init feed starts the station list feeds. Most other answers
 * read initFeed's settings, brand and station data, with config or resource fallbacks. Player
 * events refresh now-playing data, enforce audio previews and report consumption.
 */
package com.bratebex.listen.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.adswizz.sdk.AdswizzSDK;
import com.bratebex.listen.R;
import com.bratebex.listen.controller.activity.LoginActivity;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.activity.MainAggregatorActivity;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.BlocksFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.GlobalConfigFeed;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.Language;
import com.bratebex.listen.model.LanguagesFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.LoginMakeTokenFeed;
import com.bratebex.listen.model.LogoutFeed;
import com.bratebex.listen.model.NowPlayingFeed;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.PremiumInfoFeed;
import com.bratebex.listen.model.SettingsItem;
import com.bratebex.listen.model.ShowsFeed;
import com.bratebex.listen.model.SourcepointManager;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.UserInfoManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.MetaData;
import com.bratebex.listen.utils.SerendipityManager;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.renvolia.bauernielsen.BauerNielsen;
import com.renvolia.bauernielsen.BauerNielsenProtocol;
import com.renvolia.bauernielsen.ContentMetadata;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * The listen app on top of the framework application. It holds the app-wide feeds and the user's
 * state (login, token, premium), answers the language strings, colours and logos of the app and
 * its current station, and starts what the app runs on: the API addresses from the config, the
 * global config and languages feeds (initApp), the init feed and, once init data arrives, the
 * station-list feeds. The station app subclass names its services, config and app id.
 */
public abstract class ListenMainApplication extends MainApplication implements Observer, BauerNielsenProtocol {

    /**
     * Callback for initApp; it fires at most once for each listener passed in, after both the
     * global config and the languages feeds have answered.
     */
    public interface AppInitialisedListener {
        void onAppInitialised();
    }

    /**
     * Update intervals in seconds, passed to setUpdateInterval; feeds started through startOnce
     * get -1 instead.
     */
    private static final int APP_STATIONS_UPDATE_SECS = 30;
    private static final int NOW_PLAYING_UPDATE_SECS = 30;
    private static final int CONTENT_UPDATE_SECS = 300;

    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static ListenMainApplication instance;

    // Feeds
    public InitFeed initFeed = new InitFeed();
    /**
     * Started by startAppShowsFeed with either the aggregator or the plain shows URL.
     */
    public ShowsFeed showsFeed = new ShowsFeed();
    public ShowsFeed brandShowsFeed = new ShowsFeed();
    public BlocksFeed blocksFeed = new BlocksFeed();
    public LanguagesFeed languagesFeed = new LanguagesFeed();
    public GlobalConfigFeed globalConfigFeed = new GlobalConfigFeed();
    public PremiumInfoFeed premiumInfoFeed = new PremiumInfoFeed();
    public LogoutFeed logoutFeed = new LogoutFeed();
    /**
     * Polled every APP_STATIONS_UPDATE_SECS; it supplies now-playing info for app stations, brand
     * codes and names, and the brand station lists for next and previous.
     */
    public StationListFeed appStationsFeed = new StationListFeed();
    /**
     * Loaded once after init; searched first for listen-bar logos and filtered for the featured
     * stations.
     */
    public StationListFeed allStationsFeed = new StationListFeed();
    public StationListFeed boxSetStationsFeed = new StationListFeed();
    /**
     * Only stopped and read here: setCurrentStationInfo consults it when the app stations lack the
     * current station.
     */
    public StationListFeed currentStationFeed = new StationListFeed();
    /**
     * Polled while a live stream plays, and also filled by stream metadata events.
     */
    public NowPlayingFeed nowPlayingFeed = new NowPlayingFeed();
    /**
     * Polled for whatever URL startNowPlayingStoppedFeed was last given.
     */
    public NowPlayingFeed nowPlayingStoppedFeed = new NowPlayingFeed();
    /**
     * Used only by startInitFeed and update, to renew an expired token before init loads.
     */
    private LoginMakeTokenFeed makeTokenFeed = new LoginMakeTokenFeed();

    // State
    public String appId;
    /**
     * Set through setAppInitialised and cleared by exit.
     */
    public boolean appInitialised = false;
    public boolean keepAppInitialised = false;
    public UserInfoManager userInfoManager;
    public Settings locationSettings;
    public Language currentLanguage;
    public StationItem currentStation;
    public StationItem postLoginStation;
    public OnDemandItem currentOnDemand;
    public String androidAdvertisingID = null;
    /**
     * True from the end of a preview until on-demand playback starts again; it stops
     * checkAudioPreview from firing on every later progress event.
     */
    public boolean pendingAudioPreviewLogin = false;
    /**
     * Playlist index that was playing when the preview ended.
     */
    public int pendingAudioPreviewPlaylistIdx = 0;

    /**
     * List entry for the current station; the source of its brand colour, brand code and fallback
     * name.
     */
    private StationListItem currentStationListItem;
    /**
     * Rebuilt by updateCurrentStationBrandStations and never null.
     */
    private ArrayList<StationItem> currentStationBrandStations = new ArrayList<>();
    private String loginRedirectUrl;
    private AppInitialisedListener appInitialisedListener;
    /**
     * Both are reset in initApp and set in update(); checkAppInitialised needs both to be true.
     */
    private boolean globalConfigLoaded, languagesLoaded;
    /**
     * Observer given to startInitFeed, kept while the token is renewed so that the replayed call
     * can attach it.
     */
    private Observer pendingInitObserver;
    /**
     * Created lazily by the first speak call; pendingSpeech holds the text until the engine
     * reports ready.
     */
    private TextToSpeech speech;
    private String pendingSpeech;
    /**
     * Last state seen for each audio type, so that a repeated identical event does not run
     * playerStateChanged again.
     */
    private final HashMap<AudioEvent.AudioType, PlayerState> lastStates = new HashMap<>();

    public static ListenMainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the managers below are created, so getInstance is non-null for anything
        // that runs after this point.
        instance = this;
        locationSettings = new Settings();
        // Location settings are persisted under their own name, apart from the framework's
        // settings object.
        locationSettings.load(this, "locationSettings");
        userInfoManager = UserInfoManager.getUserInfoManager(this);
    }

    // ---------------------------------------------------------------------------------------------
    // What the station app supplies

    public abstract Class getStreamingServiceClass();

    public abstract Class getOnDemandServiceClass();

    public abstract Class getStreamingIntentReceiverClass();

    public abstract Class getIntroActivityClass();

    public abstract String getAppId();

    public abstract int getConfigResourceId();

    public abstract String getConfigUrl();

    /**
     * Chosen on each call from isAggregator, which reads the init feed's app type.
     */
    public Class getMainActivityClass() {
        return isAggregator() ? MainAggregatorActivity.class : MainActivity.class;
    }

    // ---------------------------------------------------------------------------------------------
    // Start-up

    public void setupFonts() {
        TypefaceManager.addTypeface(this, "Montserrat-SemiBold.ttf");
        TypefaceManager.addTypeface(this, "Montserrat-Regular.ttf");
    }

    /**
     * Runs once the framework config is loaded: points the API at the config's addresses, starts
     * the app's managers and measurement, then loads the global config and the languages. The
     * listener hears onAppInitialised once both have answered, even with an error (the values are
     * then missing and the defaults apply).
     */
    public void initApp(AppInitialisedListener listener) {
        Log.d("initApp()");
        // Stored, not called; checkAppInitialised calls it and clears it once both feeds have
        // answered.
        appInitialisedListener = listener;

        // APIManager must be configured before any of its URL getters are used, including those in
        // startInitFeed and the station feeds.
        APIManager.setApiSslUrl(config.getValue("api", "apiSslUrl"));
        APIManager.setSubscriptionsUrl(config.getValue("api", "subscriptionsUrl"));
        APIManager.setAppId(appId);
        APIManager.setDeviceId(getInstallId());
        APIManager.setRegionCode(config.getValue("api", "regionCode"));

        AnalyticsManager.getInstance().setFirebaseAnalyticsEnabled(config.getValue("analytics", "firebaseAnalyticsEnabled"));
        BauerNielsen nielsen = BauerNielsen.getInstance(this);
        // Nielsen starts only when the config names a Nielsen app id, the same value
        // getNielsenAppId hands to the SDK.
        if (config.getValue("nielsen", "appId") != null) nielsen.init();

        ListeningManager.getInstance().init();
        SubscriptionsManager.getInstance().init();
        BookmarkManager.getInstance().init();

        // Reset before the feeds start, so a second initApp waits for fresh answers instead of
        // firing on flags left from the previous run.
        globalConfigLoaded = false;
        languagesLoaded = false;
        // This object observes both feeds; update() detaches it after the first answer, so later
        // refreshes don't re-run start-up.
        startOnce(globalConfigFeed, config.getValue("api", "globalConfigUrl"), this);
        startOnce(languagesFeed, config.getValue("api", "languagesUrl"), this);
    }

    /**
     * Loads the init feed for the saved user. An expired token is first renewed (makeToken); a
     * token that can't be renewed is dropped, so init answers as logged out.
     */
    public void startInitFeed(Observer observer) {
        Log.d("startInitFeed()");
        String userId = settings.getString("userIdv9");
        long expiry = settings.getLong("authorizationExpiry");
        // The expiry is kept in epoch seconds, hence the *1000; for example 1,700,000,000 becomes
        // 1,700,000,000,000 ms before it is compared with now. An expiry of 0, meaning none is
        // stored, never triggers a renewal.
        if (getAuthorizationToken() != null && userId != null && expiry > 0 && expiry * 1000 < System.currentTimeMillis()) {
            // update() replays this call with the kept observer once makeTokenFeed answers.
            pendingInitObserver = observer;
            startOnce(makeTokenFeed, APIManager.getMakeTokenUrl(userId), this);
            return;
        }

        // A user id already set on the feed is kept; the saved id only seeds an empty one.
        if (initFeed.getUserId() == null) initFeed.setUserId(userId);
        // Stopping and clearing first keeps a restart from reusing a running request or stale post
        // data.
        initFeed.stopFeed();
        initFeed.clearPostData();
        // Re-added on every call because update() detaches this object after each init answer; it
        // starts the station feeds.
        initFeed.addObserver(this);
        if (observer != null) initFeed.addObserver(observer);
        // This is the same single-load setting that startOnce uses, but only one load error is
        // tolerated instead of two.
        initFeed.setUpdateInterval(-1);
        initFeed.setMaxLoadErrors(1);
        // The init URL carries the current location, the user id and any pending universal link
        // id.
        initFeed.setUrl(APIManager.getInitUrl(currentLocation, userId, DeepLinkManager.getInstance().getUniversalLinkId()));
        initFeed.startFeed();
    }

    public void startAppBlocksFeed(Observer observer) {
        // Stopped before its settings change; the observer is added on top of any added earlier.
        blocksFeed.stopFeed();
        blocksFeed.addObserver(observer);
        blocksFeed.setUpdateInterval(CONTENT_UPDATE_SECS);
        blocksFeed.setMaxLoadErrors(2);
        blocksFeed.setUrl(config.getValue("api", "blocksUrl"));
        blocksFeed.startFeed();
    }

    public void startAppShowsFeed(Observer observer) {
        showsFeed.stopFeed();
        showsFeed.addObserver(observer);
        showsFeed.setUpdateInterval(CONTENT_UPDATE_SECS);
        showsFeed.setMaxLoadErrors(2);
        // The URL depends on the init feed's app type, so the result differs before and after init
        // data arrives.
        showsFeed.setUrl(isAggregator() ? APIManager.getAggregatorShowsUrl() : APIManager.getShowsUrl());
        showsFeed.startFeed();
    }

    public void startNowPlayingStoppedFeed(String url) {
        // A null URL leaves any running stopped-station poll untouched.
        if (url == null) return;
        nowPlayingStoppedFeed.stopFeed();
        nowPlayingStoppedFeed.setUpdateInterval(NOW_PLAYING_UPDATE_SECS);
        nowPlayingStoppedFeed.setMaxLoadErrors(0);
        nowPlayingStoppedFeed.setUrl(url);
        nowPlayingStoppedFeed.startFeed();
    }

    /**
     * The station lists of the app: its own stations (kept up to date for their now-playing
     * info), all stations, the box sets, and the premium offer. Started when init data arrives,
     * since the aggregator variants depend on it.
     */
    private void startStationFeeds() {
        // Read once, so that all three station URLs use the same variant.
        boolean aggregator = isAggregator();
        appStationsFeed.stopFeed();
        appStationsFeed.setUpdateInterval(APP_STATIONS_UPDATE_SECS);
        appStationsFeed.setMaxLoadErrors(0);
        appStationsFeed.setUrl(aggregator ? APIManager.getAggregatorAppStationsUrl() : APIManager.getAppStationsUrl());
        appStationsFeed.startFeed();

        startOnce(allStationsFeed, aggregator ? APIManager.getAggregatorAllStationsUrl() : APIManager.getAllStationsUrl(), null);
        startOnce(boxSetStationsFeed, aggregator ? APIManager.getAggregatorBoxSetStationsUrl() : APIManager.getBoxSetStationsUrl(), null);
        // Premium info is fetched only for premium apps, and no observer is attached here.
        if (isAppPremium()) startOnce(premiumInfoFeed, APIManager.getPremiumInfoUrl(), null);
    }

    /**
     * Shared start-up for feeds that load once: stopping first makes a restart replace the running
     * request, and the observer is optional.
     */
    private static void startOnce(com.renvolia.framework.model.okhttp3.Feed feed, String url, Observer observer) {
        feed.stopFeed();
        if (observer != null) feed.addObserver(observer);
        feed.setUpdateInterval(-1);
        feed.setMaxLoadErrors(2);
        feed.setUrl(url);
        feed.startFeed();
    }

    /**
     * A random id made on first use and kept, so the server knows this install across starts.
     */
    private String getInstallId() {
        if (!settings.contains("deviceId")) {
            // Saved immediately, so later reads in this run and in future runs return the same id.
            settings.set("deviceId", UUID.randomUUID().toString());
            settings.save();
        }
        return settings.getString("deviceId");
    }

    @Override
    public void update(Observable observable, Object data) {
        // Dispatches on which feed answered, by identity. Each branch detaches this object, so
        // later refreshes of that feed don't repeat its start-up step.
        if (observable == globalConfigFeed) {
            globalConfigFeed.deleteObserver(this);
            globalConfigLoaded = true;
            // Serendipity set-up needs the global config, so it runs here, before the listener can
            // fire.
            setupSerendipity();
            checkAppInitialised();
        } else if (observable == languagesFeed) {
            languagesFeed.deleteObserver(this);
            languagesLoaded = true;
            // A language already chosen is kept. Otherwise the device language is used, then the
            // first listed language. For example, device "de" missing from the feed gives
            // languages.get(0), and an empty list leaves currentLanguage null, so
            // getLanguageString reads resources.
            if (currentLanguage == null) {
                currentLanguage = languagesFeed.getLanguage(Locale.getDefault().getLanguage());
                if (currentLanguage == null && languagesFeed.languages != null && languagesFeed.languages.languages != null
                        && !languagesFeed.languages.languages.isEmpty()) {
                    currentLanguage = languagesFeed.languages.languages.get(0);
                }
            }
            checkAppInitialised();
        } else if (observable == makeTokenFeed) {
            makeTokenFeed.deleteObserver(this);
            // Clearing the token first makes the replayed startInitFeed skip the renewal branch,
            // so a failing renewal can't repeat without end.
            if (!makeTokenFeed.isSuccess()) clearAuthorizationToken();
            startInitFeed(pendingInitObserver);
        } else if (observable == initFeed) {
            initFeed.deleteObserver(this);
            // The station feeds wait for a parsed, error-free init because their URLs depend on
            // the app type; a failed init starts none of them.
            if (initFeed.dataParsed && !initFeed.error) startStationFeeds();
        }
    }

    private void checkAppInitialised() {
        if (globalConfigLoaded && languagesLoaded && appInitialisedListener != null) {
            // Copied and cleared before the call, so an initApp made from inside the callback can
            // register a new listener without it being wiped afterwards.
            AppInitialisedListener listener = appInitialisedListener;
            appInitialisedListener = null;
            listener.onAppInitialised();
        }
    }

    /**
     * The audience SDK runs only where the global config enables it for this app.
     */
    private void setupSerendipity() {
        // Looked up under the base app id. The raw value goes to SerendipityManager, and only a
        // case-insensitive "true" initialises the SDK.
        String enabled = globalConfigFeed.getValue(APIManager.getBaseAppId(), "serendipityEnabled");
        SerendipityManager.getInstance().setEnabled(enabled);
        if ("true".equalsIgnoreCase(enabled)) {
            Serendipity.with(this, new ClientConfiguration(SerendipityManager.CLIENT_ID, SerendipityManager.CLIENT_SECRET, null));
        }
    }

    public void setAppInitialised(boolean appInitialised) {
        this.appInitialised = appInitialised;
    }

    public boolean isAppInitialised() {
        return appInitialised;
    }

    /**
     * Leaves the app as on a fresh start: the feeds stop and the next launch initialises again.
     */
    public void exit() {
        // Only these feeds are stopped; allStationsFeed, boxSetStationsFeed, premiumInfoFeed and
        // the config and language feeds are left as they are.
        Log.d("exit()");
        initFeed.stopFeed();
        showsFeed.stopFeed();
        blocksFeed.stopFeed();
        appStationsFeed.stopFeed();
        currentStationFeed.stopFeed();
        nowPlayingFeed.stopFeed();
        nowPlayingStoppedFeed.stopFeed();
        hideStreamingNotification();
        hideOnDemandNotification();
        appInitialised = false;
        // frameworkInitialised is the base class's flag, cleared together with this class's own.
        frameworkInitialised = false;
    }

    public boolean isUseStaging() {
        // Case-insensitive; any other value, or none, means staging is not used.
        return "true".equalsIgnoreCase(config.getValue("api", "useStaging"));
    }

    // ---------------------------------------------------------------------------------------------
    // Language strings

    /**
     * The text of a language string in the current language. A string the language lacks comes
     * from the app's string resource of the same name, else "".
     */
    public String getLanguageString(String key) {
        if (currentLanguage != null && currentLanguage.strings != null) {
            try {
                // Reflection reads a public field named exactly key from the strings object. A
                // missing or non-public field, or a value that is not a String, throws; the
                // exception is logged and the lookup falls through to resources. A null field
                // value also falls through, but silently.
                Object text = currentLanguage.strings.getClass().getField(key).get(currentLanguage.strings);
                if (text != null) return (String) text;
            } catch (Exception e) {
                Log.e("No language string " + key);
            }
        }
        // getIdentifier returns 0 when no string resource of that name exists, which gives "".
        int id = getResources().getIdentifier(key, "string", getPackageName());
        return id != 0 ? getString(id) : "";
    }

    /**
     * A string followed by a suffix string, e.g. "Close" and "button" give "Close button".
     */
    public String getLanguageString(String key, String suffixKey) {
        String suffix = getLanguageString(suffixKey);
        // A suffix missing everywhere comes back "", so the key's text is returned alone without a
        // trailing space.
        return suffix.isEmpty() ? getLanguageString(key) : getLanguageString(key) + " " + suffix;
    }

    // ---------------------------------------------------------------------------------------------
    // User, token and premium

    public String getAuthorizationToken() {
        return settings.getString("authorizationToken");
    }

    /**
     * Keeps the token the server issued with its expiry (epoch seconds); a null token clears it.
     */
    public void setAuthorizationInfo(String token, String warning, long expiry) {
        // Logs only whether a token exists, never the token itself.
        Log.d("AUTH setAuthorizationInfo(" + (token != null) + ", " + warning + ", " + expiry + ")");
        if (token != null) {
            settings.set("authorizationToken", token);
            // The expiry is stored as given, in seconds; startInitFeed multiplies it by 1000 for
            // its comparison.
            settings.set("authorizationExpiry", expiry);
        } else {
            settings.delete("authorizationToken");
            settings.delete("authorizationExpiry");
        }
        settings.save();
    }

    public void clearAuthorizationToken() {
        setAuthorizationInfo(null, null, 0);
    }

    /**
     * The user id of the init feed, or the one saved at the last start before init answers.
     */
    public String getUserId_2() {
        // "userIdv9" is the same key that startInitFeed reads.
        return initFeed.getUserId() != null ? initFeed.getUserId() : settings.getString("userIdv9");
    }

    public boolean isUserLoggedIn() {
        return initFeed.isUserLoggedIn();
    }

    public boolean isLoginEnabled() {
        // Any type other than DISABLED counts as enabled, including ENABLED, which
        // isUserLogInRequired treats as mandatory login.
        return initFeed.settingsItem.appLoginType != SettingsItem.AppLoginType.DISABLED;
    }

    /**
     * Login is offered (at start and for previews) while the server still asks to nag the user.
     */
    public boolean isUserLogInEnabled() {
        return isLoginEnabled() && initFeed.settingsItem.shouldNag;
    }

    public boolean isUserLogInRequired() {
        return initFeed.settingsItem.appLoginType == SettingsItem.AppLoginType.ENABLED;
    }

    public boolean isAppPremium() {
        return initFeed.settingsItem.isPremiumEnabled;
    }

    public boolean isUserPremium() {
        return initFeed.isUserPremium();
    }

    public boolean isUserLapsedPremium() {
        return initFeed.isUserPremiumLapsed();
    }

    public boolean isAggregator() {
        // equalsIgnoreCase returns false for a null appType, so a missing type means not an
        // aggregator.
        return "aggregator".equalsIgnoreCase(initFeed.settingsItem.appType);
    }

    public String getLoginRedirectUrl() {
        return loginRedirectUrl;
    }

    public void setLoginRedirectUrl(String loginRedirectUrl) {
        this.loginRedirectUrl = loginRedirectUrl;
    }

    // ---------------------------------------------------------------------------------------------
    // Ads and consent

    public String getAdUnitId() {
        // Null without an ad-call item; hasAdUnitId also treats "" as no id.
        return initFeed.adCallItem != null ? initFeed.adCallItem.appAndroidInterstitialAdId : null;
    }

    public boolean hasAdUnitId() {
        return getAdUnitId() != null && !getAdUnitId().isEmpty();
    }

    public boolean displayTargetedAds() {
        return initFeed.displayTargetedAds();
    }

    /**
     * The built-in privacy banner shows until the user has dismissed it once.
     */
    public boolean displayGdprConsentMessage() {
        // The banner shows while the "gdprConsent" flag reads false.
        return !settings.getBoolean("gdprConsent");
    }

    /**
     * Sets AdsWizz up with the init feed's install and player ids; where GDPR applies, with the
     * user's consent.
     */
    public void initAdSwizz() {
        SettingsItem s = initFeed.settingsItem;
        AdswizzSDK.initialize(this, s.adswizzInstallId, s.adswizzPlayerId, s.adswizzGdpr ? SourcepointManager.getInstance().getConsent() : null);
    }

    // ---------------------------------------------------------------------------------------------
    // Brand, colours, logos and links

    public String getBrandName() {
        String name = initFeed.brandItem.getName();
        // Falls back to the config's appName when the brand has no name.
        return name != null ? name : config.getValue("text", "appName");
    }

    public int getAppColor() {
        Integer color = parseColor(initFeed.brandItem.getColor());
        // A missing or unreadable brand colour falls back to the app's primary colour resource.
        return color != null ? color : ContextCompat.getColor(this, R.color.app_primary);
    }

    /**
     * A darker shade of the app colour, behind white text.
     */
    public int getAppBackgroundColor() {
        // blendARGB with 0.4 keeps 60% of the colour and mixes in 40% black per channel; for
        // example #FF6600 gives 153, 61, 0, which is #993D00.
        return ColorUtils.blendARGB(getAppColor(), Color.BLACK, 0.4f);
    }

    /**
     * The app colour at half strength, for controls that can't be used yet.
     */
    public int getAppSemiColor() {
        // 0x80 is alpha 128 out of 255, about 50%; the RGB channels stay the same.
        return ColorUtils.setAlphaComponent(getAppColor(), 0x80);
    }

    public int getStationColor(String stationId) {
        // An unknown station or an unreadable colour gives the app colour.
        Integer color = initFeed.getStation(stationId) != null ? parseColor(initFeed.getStation(stationId).getColor()) : null;
        return color != null ? color : getAppColor();
    }

    public int getCurrentStationColor() {
        // The order is the list entry's brand colour, then the init station's colour, then the app
        // colour.
        Integer color = currentStationListItem != null ? parseColor(currentStationListItem.stationBrandColour) : null;
        if (color == null && currentStation != null) color = parseColor(currentStation.getColor());
        return color != null ? color : getAppColor();
    }

    public int getCurrentStationBackgroundColor() {
        // The same 40% darkening as getAppBackgroundColor, applied to the station colour.
        return ColorUtils.blendARGB(getCurrentStationColor(), Color.BLACK, 0.4f);
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unknown format; mapping that and null
     * to null lets every caller fall back.
     */
    private static Integer parseColor(String color) {
        try {
            return color != null ? Color.parseColor(color) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getHeaderLogoUrl() {
        // The brand's white logo wins over the current station's; with neither, the result is
        // null.
        if (initFeed.brandItem.getWhiteLogoImageUrl() != null) return initFeed.brandItem.getWhiteLogoImageUrl();
        return currentStation != null ? currentStation.getHeaderLogoUrl() : null;
    }

    public String getStationHeaderLogoUrl(String stationId) {
        StationItem station = initFeed.getStation(stationId);
        // Unknown stations fall back to the brand or current-station header logo.
        return station != null ? station.getHeaderLogoUrl() : getHeaderLogoUrl();
    }

    public String getSplashLogoUrl() {
        if (initFeed.brandItem.getSplashLogoImageUrl() != null) return initFeed.brandItem.getSplashLogoImageUrl();
        return currentStation != null ? currentStation.getSplashLogoUrl() : null;
    }

    /**
     * The init station's logo, else the station list's.
     */
    public String getStationListenBarLogoUrl(String stationCode) {
        StationItem station = initFeed.getStation(stationCode);
        // A station without a logo URL also falls through to the list entries, checking all
        // stations before the app stations.
        if (station != null && station.getLogoUrl() != null) return station.getLogoUrl();
        StationListItem item = allStationsFeed.getStationListItem(stationCode);
        if (item == null) item = appStationsFeed.getStationListItem(stationCode);
        return item != null ? item.stationListenBarLogo : null;
    }

    public String getStationHeroUrl(String stationCode) {
        StationItem station = initFeed.getStation(stationCode);
        return station != null ? station.getHeroUrl() : null;
    }

    public String getPrivacyUrl() {
        if (initFeed.brandItem.getPrivacyUrl() != null) return initFeed.brandItem.getPrivacyUrl();
        return currentStation != null ? currentStation.getPrivacyUrl() : null;
    }

    public String getTermsUrl() {
        if (initFeed.brandItem.getTermsUrl() != null) return initFeed.brandItem.getTermsUrl();
        return currentStation != null ? currentStation.getTermsUrl() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Stations

    public ArrayList<StationListItem> getAppStations() {
        return appStationsFeed.getStations();
    }

    /**
     * The featured init stations of all stations, for the Android Auto root; premium-only ones only for premium.
     */
    public ArrayList<StationItem> getFeaturedInitStations(boolean premium) {
        ArrayList<StationListItem> stations = new ArrayList<>();
        // Callers without premium get only stations not flagged premium; the filtered list is
        // passed to the init feed's getFeaturedStationsByApp.
        for (StationListItem item : allStationsFeed.getStations()) {
            if (premium || !item.isPremium()) stations.add(item);
        }
        return initFeed.getFeaturedStationsByApp(stations);
    }

    public boolean isCurrentStationAppStation() {
        // A station counts as an app station when appStationsFeed lists it; this decides where
        // getNowPlayingItem looks.
        return currentStation != null && appStationsFeed.getStationListItem(currentStation.getId()) != null;
    }

    /**
     * The stations next and previous step through: the current station's brand in an aggregator
     * app, else the app's own stations.
     */
    public void updateCurrentStationBrandStations() {
        ArrayList<StationItem> stations = new ArrayList<>();
        // A brand code from the app stations list selects the brand mode; with no current station
        // or no code the app's own stations are used.
        String brandCode = currentStation != null ? appStationsFeed.getStationBrandCodeByStationCode(currentStation.getId()) : null;
        if (brandCode != null && !brandCode.isEmpty()) {
            for (StationListItem item : new ArrayList<>(appStationsFeed.getStationsByBrand(brandCode))) {
                StationItem station = initFeed.getRootStationByName(item.stationName);
                // Several list entries can map to the same root station; the contains check keeps
                // each one once, in first-seen order.
                if (!stations.contains(station)) stations.add(station);
            }
        } else {
            stations.addAll(initFeed.getStationsByAppId(APIManager.getBaseAppId()));
        }
        // The list is replaced rather than changed in place, so a list obtained earlier from
        // getCurrentStationBrandStations keeps its old contents.
        currentStationBrandStations = stations;
    }

    public ArrayList<StationItem> getCurrentStationBrandStations() {
        return currentStationBrandStations;
    }

    public boolean isCurrentStationNextPreviousSupported() {
        // Needs at least two stations with the current one among them; a brand with a single
        // station disables next and previous.
        return currentStation != null && currentStationBrandStations.size() > 1 && currentStationBrandStations.contains(currentStation);
    }

    /**
     * Takes the list entry of the current station from the station feeds.
     */
    public void setCurrentStationInfo() {
        if (currentStation == null) return;
        // App stations are tried first, then the current-station feed; when neither knows the
        // station, the previous entry is kept.
        StationListItem item = appStationsFeed.getStationListItem(currentStation.getId());
        if (item == null) item = currentStationFeed.getStationListItem(currentStation.getId());
        if (item != null) currentStationListItem = item;
    }

    public void setCurrentStationInfo(StationListItem item) {
        currentStationListItem = item;
    }

    public String getCurrentStationName() {
        // The init station's root name wins; the list entry's name is used only when there is no
        // current station.
        if (currentStation != null) return currentStation.getRootAttribute("name");
        return currentStationListItem != null ? currentStationListItem.stationName : null;
    }

    public String getCurrentBrandName() {
        String brandCode = currentStationListItem != null ? currentStationListItem.getBrandCode() : null;
        // No brand code gives "" and so the app's brand name.
        String name = brandCode != null ? appStationsFeed.getStationBrandName(brandCode) : "";
        return name.isEmpty() ? getBrandName() : name;
    }

    /**
     * What the current station plays: while streaming, the now-playing feed (and the stream's
     * metadata); otherwise the app stations list, or the stopped-station feed.
     */
    public NowPlayingItem getNowPlayingItem() {
        if (currentStation == null) return null;
        // Only used while playing and when the feed holds an item; both metadata events and the
        // poll write to it.
        if (isPlaying() && nowPlayingFeed.getItem() != null) return nowPlayingFeed.getItem();
        if (isCurrentStationAppStation()) return appStationsFeed.getNowPlayingItem(currentStation.getId());
        return nowPlayingStoppedFeed.getItem();
    }

    /**
     * While a cast session is connected the current station's Chromecast stream, in the quality
     * initStream chose, plays on the cast device instead.
     */
    @Override
    public void startStreaming() {
        if (currentStation != null && AimChromecast.getInstance().isConnected()) {
            // Phone players stop before the cast device loads, so audio doesn't play in both
            // places.
            stopPhonePlayers();
            // streamHq is the base class's quality choice, which selects between the HQ and LQ
            // Chromecast URLs.
            AimChromecast.getInstance().loadLive(streamHq ? currentStation.getHqChromecastUrl() : currentStation.getLqChromecastUrl(),
                    currentStation.getRootAttribute("name"), currentStation.getDescription());
        } else {
            super.startStreaming();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // On demand

    /**
     * Makes item the whole playlist, stopping the live stream, without starting it.
     */
    public void initAudibleOnDemand(AudibleOnDemandItem item) {
        // Live playback and its notification stop first, since the on-demand player takes over.
        if (isPlaying()) stopStreaming();
        hideStreamingNotification();
        ArrayList<OnDemandItem> list = new ArrayList<>();
        list.add(item);
        // The previous playlist is discarded, and the item becomes index 0.
        playlist = list;
        playlistIdx = 0;
        currentOnDemand = item;
        // The saved id is what retrieveLastPlayedOnDemand reads back on a later start.
        settings.set("lastPlayedOd", item.id);
        settings.save();
        // false prepares the item without playing it; playAudibleOnDemand then starts index 0.
        initOnDemand(playlist, 0, false);
    }

    public void initAudible(AudibleItem audible) {
        initAudibleOnDemand(audible.toAudibleOnDemandItem());
    }

    public void playAudibleOnDemand(AudibleOnDemandItem item) {
        initAudibleOnDemand(item);
        startOnDemand(0);
    }

    public void playAudible(AudibleItem audible) {
        playAudibleOnDemand(audible.toAudibleOnDemandItem());
    }

    /**
     * Restarts a playlist item from the beginning; autoPlay plays it.
     */
    public void restartAudibleOnDemand(int playlistIdx, boolean autoPlay) {
        // Indexes out of range, including any index on an empty playlist, do nothing.
        if (playlistIdx < 0 || playlistIdx >= playlist.size()) return;
        this.playlistIdx = playlistIdx;
        currentOnDemand = playlist.get(playlistIdx);
        initOnDemand(playlist, playlistIdx, autoPlay);
    }

    /**
     * The episode played last, from the continue-listening list, or null.
     */
    public AudibleOnDemandItem retrieveLastPlayedOnDemand() {
        String id = settings.getString("lastPlayedOd");
        return id != null ? ListeningManager.getInstance().getAudible(id) : null;
    }

    public boolean isOnDemandSelected(AudibleOnDemandItem item) {
        // Matched by id, so a different object for the same episode counts as selected; a null id
        // never matches.
        return currentOnDemand != null && item != null && currentOnDemand.id != null && currentOnDemand.id.equals(item.id);
    }

    public boolean isAudiblePlaying(AudibleOnDemandItem item) {
        return isOnDemandSelected(item) && isOnDemandPlaying() && !isOnDemandPaused();
    }

    public boolean isAudiblePlaying(AudibleItem audible) {
        // The same id test as isOnDemandSelected, for the AudibleItem type.
        return currentOnDemand != null && currentOnDemand.id != null && currentOnDemand.id.equals(audible.id)
                && isOnDemandPlaying() && !isOnDemandPaused();
    }

    /**
     * Logged-out users hear the first audioPreviewLength seconds of an episode.
     */
    public boolean isAudioPreviewEnabled() {
        // A length of 0 or less disables previews, and logged-in users never get them.
        return initFeed.settingsItem.audioPreviewLength > 0 && !isUserLoggedIn();
    }

    public String getAudioPreviewLoginMessage() {
        return initFeed.settingsItem.audioPreviewExpiryText;
    }

    // ---------------------------------------------------------------------------------------------
    // Player events: now playing, previews, consumption

    @Override
    public void audioEventReceived(AudioEvent evt) {
        if (evt.type == AudioEvent.AudioType.ON_DEMAND) {
            // The player's index is read before the base class and the handlers below see the
            // event, so currentOnDemand matches it; an index out of range keeps the old item.
            playlistIdx = getOnDemandPlaylistIdx();
            if (playlistIdx >= 0 && playlistIdx < playlist.size()) currentOnDemand = playlist.get(playlistIdx);
        }
        super.audioEventReceived(evt);

        if (evt.state == PlayerState.METADATA) {
            // Events without data parse as null metadata; only a non-empty streamTitle replaces
            // the now-playing item.
            HashMap<String, String> metaData = MetaData.parseMetaData(evt.data != null ? evt.data.getString("metadata") : null);
            String title = metaData.get("streamTitle");
            if (title != null && !title.isEmpty()) {
                nowPlayingFeed.setItem(title, metaData.get("streamUrl"));
            }
        } else if (evt.state == PlayerState.PROGRESS) {
            // Every progress tick checks the preview limit.
            checkAudioPreview();
        } else if (evt.state != PlayerState.NEXT && evt.state != lastStates.put(evt.type, evt.state)) {
            playerStateChanged(evt);
        }
    }

    private void playerStateChanged(AudioEvent evt) {
        // Every type other than ON_DEMAND counts as live.
        boolean live = evt.type != AudioEvent.AudioType.ON_DEMAND;
        if (live && currentStation != null) {
            if (evt.state == PlayerState.PLAYING) {
                // The poll restarts with the current station's URL each time live play begins, so
                // a station change gets the right URL.
                nowPlayingFeed.stopFeed();
                nowPlayingFeed.setUpdateInterval(NOW_PLAYING_UPDATE_SECS);
                nowPlayingFeed.setMaxLoadErrors(0);
                nowPlayingFeed.setUrl(APIManager.getNowPlayingUrl(currentStation));
                nowPlayingFeed.startFeed();
                // Live play reports 0 for both position and duration.
                SerendipityManager.getInstance().sendConsumptionEvent(Consumption.Action.PLAY, SerendipityManager.TYPE_CONSUME_LIVE,
                        currentStation.getId(), currentStation.getName(), 0, 0);
            } else if (evt.state == PlayerState.STOPPED) {
                nowPlayingFeed.stopFeed();
                // Clearing the item on stop keeps getNowPlayingItem from showing the last stream's
                // track.
                nowPlayingFeed.clearItem();
            }
        } else if (!live && currentOnDemand != null && evt.state == PlayerState.PLAYING) {
            // Playing again (resumed, or another episode) re-arms the preview limit.
            pendingAudioPreviewLogin = false;
            // Only an AudibleOnDemandItem carries a duration; others report 0. The position goes
            // from ms to whole seconds, so 90,500 ms gives 90.
            int duration = currentOnDemand instanceof AudibleOnDemandItem ? ((AudibleOnDemandItem) currentOnDemand).duration : 0;
            SerendipityManager.getInstance().sendConsumptionEvent(Consumption.Action.PLAY, SerendipityManager.TYPE_CONSUME_OD,
                    currentOnDemand.id, currentOnDemand.title, (int) (getOnDemandPosition() / 1000), duration);
        }
    }

    /**
     * At the end of a preview the episode pauses, the preview message is spoken and the login
     * screen opens; LoginActivity resumes or restarts the episode when it closes.
     */
    private void checkAudioPreview() {
        // Returns early when previews are off, a login is already pending or playback is paused,
        // so the steps below run once per preview.
        if (!isAudioPreviewEnabled() || pendingAudioPreviewLogin || isOnDemandPaused()) return;
        // The length is in seconds and the position in ms; a 30-second preview triggers at 30,000
        // ms, and 1000L keeps the product a long.
        if (getOnDemandPosition() < initFeed.settingsItem.audioPreviewLength * 1000L) return;

        // Pauses first, so playback has stopped before the message is spoken and the login screen
        // opens.
        pauseResumeOnDemand();
        pendingAudioPreviewLogin = true;
        pendingAudioPreviewPlaylistIdx = playlistIdx;
        speak(getAudioPreviewLoginMessage());

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required to start an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("audioPreviewIncentiveText", getAudioPreviewLoginMessage());
        startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Spoken messages

    public void playConnectionErrorAudioMessage() {
        // Uses the app's string resource when the language lacks no_internet_info.
        speak(getLanguageString("no_internet_info"));
    }

    public void stopConnectionErrorAudioMessage() {
        stopSpeaking();
    }

    public void stopAudioPreviewAudioMessage() {
        // Stops whatever message is being spoken, the same as stopConnectionErrorAudioMessage.
        stopSpeaking();
    }

    private void speak(final String text) {
        // Null or empty text is ignored rather than flushing speech already under way.
        if (text == null || text.isEmpty()) return;
        if (speech != null) {
            // QUEUE_FLUSH replaces anything still being spoken; every message uses the utterance
            // id "message".
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "message");
            return;
        }
        // The engine initialises asynchronously, so the text waits in pendingSpeech until onInit.
        pendingSpeech = text;
        speech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && pendingSpeech != null) {
                    speech.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "message");
                }
                // Cleared whatever the status, so the waiting text is spoken at most once.
                pendingSpeech = null;
            }
        });
    }

    private void stopSpeaking() {
        // Clearing the waiting text also cancels a message still waiting for the engine to finish
        // initialising.
        pendingSpeech = null;
        if (speech != null) speech.stop();
    }

    // ---------------------------------------------------------------------------------------------
    // Sharing, rating, accessibility

    public void share(String subject, String message, String url) {
        // The URL is appended only when the message doesn't already contain it; "Listen now" with
        // url u gives "Listen now u".
        String text = (url == null || message.contains(url)) ? message : message + " " + url;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, getLanguageString("share_dialog_title"));
        // The chooser is started from the application context, which again needs NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    /**
     * Opens the app's page in the store app, or on the web without one.
     */
    public void rateThisApp(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void sendAccessibilityEvent(String text) {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Nothing is sent while accessibility is off or the text is null.
        if (manager == null || !manager.isEnabled() || text == null) return;
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(text);
        manager.sendAccessibilityEvent(event);
    }

    // ---------------------------------------------------------------------------------------------
    // BauerNielsenProtocol

    @Override
    public String getNielsenAppId() {
        // The same key initApp checks before starting Nielsen.
        return config.getValue("nielsen", "appId");
    }

    @Override
    public String getSfCode() {
        return config.getValue("nielsen", "sfCode");
    }

    @Override
    public BuildType getBuildType() {
        // Debug or release comes from the application's debuggable flag at run time.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? BuildType.DEBUG : BuildType.RELEASE;
    }

    @Override
    public MainApplication getAppContext() {
        return this;
    }

    /**
     * The measured station: the episode's while on demand plays, else the live station's.
     */
    @Override
    public String getStationId() {
        // Only an AudibleOnDemandItem holds a station Nielsen id; other on-demand items fall
        // through to the live station, and with none the result is null.
        if (isOnDemandPlaying() && currentOnDemand instanceof AudibleOnDemandItem) {
            return ((AudibleOnDemandItem) currentOnDemand).stationNielsenVcid;
        }
        return currentStation != null ? currentStation.getNielsenVcid() : null;
    }

    @Override
    public ContentMetadata getContentMetaData() {
        if (isOnDemandPlaying() && currentOnDemand instanceof AudibleOnDemandItem) {
            AudibleOnDemandItem od = (AudibleOnDemandItem) currentOnDemand;
            // Episodes are reported as full episodes, with their duration as the length.
            return new ContentMetadata.Builder().setAssetId(od.id).setProgram(od.getShow()).setTitle(od.getTitle())
                    .setLength(od.duration).setIsfullepisode(true).setStationType(ContentMetadata.StationType.OD)
                    .setStationId(od.stationNielsenVcid).build();
        }
        // With no episode playing and no current station there is nothing to measure.
        if (currentStation == null) return null;
        // Live metadata uses the station id as the asset id and its name as both program and
        // title.
        return new ContentMetadata.Builder().setType("radio").setAssetId(currentStation.getId()).setProgram(currentStation.getName())
                .setTitle(currentStation.getName()).setStationType(ContentMetadata.StationType.OTA1)
                .setStationId(currentStation.getNielsenVcid()).build();
    }
}
