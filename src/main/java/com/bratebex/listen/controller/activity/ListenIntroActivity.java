/*
 * Startup screen that takes a launch, remembers any deep link it carried, and then sends the user
 * to the login, main, no-internet or no-data screen. onCreate stores the link, starts framework
 * setup (or goes straight to startListening if the framework is already up) and reads the last
 * location. Framework, app, feed, location and RevenueCat callbacks each set a flag, and
 * checkFeedsLoaded continues only once blocksLoaded, showsLoaded, locationChecked and
 * premiumProductsLoaded are all true. It then picks a station, may show an interstitial ad, and
 * calls onInitialised to choose the next screen. A 60-second init timer and the startupFailed flag
 * make failures land on a single error screen.
 */
package com.bratebex.listen.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.FrameworkActivity;
import com.renvolia.framework.controller.fragment.MessageDialogFragment;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Implements four listener interfaces so that MainApplication, ListenMainApplication and
 * RevenueCatManager can call back into this screen; it also receives Observer updates through
 * update. The class getters near the end return null or 0, so the values that setupFramework hands
 * to listenApp come from overrides.
 */
public class ListenIntroActivity extends FrameworkActivity implements MainApplication.FrameworkInitialisedListener, MessageDialogFragment.MessageDialogListener, ListenMainApplication.AppInitialisedListener,
        RevenueCatManager.RevenueCatListener {
	
    private static final String TAG = "ListenIntroActivity";
    
    /**
     * Wait for the interstitial ad, in milliseconds: 10000 ms = 10 s after setAdCheckTimer,
     * cancelAdCheckTask moves startup on without the ad.
     */
    private static final int AD_CHECK_TIMEOUT_MSEC = 10000;
    private static final int LOCATION_CHECK_TIMEOUT_MSEC = 5000;
    
    /**
     * Used when the global config has no numeric "initRetryCount". With 3, the failure counts run
     * 1 (retry), 2 (retry), 3 (no-data screen), so the init feed is tried three times in all.
     */
    private static final int DEFAULT_MAX_INIT_RETRY_COUNT = 3;
    
    /**
     * Converted in setInitTimer to 60 * 1000 = 60000 ms.
     */
    private static final int INIT_TIMEOUT_SECS = 60;
    
    /**
     * Held in a field so the ad listener can call show() on it and onDestroy can detach the
     * listener.
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;
	
    /**
     * Finishes this activity when the "com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK" broadcast
     * arrives. It is registered at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            Log.d(TAG, "onReceive()");
            
            Log.d(TAG, "Closing Activity...");
            finish();
        }
        
    };
    
    /**
     * Once-only guard for leaving the ad step. Whichever comes first (the ad timeout, a load
     * failure, the ad being closed, or no ad unit id) sets it and calls onInitialised, and every
     * later path sees true and does nothing.
     */
    private boolean adDisplayed = false;
    
    /**
     * appInitialised and locationChecked can finish in either order. Whichever is set second calls
     * startInitFeed, so the feed starts only after both.
     */
    private boolean appInitialised = false;
    private boolean locationChecked = false;
    
    /**
     * Together with locationChecked, these are the four conditions checkFeedsLoaded waits for.
     * premiumProductsLoaded is set by the offerings callbacks, or directly when no RevenueCat key
     * is configured.
     */
    private boolean blocksLoaded = false;
    private boolean showsLoaded = false;
    private boolean premiumProductsLoaded = false;
    
    /**
     * Set by the first call to startNoInternetActivity or startNoDataActivity. After that, both
     * ignore further calls and startNextActivity no longer launches anything.
     */
    private boolean startupFailed = false;
    private int initRetryCount = 0;
    
    /**
     * Runs on the handler 10 s after setAdCheckTimer. onAdLoaded cancels it without setting
     * adDisplayed, so once an ad is shown, only onAdClosed moves on.
     */
    private Runnable cancelAdCheckTask = new Runnable() {
        public void run() {
        	Log.d(TAG, "cancelAdCheckTask()");
        	if (!adDisplayed) {
        		adDisplayed = true;
        		onInitialised();
        	}
        }
    };
    
    /**
     * Posted when the framework reports STATUS_INITIALISED. It fires only if neither
     * checkFeedsLoaded nor an init-feed error has called stopInitTimer within 60 s.
     */
    private Runnable onInitTimerTask = new Runnable() {
        public void run() {
        	Log.d(TAG, "onInitTimerTask()");
        	startNoDataActivity();
        }
    };
    
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1000;
    
    private FusedLocationProviderClient fusedLocationClient;
    
    private static final Uri TEST_DEEP_LINK_BASE       = Uri.parse("kisapp://");
    private static final Uri TEST_DEEP_LINK_LEGACY     = Uri.parse("kisapp://ki2");
    private static final Uri TEST_DEEP_RADIO           = Uri.parse("kisapp://radio/ki1/play");
    private static final Uri TEST_DEEP_LINK_HOME       = Uri.parse("kisapp://home");
    private static final Uri TEST_DEEP_LINK_SHOWS      = Uri.parse("kisapp://shows");
    private static final Uri TEST_DEEP_LINK_QUEUE      = Uri.parse("kisapp://queue");
    private static final Uri TEST_DEEP_LINK_SETTINGS   = Uri.parse("kisapp://settings");
    private static final Uri TEST_DEEP_LINK_WEB        = Uri.parse("kisapp://web?url=https%3A%2F%2Fwww.radio.example%2Fstation%2F");
    private static final Uri TEST_DEEP_BOX_SET         = Uri.parse("kisapp://boxset/kfe");
    private static final Uri TEST_DEEP_PODCAST         = Uri.parse("kisapp://podcast/kiss-squad-goals");
    private static final Uri TEST_DEEP_LISTENAGAIN_EPISODE = Uri.parse("kisapp://listenagain/2805/37095378/play/");
    private static final Uri TEST_DEEP_BOX_SET_EPISODE = Uri.parse("kisapp://boxset/kfe/315927/play/");
    
    private static final Uri TEST_DEEP_AGG_ALL_PODCASTS = Uri.parse("rpdapp://podcast/");
    private static final Uri TEST_DEEP_AGG_ALL_STATIONS = Uri.parse("rpdapp://radio/");
    private static final Uri TEST_DEEP_AGG_BRAND = Uri.parse("rpdapp://brand/DK_NOVA/");
    private static final Uri TEST_DEEP_AGG_BRAND_SHOWS = Uri.parse("rpdapp://brand/DK_NOVA/shows/");
    private static final Uri TEST_DEEP_AGG_STATION = Uri.parse("rpdapp://the");
    private static final Uri TEST_DEEP_AGG_PODCAST_PLAY = Uri.parse("rpdapp://podcast/sex-om-dagen/9973182/play/");
    
    private static final Uri TEST_AGG_DEEP_RADIO       = Uri.parse("kisapp://radio/nov/play");
    
    /**
     * Cached singleton taken at the top of onCreate; most methods read and write its fields and
     * feeds directly.
     */
    protected ListenMainApplication listenApp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "DEEP onCreate ()");
        
        super.onCreate(savedInstanceState);
        
        listenApp = ListenMainApplication.getInstance();
        
        // If starting the app from a deep link, store the URI for later processing.
        Intent intent = getIntent();
        if (intent.getData() != null) {
            Log.d(TAG, "DEEP Starting from intent (" + intent.getData().toString() + ")");
            
            if (intent.getDataString().contains("/alexa/")) {
                AlexaAccountManager.getInstance().setLink(intent.getData());
            } else {
                String scheme = intent.getData().getScheme();
                if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                    DeepLinkManager.getInstance().setUniversalLinkId(getIntent().getData().getPath());
                }
                else {
                    DeepLinkManager.getInstance().setLink(getIntent().getData());
                }
            }
        } else if (intent.hasExtra("url") || intent.hasExtra("app_url")) {
            Log.d(TAG, "DEEP Starting from intent (Notification)");
            // When both extras are present, "url" wins and "app_url" is read only if "url" is
            // null.
            String url = intent.getStringExtra("url");
            if (url == null) url = intent.getStringExtra("app_url");
            Log.d(TAG, "DEEP url: " + url);
            DeepLinkManager.getInstance().setLink(Uri.parse(url));
        } 
        else {
        	Log.d(TAG, "DEEP else");
        }
        
        Log.d(TAG, "DEEP listenApp.frameworkInitialised: " + listenApp.frameworkInitialised);
        // When the framework is already up, this skips the layout, framework setup and every wait,
        // and goes straight to choosing the next screen.
        if (listenApp.frameworkInitialised) {
        	startListening();
        } else {
            // Without a network there is no setup attempt; the no-internet screen is shown
            // instead.
            if (Utils.isNetworkConnected(this)) {
                setContentView(R.layout.activity_intro);
                ((TextView) findViewById(R.id.txtVersion)).setText("");
                // setupFramework starts asynchronous framework initialisation, which reports back
                // through onFrameworkInitialised. migrateUserId then copies any old integer user
                // id into "userIdv9".
                setupFramework();
                migrateUserId();
            } else {
            	startNoInternetActivity();
            }
        }
        
        // Check for permission to access location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        	// Permission is granted
        	Log.d(TAG, "Check location...");
        	// The location is read only when fine location is granted. getLastLocation can deliver
        	// null, which is stored as is. The listeners are bound to this activity, so Play
        	// services detaches them when the activity stops.
        	fusedLocationClient  = LocationServices.getFusedLocationProviderClient(this);
        	fusedLocationClient.getLastLocation()
        	.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    Log.d(TAG, "onSuccess(" + (location != null ? location.toString() : "null") + ")");
                    
                    // Save the location in ListenMainApplication
                    listenApp.currentLocation = location;
                    
                    locationChecked = true;
                    
                    // If the app is not initialised yet, onAppInitialised will start the feed once
                    // it sees locationChecked set.
                    if (appInitialised)
                    	startInitFeed();
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
		      @Override
		      public void onFailure(Exception e) {
		        // A failed lookup still counts as checked, so a missing location never blocks
		        // startup.
		        Log.e(TAG, "onFailure(" + e.getMessage() + ")");
		        
		        locationChecked = true;
		        
		        if (appInitialised)
                	startInitFeed();
		      }
		    });
        }
        else {
        	// Without the permission there is no location to wait for
        	locationChecked = true;
        }
        
        // Needed so onOfferings or onOfferingsError can set premiumProductsLoaded; the listener is
        // removed again in onDestroy.
        RevenueCatManager.getInstance().addEventListener(this);
     
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
        registerReceiver(clearActivityStackReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(clearActivityStackReceiver);
        
        // Removing ad listener prevents any action on the activity if it finishes
        if (mPublisherInterstitialAd != null) mPublisherInterstitialAd.setAdListener(null);
        
        RevenueCatManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Consumes the menu key so it has no effect on this screen; all other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    // pragma mark -
    // pragma mark FrameworkInitialisedListener Methods
    
    @Override
    public void onFrameworkInitialised(MainApplication.InitStatus status, Object data) {
        Log.d(TAG, "onFrameworkInitialised()");
        
        // Only STATUS_INITIALISED moves startup forward: it starts the 60 s init timer and then
        // asks listenApp to initialise, which calls onAppInitialised. STATUS_NO_STATIONS and
        // STATUS_NO_CONFIG only log, and no timer has been started for them.
        switch (status) {
        case STATUS_INITIALISED:    	
            Log.d(TAG, "STATUS_INITIALISED");
            setInitTimer();
            listenApp.initApp(this);
            break;
        case STATUS_OTA_UPDATE_AVAILABLE: Log.d(TAG, "STATUS_OTA_UPDATE_AVAILABLE"); downloadUpdatedApk((JSONObject)data); break;
        case STATUS_NO_NETWORK: Log.d(TAG, "STATUS_NO_NETWORK"); showNetworkErrorDialog(); break;
        case STATUS_NO_STATIONS: Log.d(TAG, "STATUS_NO_STATIONS"); break;
        case STATUS_NO_CONFIG: Log.d(TAG, "STATUS_NO_CONFIG"); break;
        case STATUS_FORCE_UPDATE: Log.d(TAG, "STATUS_FORCE_UPDATE"); showForceUpdateDialog(); break;
        case STATUS_DISABLED: Log.d(TAG, "STATUS_DISABLED"); showDisabledDialog(); break;
        case STATUS_TIMEOUT: Log.d(TAG, "STATUS_TIMEOUT"); showTimeoutDialog(); break;
        default: break;
        }
    }
    
    // pragma mark - 
    // pragma mark AppInitialisedListener Methods
    
    @Override
    public void onAppInitialised() {
        // Pairs with the location callbacks: whichever of the two finishes last calls
        // startInitFeed.
        appInitialised = true;
        
        // If the location is already checked then initialise the feed, otherwise wait for the location check to complete
        if (locationChecked)
        	startInitFeed();
    }
    
    private void setupFonts() {		
        if (listenApp == null) return;
        
        listenApp.setupFonts();
    }
    
    /**
     * Pushes the values the subclass supplies (service classes, remote-control receiver, app id,
     * intro class, config URL and fallback config resource) into listenApp, then sets up fonts.
     * All of this happens before initFramework, whose result arrives in onFrameworkInitialised.
     */
    protected void setupFramework() {
        listenApp.setStreamingService(getStreamingService());
        listenApp.setOnDemandService(getOnDemandService());
        
        listenApp.setRemoteControl(getStreamingIntentReceiver());
        
        listenApp.appId = getAppId();
        
        listenApp.setIntroActivityClass(getIntroActivity());
        
        listenApp.setConfigLocation(getConfigUrl(), getDefaultConfigRes());
        
        setupFonts();
        
        listenApp.initFramework(this);
    }
    
    protected void startInitFeed() {
        Log.d(TAG, "startInitFeed()");
        
        // Returns early if either listenApp or app is null.
        if (listenApp == null || app == null) return;
        
        // Get the aacMetadataDelay config.txt string if available
        try {
        	// Both delays are read from the "misc" section of the config. If either one is missing
        	// or not a number, the exception sets both to 10000; for example, an invalid aac value
        	// also discards a valid ffmpeg value.
        	app.setMetadataOffset(Integer.parseInt(app.config.getValue("misc", "aacDecoderMetadataDelay")), 
        			Integer.parseInt(app.config.getValue("misc", "ffmpegDecoderMetadataDelay")));
        } catch (Exception e) {
        	app.setMetadataOffset(10000, 10000);
        }
        
        // A failure here is only logged. No feed update follows, so the init timer already running
        // from onFrameworkInitialised later routes to the no-data screen.
        try {
            if (listenApp != null) listenApp.startInitFeed(this);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Observer callback shared by the init, blocks and shows feeds, told apart by object identity
     * after the superclass has handled the update.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        
        if (observable == listenApp.initFeed) {
            Log.d(TAG, "observable == listenApp.initFeed");
            
            // Removes every observer from the init feed before the result is handled.
            listenApp.initFeed.deleteObservers();
            
            // An Exception payload counts as a failed fetch and is retried. instanceof is already
            // false for null, so the null check adds nothing.
            if (data != null && data instanceof Exception) {
                retryInitFeed();
            }
            else {
                // After a clean parse, the blocks and shows feeds and the RevenueCat setup all
                // start in parallel, and each sets its own flag when done. The key name depends on
                // staging versus live. With no key, premium products count as loaded so
                // checkFeedsLoaded does not wait for them.
                if (listenApp.initFeed.dataParsed && !listenApp.initFeed.error) {

                    listenApp.startAppBlocksFeed(this);
                    listenApp.startAppShowsFeed(this);

                    // Check products and subscriptions.
            		String revenueCatApiKey = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), listenApp.isUseStaging() ? "revenueCatApiKey" : "revenueCatApiKeyLive");
            		if (revenueCatApiKey != null) {
            			RevenueCatManager.getInstance().init(revenueCatApiKey, listenApp.initFeed.getBrandCode());
            		} else {
            			premiumProductsLoaded = true;
            		}
                }
                else {
                	// A parsed feed that reports an error is not retried: the timer stops and the
                	// no-data screen is shown at once.
                	stopInitTimer();
                	startNoDataActivity();
                }
            }
        }
        else if (observable == listenApp.blocksFeed) {
            Log.d(TAG, "observable == listenApp.blocksFeed");
            
            // Unlike the init feed, only this activity is removed as an observer here.
            listenApp.blocksFeed.deleteObserver(this);
            
            blocksLoaded = true;
            
    		checkFeedsLoaded();
        }
        else if (observable == listenApp.showsFeed) {
        	Log.d(TAG, "observable == listenApp.showsFeed");
        	
            listenApp.showsFeed.deleteObserver(this);
            
            showsLoaded = true;
            
    		checkFeedsLoaded();
        }
    }
    
    /**
     * Called after each blocks, shows or offerings completion. It does nothing until all four
     * flags are true, so the last of them to finish drives the rest of startup.
     */
    private void checkFeedsLoaded() {
        Log.d(TAG, "checkFeedsLoaded()");
        
        Log.d(TAG, "blocksLoaded: " + blocksLoaded);
        Log.d(TAG, "showsLoaded: " + showsLoaded);
        Log.d(TAG, "locationChecked: " + locationChecked);
        Log.d(TAG, "premiumProductsLoaded: " + premiumProductsLoaded);
        
        try {
            // Wait for all feeds to be loaded before continuing
            if (blocksLoaded && showsLoaded && locationChecked && premiumProductsLoaded) {
                
                // Set the app as initialised 
            	listenApp.setAppInitialised(true);
                
                Log.d(TAG, "appId: " + getAppId());
                
                Log.d(TAG, "listenApp.settings.contains(\"lastPlayedStationId\"): " + listenApp.settings.contains("lastPlayedStationId"));
                
                // If there are saved settings, set the last played station as the current station
                if (listenApp.settings.contains("lastPlayedStationId")) {
                    Log.d(TAG, "lastPlayedStationId: " + listenApp.settings.getString("lastPlayedStationId"));
                    
                    // Set the current station from the last played station id
                    StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(
                            listenApp.settings.getString("lastPlayedStationId")));
                } else {
                	// Only select the default station if not running as the aggregator
                	if (listenApp.isAggregator()) {
                		Log.d(TAG, "Don't set initial station for aggregator apps");
                	} else {
                        Log.d(TAG, "deepLinkDefaultStation: " + listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation"));

                		StationManager.getInstance().setCurrentStation(listenApp.initFeed.getStation(
                				listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")));
                	}
                }
                
                
                // Stopped here so the 60 s timeout cannot send a user who has already loaded to
                // the no-data screen.
                stopInitTimer();
                
                // Check for a deferred deep link
                Log.d(TAG, "Check for a deferred deep link");
                Log.d(TAG, "DeepLinkManager.getInstance().hasLink(): " + DeepLinkManager.getInstance().hasLink());
                Log.d(TAG, "listenApp.initFeed.settingsItem.deeplink: " + listenApp.initFeed.settingsItem.deeplink);
                
            	// A deferred link from the init feed settings is used only when the launch did not
            	// already supply one. A link that fails to parse is printed and ignored.
            	if (!DeepLinkManager.getInstance().hasLink() && listenApp.initFeed.settingsItem.deeplink != null) {
                    try {
                        DeepLinkManager.getInstance().setLink(Uri.parse(listenApp.initFeed.settingsItem.deeplink));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            	
        		// The language code from the init feed settings picks listenApp.currentLanguage
        		// from the languages feed.
        		if (listenApp.initFeed.settingsItem.appLanguage != null) {
        			// Get default language from API
        			listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed.settingsItem.appLanguage);
        		}
                
            	// Show an interstitial ad if this is not the first run and no deep link is pending
                if (listenApp.settings.contains("firstRun") && listenApp.initFeed.adCallItem != null && listenApp.hasAdUnitId() && !DeepLinkManager.getInstance().hasLink()) {
                	// Needs all four conditions, including an ad call item and an ad unit id. If
                	// any one is false, onInitialised runs directly and adDisplayed stays false.
                	loadInterstitialAd();
                } else {
                	onInitialised();
                }
                
                // The Serendipity consent flag comes from the saved "gdprConsent" setting.
                SerendipityManager.getInstance().setConsentsGranted(app.settings.getBoolean("gdprConsent"));
                
                listenApp.initAdSwizz();
            }
        } catch (Exception e) {
            // If the exception is thrown before stopInitTimer, the pending init timer later routes
            // to the no-data screen. If it is thrown after, no further route is taken from here.
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Counts failed init-feed attempts and either tries again or gives up on the no-data screen.
     */
    private void retryInitFeed() {        
        Log.d(TAG, "retryInitFeed()");
        
        initRetryCount++;
        
        Log.d(TAG, "initRetryCount:" + initRetryCount);
        
        int maxRetryCount = DEFAULT_MAX_INIT_RETRY_COUNT;
        
        try {
            // The empty catch keeps the default of 3 when the config value is missing or not a
            // number.
            maxRetryCount = Integer.parseInt(listenApp.globalConfigFeed.getValue("all", "initRetryCount"));
        } catch (Exception e) {}
        
        Log.d(TAG, "maxRetryCount:" + maxRetryCount);
        
        if (initRetryCount < maxRetryCount) {
            // The 2000 ms pause runs on a new thread, so the caller is not held while waiting
            // before the next startInitFeed.
            new Thread(new Runnable() {
                public void run() {
                    try { Thread.sleep(2000); } catch (Exception e) {}
                    if (listenApp != null)
                    	listenApp.startInitFeed(ListenIntroActivity.this);
                }
            }).start();
        } else {
            startNoDataActivity();
        }
    }

    /**
     * Reached from checkFeedsLoaded when no ad is shown, or from one of the ad paths after the
     * adDisplayed guard. It opens the user database and refreshes the brand stations, ignoring any
     * failure in that refresh.
     */
    public void onInitialised() {
        Log.d(TAG, "onInitialised()");
        
        Log.d(TAG, "listenApp.isUserLoggedIn(): " + listenApp.isUserLoggedIn());
        Log.d(TAG, "listenApp.isUserLogInEnabled(): " + listenApp.isUserLogInEnabled());
        
        listenApp.userInfoManager.openDb();
        
        try {
            listenApp.updateCurrentStationBrandStations();
        } catch (Exception e) {}
        
        // Routing is skipped when thisActivity is null.
        if (thisActivity != null) {
            // Check if user login is required or enabled...
            if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
            	// If user login is required and the user is not logged in, 
            	//   display the Login page as the next activity
                startNextActivity(new Intent(thisActivity, LoginActivity.class));
            } else if (app.settings.contains("firstRun") && !listenApp.isUserLoggedIn() && listenApp.isUserLogInEnabled() && !DeepLinkManager.getInstance().hasLink()) {
            	// Show the user login page as the next activity
                startNextActivity(new Intent(thisActivity, LoginActivity.class));
            } else {
            	// Set auto play value to sync with backend
                if (!listenApp.settings.contains("autoplay")) {
                    // Only when autoplay has never been saved. The default is true unless the init
                    // feed settings exist and turn autoplay off.
                    listenApp.setAutoPlay((listenApp.initFeed.settingsItem != null && !listenApp.initFeed.settingsItem.autoplay) ? false : true);
                }
                
                startListening();
            }
        }
    }
    
	/**
	 * Shared end of startup, reached either from onCreate when the framework is already up or from
	 * onInitialised. It saves the current user id under "userIdv9" before choosing the screen.
	 */
	private void startListening() {
		Log.d(TAG, "startListening()");
		
    	// Capture user id
    	app.settings.set("userIdv9", listenApp.getUserId_2());
    	app.settings.save();
		
        if (listenApp.isUserLogInRequired() && !listenApp.isUserLoggedIn()) {
        	// Show the user login page as the next activity
        	
            startNextActivity(new Intent(thisActivity, LoginActivity.class));
        } else {
        	// Logs the saved user id and the brand code into RevenueCat before the main activity
        	// opens.
        	RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());
        	// Show the main page as the next activity
           	Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
        			
        	// Pass through the original intent extras
        	if (getIntent().getExtras() != null) {
        		// Forwards the launch extras, such as the notification "url", to the main
        		// activity.
        		intent.putExtras(getIntent().getExtras());
        	}
            
            startNextActivity(intent);
        }
	}
    
    // pragma mark -
    // pragma mark Ads
    
    private void loadInterstitialAd() {
        Log.d(TAG, "loadInterstitialAd()");
        
            setAdCheckTimer();
        	
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "adUnitId: " + listenApp.getAdUnitId());
                    
                    // If there is no ad unit id, adDisplayed is set and startup continues at once,
                    // without waiting for the timer.
                    if (listenApp.hasAdUnitId()) {
                        mPublisherInterstitialAd = new PublisherInterstitialAd(ListenIntroActivity.this);
                        
                        String adUnitId = listenApp.getAdUnitId();
                        Log.d(TAG, "adUnitId: " + adUnitId);
                        mPublisherInterstitialAd.setAdUnitId(adUnitId);
                        mPublisherInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError errorCode) {
                                Log.d(TAG, "onAdFailedToLoad(" + errorCode.getMessage() + ")");
                                super.onAdFailedToLoad(errorCode);
                                
                                // A load failure cancels the timer and continues startup, unless
                                // the timeout already did.
                                cancelAdCheckTimer();
                                if (!adDisplayed) {
                                	adDisplayed = true;
                                	onInitialised();
                                }
                            }
                            
                            @Override
                            public void onAdClicked() {
                                Log.d(TAG, "onAdClicked()");
                                super.onAdClicked();
                            }
                            
                            @Override
                            public void onAdImpression() {
                                Log.d(TAG, "onAdImpression()");
                                super.onAdImpression();
                            }
                            
                            @Override
                            public void onAdLoaded() {
                                Log.d(TAG, "onAdLoaded()");
                                super.onAdLoaded();
                                
                                // If the timeout already fired, a late ad is neither shown nor
                                // counted as a page view.
                                if (!adDisplayed) {
	                                AnalyticsManager.getInstance().sendPageView("/interstitial/");
	                                
	                                cancelAdCheckTimer();
	                                
	                                // The timer is already cancelled, so once the ad is showing,
	                                // startup continues only from onAdClosed.
	                                mPublisherInterstitialAd.show();
                                }
                            }
                            
                            @Override
                            public void onAdClosed() {
                                Log.d(TAG, "onAdClosed()");
                                super.onAdClosed();
                                
                                // Sends the close event and continues startup only once, since
                                // adDisplayed turns any later call into a no-op.
                                if (!adDisplayed) {
	                                AnalyticsManager.getInstance().sendEvent("advert", "close", "interstitial", 0l);
	                                
	                                adDisplayed = true;
	                                
	                                onInitialised();
                                }
                            }
                            
                            @Override
                            public void onAdLeftApplication() {
                                Log.d(TAG, "onAdLeftApplication()");
                                super.onAdLeftApplication();
                            }
                            
                            @Override
                            public void onAdOpened() {
                                Log.d(TAG, "onAdOpened()");
                                super.onAdOpened();
                            }
                        });
                        
                        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                        
                        // Check if targeted ads should be displayed and if not, then inform the ad template
                        if (!listenApp.displayTargetedAds()) {
                            Bundle extras = new Bundle();
                            extras.putString("npa", "1");
                            Log.d(TAG, "extras.putString(\"npa\", \"1\");");
                            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        }
                        
                        // Begin loading your interstitial.
                        Log.d(TAG, "Load ad...");
                        mPublisherInterstitialAd.loadAd(builder.build());
                    } else {
                        Log.d(TAG, "No interstitial ad ID");
                        
                        adDisplayed = true;
                        onInitialised();
                    }
                }
            });
    }
    
    // pragma mark - 
    // pragma mark Timers
    
    protected void setAdCheckTimer() {
        Log.d(TAG, "setAdCheckTimer()");
        if (handler != null) {
            handler.removeCallbacks(cancelAdCheckTask);
            handler.postDelayed(cancelAdCheckTask, AD_CHECK_TIMEOUT_MSEC);
        }
    }
    
    protected void cancelAdCheckTimer() {
        Log.d(TAG, "cancelAdCheckTimer()");
        if (handler != null) handler.removeCallbacks(cancelAdCheckTask);
    }
    
    /**
     * Same remove-then-post pattern as setAdCheckTimer, with a 60000 ms delay.
     */
    protected void setInitTimer() {
        Log.d(TAG, "setInitTimer()");
        if (handler != null) {
            handler.removeCallbacks(onInitTimerTask);
            handler.postDelayed(onInitTimerTask, INIT_TIMEOUT_SECS * 1000);
        }
    }
    
    protected void stopInitTimer() {
        Log.d(TAG, "stopInitTimer()");
        if (handler != null) handler.removeCallbacks(onInitTimerTask);
    }
    
    /**
     * Runs at most once thanks to startupFailed. It stops the init feed and drops its observers so
     * that late results cannot restart routing, then opens the error screen on the UI thread.
     */
    private void startNoInternetActivity() {
        Log.d(TAG, "INIT startNoInternetActivity()");
        
        if (!startupFailed) {
            startupFailed = true;
            
            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ListenIntroActivity.this, NoInternetActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }
    
    /**
     * Same once-only pattern as startNoInternetActivity, reached from the init timer, a feed
     * error, or exhausted retries.
     */
    private void startNoDataActivity() {
        Log.d(TAG, "INIT startNoDataActivity()");
        
        if (!startupFailed) {
            startupFailed = true;
            
            if (listenApp != null && listenApp.initFeed != null) {
                listenApp.initFeed.stopFeed();
                listenApp.initFeed.deleteObservers();
            }
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ListenIntroActivity.this, NoDataActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            Log.e(TAG, "INIT startupFailed = true");
        }
    }
    
    /**
     * Initialises StationManager, then launches the given screen on the UI thread, but only if no
     * error screen has been started. Any exception is logged and nothing is launched.
     */
    private void startNextActivity(final Intent intent) {
        Log.d(TAG, "startNextActivity()");
        
        try {
            StationManager.getInstance().init();
            
            Log.d(TAG, "startupFailed: " + startupFailed);
            
            if (!startupFailed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "startActivity()");
                        Log.d(TAG, "intent: " + intent);
                        startActivity(intent);
                    }
                });
            }
            else {
                Log.e(TAG, "startupFailed = true");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Copies an old integer "userId" into the string key "userIdv9"; for example, 42 becomes "42".
     * The old key is kept, so this repeats on each launch that goes through framework setup.
     */
    private void migrateUserId() {
    	if (app.settings.contains("userId")) {
    		int oldUserId = app.settings.getInt("userId");
    		app.settings.set("userIdv9", String.valueOf(oldUserId));
    		app.settings.save();
    	}
    }
    
    /**
     * These defaults return null or 0 and are passed to listenApp by setupFramework and by the log
     * in checkFeedsLoaded.
     */
    public Class getIntroActivity() { return null; };
    
    public Class getStreamingService() { return null; };
    
    public Class getStreamingIntentReceiver() { return null; };
    
    public Class getOnDemandService() { return null; };
    
    public Class getOnDemandIntentReceiver() { return null; };
    
    public String getAppId() { return null; };
    
    public String getConfigUrl() { return null; };
    
    public int getDefaultConfigRes() { return 0; };
    
    /**
     * Called by RevenueCatManager once it has been initialised. Both parameters are ignored: it
     * asks for the "premium" subscription and for offerings, and the offerings callbacks then
     * release startup.
     */
    public void onInitComplete(boolean requestDetailsRequired, boolean requestPurchasesRequired) {
    	List<String> identifiers = new ArrayList<String>();
    	identifiers.add("premium");
    	RevenueCatManager.getInstance().checkSubscriptions(identifiers);
    	RevenueCatManager.getInstance().checkOfferings();
    }

    /**
     * Subscription results play no part in startup here.
     */
    @Override
    public void onSubscriptions(List<SkuDetails> subsDetails) {
    }

    @Override
    public void onSubscriptionsError(PurchasesError error) {
    }

    /**
     * Success and failure both release the wait. The guard stops a second callback from calling
     * checkFeedsLoaded again.
     */
    @Override
    public void onOfferings(Offerings offerings) {
    	if (!premiumProductsLoaded) {
            premiumProductsLoaded = true;
            checkFeedsLoaded();
    	}
    }

    @Override
    public void onOfferingsError(PurchasesError error) {
    	if (!premiumProductsLoaded) {
	        premiumProductsLoaded = true;
	        checkFeedsLoaded();
    	}
    }

    /**
     * Login, purchase and restore callbacks have no effect on this screen.
     */
    @Override
    public void onLogin(PurchaserInfo purchaserInfo) {
    }

    @Override
    public void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo) {
    }

    @Override
    public void onPurchaseError(PurchasesError error, boolean userCancelled) {

    }

    @Override
    public void onRestore(PurchaserInfo purchaserInfo) {

    }

    @Override
    public void onRestoreError(PurchasesError error) {
    }
}
