/*
 * Serves the car's media browser: it builds browse lists of featured stations, station locations,
 * shows, show episodes, bookmarks and the full station list, and it starts live or on-demand
 * playback when an entry is picked. Each list builder also refills a metadata map keyed by
 * "id|musicType". When an item is played, playFromMediaId picks the map for the item's category,
 * turns it into the session queue and finds the item's index. playRequestFromQueue then uses the
 * queue's category to turn the id back into a model object for the live or on-demand handler. At
 * startup onAppInitialised starts the feeds, update() records each arrival, and
 * checkAppInitialised marks the app ready once the init, shows and all-stations feeds have all
 * reported. onBind registers this service as an observer of the app's feeds and the bookmark
 * manager, and onUnbind removes it.
 */
package com.bratebex.listen.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.bratebex.listen.androidautoutils.BauerMetaDataHelper;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.AudibleItem;
import com.bratebex.listen.model.AudibleOnDemandItem;
import com.bratebex.listen.model.AudiblesFeed;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListFeed;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.androidauto.AimAndroidAutoService;
import com.renvolia.framework.androidauto.MediaIDHelper;
import com.renvolia.framework.androidauto.MetaDataHelper;
import com.renvolia.framework.androidauto.QueueHelper;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.MediaSessionHandler;
import com.renvolia.framework.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

/**
 * Generic base service typed on StationItem for live content and OnDemandItem for on-demand
 * content; the listener interface is why initialiseApp can hand this service to the app.
 */
public class BauerAndroidAutoService extends AimAndroidAutoService<StationItem, OnDemandItem> implements
        ListenMainApplication.AppInitialisedListener {

    private static final String TAG = "AA";

    /**
     * Root of every analytics page path; getHomeAnalyticPath adds File.separator and "home", which
     * gives "android auto/home" where the separator is "/".
     */
    private static final String ANALYTIC_PATH_PREFIX = "android auto";

    /**
     * Application singleton, fetched in onCreate; most methods return early or return empty
     * results while it is null.
     */
    private ListenMainApplication listenApp;

    /**
     * Replaced in onCreate by the app's own station list feed, so the app and this service share
     * one object; startAllStationsFeed reconfigures and restarts that shared feed.
     */
    private StationListFeed allStationsFeed = new StationListFeed();
    // audibles feeds by show id
    private final HashMap<String, AudiblesFeed> audiblesFeeds = new LinkedHashMap<>();

    private HashMap<String, MediaMetadataCompat> lastPlayedStationMediaItem;
    /**
     * Featured-station metadata from the root screen, keyed "stationId|liveType". It is recreated
     * only when the root has featured stations, is filled by getStationMediaItem, and becomes the
     * queue when the "___STATION__" category is played.
     */
    private HashMap<String, MediaMetadataCompat> topLevelStationMediaItems;
    /**
     * Metadata for playable entries in the "more stations" list, recreated by each getMoreStations
     * call and used as the queue for the all-stations categories.
     */
    private HashMap<String, MediaMetadataCompat> allStationMediaItems;
    private HashMap<String, MediaMetadataCompat> lastPlayedODMediaItem;
    /**
     * Bookmark metadata keyed "bookmarkId|odType", rebuilt whenever the bookmarks list is browsed.
     */
    private HashMap<String, MediaMetadataCompat> listenLaterMediaItems;
    /**
     * Episode metadata for the show that was browsed last, keyed "audibleId&showId|odType";
     * opening another show replaces the map, so an episode queue only ever covers one show.
     */
    private HashMap<String, MediaMetadataCompat> audiblesMediaItems;
    /**
     * Location metadata for the root station that was browsed last, keyed
     * "locationId&rootId|liveType"; it is replaced each time a location list is built.
     */
    private HashMap<String, MediaMetadataCompat> locationMediaItems;

    /**
     * Artwork URLs that the base class reads through getNowPlayingImage and getODNowPlayingImage;
     * the live handler clears the on-demand URL and the episode handler clears the live one.
     */
    private String nowPlayingLiveImageUrl;
    private String nowPlayingOnDemandImageUrl;
    private int mState;

    /**
     * Limits the "routes" analytics event to the first root browse in the life of this service
     * instance.
     */
    private boolean routeAnalyticsSent = false;

    // config/init has loaded
    private boolean initLoaded = false;
    /**
     * Set true by update() when the matching feed notifies, or at once in onCreate if the app is
     * already initialised; checkAppInitialised needs this flag and its two siblings all true.
     */
    private boolean showsLoaded = false;
    private boolean stationsLoaded = false;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        // Fetched before anything else because every later lifecycle and browse method reads
        // listenApp.
        listenApp = ListenMainApplication.getInstance();
        // The app's station list is shared. If the app finished initialising before this service
        // was created, no feed callbacks will arrive to set the three flags, so they are set here.
        allStationsFeed = listenApp.allStationsFeed;
        if (listenApp.isAppInitialised()) {
            initLoaded = true;
            showsLoaded = true;
            stationsLoaded = true;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Observing the current-station and now-playing feeds lets update() push fresh metadata to
        // the car; bookmark changes reach update() too, which passes every notification to the
        // base class first.
        Log.d(TAG, "onBind()");
        if (listenApp != null) {
            if (listenApp.currentStationFeed != null) {
                listenApp.currentStationFeed.addObserver(this);
            }
            if (listenApp.nowPlayingFeed != null) {
                listenApp.nowPlayingFeed.addObserver(this);
            }
            BookmarkManager.getInstance().addObserver(this);
        }
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Mirrors onBind with the same null checks so the observers added there are removed when
        // the car disconnects.
        Log.d(TAG, "onUnbind()");
        if (listenApp != null) {
            if (listenApp.currentStationFeed != null) {
                listenApp.currentStationFeed.deleteObserver(this);
            }
            if (listenApp.nowPlayingFeed != null) {
                listenApp.nowPlayingFeed.deleteObserver(this);
            }
            BookmarkManager.getInstance().deleteObserver(this);
        }
        return super.onUnbind(intent);
    }

    @Override
    protected void initialiseFramework() {
        // Copies the service, remote-control and intro classes, the app id and the config source
        // into the app and the inherited fields before the super call, so the base initialisation
        // runs with them already set.
        Log.d(TAG, "initialiseFramework()");
        if (listenApp == null)
            return;
        listenApp.setStreamingService(listenApp.getStreamingServiceClass());
        listenApp.setOnDemandService(listenApp.getOnDemandServiceClass());
        listenApp.setRemoteControl(listenApp.getStreamingIntentReceiverClass());
        listenApp.appId = listenApp.getAppId();
        listenApp.setIntroActivityClass(listenApp.getIntroActivityClass());
        listenApp.setupFonts();
        configUrl = listenApp.getConfigUrl();
        configResId = listenApp.getConfigResourceId();
        super.initialiseFramework();
    }

    @Override
    public boolean isAppInitialised() {
        // True only when the app flag, which checkAppInitialised sets, is on and the init feed
        // exists and has parsed its data.
        return listenApp != null && listenApp.appInitialised && initFeedParsed();
    }

    private boolean initFeedParsed() {
        return listenApp.initFeed != null && listenApp.initFeed.dataParsed;
    }

    @Override
    protected void initialiseApp() {
        Log.d(TAG, "initialiseApp()");
        if (listenApp == null)
            return;
        // Passes this service into the app's initialisation; the app-initialised listener callback
        // is onAppInitialised below.
        listenApp.initApp(this);
    }

    @Override
    public void onAppInitialised() {
        Log.d(TAG, "onAppInitialised()");
        if (listenApp == null)
            return;
        // Starts the feeds whose notifications update() waits for: the init feed, shows feed and
        // all-stations feed set the three loaded flags, while the subscriptions feed sets none of
        // them.
        listenApp.startInitFeed(this);
        listenApp.startAppShowsFeed(this);
        startAllStationsFeed();
        BookmarkManager.getInstance().startSubscriptionsFeed();
    }

    @Override
    public void preLoadQueue(ArrayList queue, String mediaId) {
        Log.d(TAG, "preLoadQueue()");
        if (listenApp == null)
            return;
        // The caller's mediaId is ignored, and the queue is always preloaded under the
        // last-played-station category.
        super.preLoadQueue(queue, "__LAST_PLAYED_STATION__");
    }

    @Override
    protected Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentMediaId) {
        boolean pendingResult = false;

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if ("__ROOT__".equals(parentMediaId)) {
            Log.d(TAG, "MEDIA_ID_ROOT");

            try {
                if (listenApp != null) {
                    // send route event once
                    if (!routeAnalyticsSent) {
                        AnalyticsManager.getInstance().sendEvent(
                                "drawer", "routes", "Android Auto", 0L);
                        routeAnalyticsSent = true;
                    }

                    // The aggregator and single-brand branches build the same root list, except
                    // that aggregators show a podcasts entry only when podcasts exist, with its
                    // own label.
                    if (listenApp.isAggregator()) {
                        // featured stations from initFeed
                        final ArrayList<StationItem> featuredStations = listenApp.initFeed != null ? listenApp.getFeaturedInitStations(listenApp.isUserPremium()) : null;
                        // add home regions
                        if (!Utils.isEmpty(featuredStations)) {
                            // ensure map is initialised
                            topLevelStationMediaItems = new LinkedHashMap<>();
                            // A featured station with no location chosen becomes a browsable
                            // "__HOME__|rootId" entry that opens its location list, with the
                            // listenbar attribute as its icon; a station with a location becomes a
                            // playable entry and is recorded in topLevelStationMediaItems.
                            for (StationItem stationItem : featuredStations) {
                                if (stationItem != null && !stationItem.isLocationSet())
                                    mediaItems.add(generateBrowsableMediaItem(
                                            "__HOME__|" + stationItem.getRootAttribute("id"),
                                            // stations name station or location
                                            stationItem.getName(),
                                            // listenbar
                                            stationItem.getAttribute("listenbar")));
                                else
                                    mediaItems.add(getStationMediaItem(stationItem));
                            }
                        }

                        // The "more stations" entry is added even when no featured stations exist,
                        // so the root always has at least this one item.
                        mediaItems.add(generateBrowsableMediaItem(
                                "__MORE_STATIONS__",
                                // stations name
                                listenApp.getLanguageString("main_navbar_stations"),
                                // icon
                                "/drawable/shows_menu_alt"));
                        // Shows and bookmarks appear only for a logged-in user or when login is
                        // disabled; with login enabled and no user, the root holds only the
                        // featured stations and "more stations".
                        if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                            // for aggregators check if we have any podcasts
                            if (hasPodcasts())
                                mediaItems.add(generateBrowsableMediaItem(
                                        "__SHOWS__",
                                        // shows name
                                        listenApp.getLanguageString("podcasts_all_podcasts_header"),
                                        // icon
                                        "/drawable/shows_menu"));
                            // check if we have any bookmarks
                            if (hasBookmarks())
                                mediaItems.add(generateBrowsableMediaItem(
                                        "__BOOKMARKS__",
                                        // bookmarks name
                                        listenApp.getLanguageString("my_list_bookmarks"),
                                        // icon
                                        "/drawable/later_menu"));
                        }
                    } else {
                        // featured stations from initFeed
                        final ArrayList<StationItem> subLocations = listenApp.initFeed != null ? listenApp.getFeaturedInitStations(listenApp.isUserPremium()) : null;
                        // add home regions
                        if (!Utils.isEmpty(subLocations)) {
                            // ensure map is initialised
                            topLevelStationMediaItems = new LinkedHashMap<>();
                            // Same playable-versus-browsable split as the aggregator branch,
                            // applied to the featured stations of a single-brand app.
                            for (StationItem stationItem : subLocations) {
                                if (stationItem != null && !stationItem.isLocationSet())
                                    mediaItems.add(generateBrowsableMediaItem(
                                            "__HOME__|" + stationItem.getRootAttribute("id"),
                                            // stations name station or location
                                            stationItem.getName(),
                                            // listenbar
                                            stationItem.getAttribute("listenbar")));
                                else
                                    mediaItems.add(getStationMediaItem(stationItem));
                            }
                        }

                        mediaItems.add(generateBrowsableMediaItem(
                                "__MORE_STATIONS__",
                                // stations name
                                listenApp.getLanguageString("main_navbar_stations"),
                                // icon
                                "/drawable/shows_menu_alt"));
                        // Unlike the aggregator branch, any non-empty show list is enough to offer
                        // the shows entry here.
                        if (listenApp.isUserLoggedIn() || !listenApp.isUserLogInEnabled()) {
                            // check if we have any shows
                            if (hasShows())
                                mediaItems.add(generateBrowsableMediaItem(
                                        "__SHOWS__",
                                        // shows name
                                        listenApp.getLanguageString("main_navbar_shows"),
                                        // icon
                                        "/drawable/shows_menu"));
                            // check if we have any bookmarks
                            if (hasBookmarks())
                                mediaItems.add(generateBrowsableMediaItem(
                                        "__BOOKMARKS__",
                                        // bookmarks name
                                        listenApp.getLanguageString("my_list_bookmarks"),
                                        // icon
                                        "/drawable/later_menu"));
                        }
                    }
                }
            } catch (Exception e) {
                // Items added before the exception stay in the list, so the car receives a partial
                // root instead of an error.
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        } else if (parentMediaId.contains("__HOME__")) {
            Log.d(TAG, "MEDIA_ID_REGIONS");
            // load regions for station
            if (listenApp != null && listenApp.initFeed != null) {
                // get rootId of station from parentMediaId
                final String[] rootId = parentMediaId.split("\\|");
                if (!Utils.isEmpty(rootId) && rootId.length == 2) {
                    // get rootStation from id
                    final StationItem rootStation = listenApp.initFeed.getRootStation(rootId[1]);
                    // add location/regions for root station
                    mediaItems.addAll(getLocations(rootStation));
                }
            }
        } else if ("__SHOWS__".equals(parentMediaId)) {
            Log.d(TAG, "MEDIA_ID_SHOWS");
            mediaItems.addAll(getShowItems());
        } else if (parentMediaId.contains("__SHOWS__")) {
            Log.d(TAG, parentMediaId);
            // "__SHOWS__|Morning Show" gives the title "Morning Show"; a title that itself
            // contains "|" splits into more than two parts and the list stays empty.
            final String[] showName = parentMediaId.split("\\|");
            if (!Utils.isEmpty(showName) && showName.length == 2) {
                final ShowItem showItem = getShowByName(showName[1]);
                if (showItem == null) {
                    mediaItems.addAll(new ArrayList<MediaBrowserCompat.MediaItem>());
                } else {
                    // Episodes are cached per show once its feed has loaded; the first open of a
                    // show starts the feed and reports a pending result with no items.
                    if (!haveLoadedAudibles(showItem)) {
                        // result is sent once the audibles feed has loaded
                        startAudiblesFeed(showItem);
                        pendingResult = true;
                    } else
                        mediaItems.addAll(getAudibles(showItem));
                }
            }
        } else if ("__BOOKMARKS__".equals(parentMediaId)) {
            Log.d(TAG, "MEDIA_ID_BOOKMARKS");
            mediaItems.addAll(getBookmarks());
        } else if ("__MORE_STATIONS__".equals(parentMediaId)) {
            Log.d(TAG, "MEDIA_ID_MORE_STATIONS");
            mediaItems.addAll(getMoreStations());
        }

        Log.d(TAG, "pendingResult: " + pendingResult);
        Log.d(TAG, "mediaItems: " + mediaItems);
        return new Pair<>(pendingResult, mediaItems);
    }

    private boolean hasShows() {
        if (listenApp == null)
            return false;
        // Shows count only when the app's shows feed list is non-empty.
        return !Utils.isEmpty(listenApp.showsFeed.shows);
    }

    private boolean hasPodcasts() {
        if (listenApp == null)
            return false;
        return listenApp.showsFeed.hasPodcasts();
    }

    private AudibleItem getAudibleItemById(String uniqueMusicID) {
        // Expects "audibleId&showId", for example "42&7", which looks up episode 42 in the feed
        // for show 7; any other shape, or a show whose feed was never started, returns null.
        if (listenApp == null || Utils.isEmpty(uniqueMusicID))
            return null;
        // split string to get id & showId
        final String[] id = uniqueMusicID.split("&");
        if (!Utils.isEmpty(id) && id.length == 2) {
            // get the audibles feed for the specific show
            final AudiblesFeed audiblesFeed = audiblesFeeds.get(id[1]);
            if (audiblesFeed == null)
                return null;
            return audiblesFeed.getAudibleById(id[0]);
        } else
            return null;
    }

    private StationItem getStationById(String uniqueMusicID) {
        // Live ids from the featured and last-played queues resolve directly against the init
        // feed's stations.
        if (listenApp != null && listenApp.initFeed != null)
            return listenApp.initFeed.getStation(uniqueMusicID);
        return null;
    }

    private List<MediaBrowserCompat.MediaItem> getAudibles(ShowItem showItem) {
        // Rebuilds audiblesMediaItems from the show's loaded feed; non-premium users get no
        // premium-only episodes. Missing show, id, feed or episodes all give an empty list.
        if (showItem == null || showItem.id == null)
            return new ArrayList<>();
        final AudiblesFeed audiblesFeed = audiblesFeeds.get(showItem.id);
        if (audiblesFeed == null || Utils.isEmpty(audiblesFeed.allAudibles))
            return new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        final List<AudibleItem> audibles = audiblesFeed.allAudibles;
        audiblesMediaItems = new LinkedHashMap<>();
        for (AudibleItem audibleItem : audibles) {
            MediaMetadataCompat metaData = BauerMetaDataHelper.createMediaMetaData(audibleItem, showItem);
            if (!listenApp.isUserPremium() && audibleItem.isPremiumOnly)
                continue;
            // key includes the music type so it is explicit
            audiblesMediaItems.put(audibleItem.id + "&" + showItem.id + "|"
                    + MetaDataHelper.MUSIC_TYPE_OD, metaData);
            // The "__AUDIBLES__" category in the media id is what makes playFromMediaId choose
            // audiblesMediaItems as the queue.
            mediaItems.add(
                    MetaDataHelper.createPlayableItem(metaData, "__AUDIBLES__"));
        }
        return mediaItems;
    }

    private List<MediaBrowserCompat.MediaItem> getShowItems() {
        if (listenApp == null || listenApp.showsFeed == null
                || Utils.isEmpty(listenApp.showsFeed.shows))
            return new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Aggregators list only shows that have a podcast channel; both branches hide premium-only
        // shows from non-premium users.
        if (listenApp.isAggregator()) {
            for (int s = 0; s < listenApp.showsFeed.shows.size(); s++) {
                final ShowItem showItem = listenApp.showsFeed.shows.get(s);
                // must be a podcast
                if ((listenApp.isUserPremium() || !showItem.isPremiumOnly)
                        && showItem.podcastChannel != null) {
                    // The media id carries the raw title, which getShowByName later resolves,
                    // while the display name may carry a prefix.
                    String name = showItem.title;
                    // Only premium users reach this line with a premium-only show, so only they
                    // see the fixed symbol prefix on such shows.
                    if (showItem.isPremiumOnly)
                        name = "\ud83d\udc51 " + name;
                    mediaItems.add(
                            generateBrowsableMediaItem(
                                    "__SHOWS__|"
                                            + showItem.title,
                                    name,
                                    showItem.getHighlightedImageUrl()
                            ));
                }
            }
        } else {
            for (int s = 0; s < listenApp.showsFeed.shows.size(); s++) {
                final ShowItem showItem = listenApp.showsFeed.shows.get(s);
                if (listenApp.isUserPremium() || !showItem.isPremiumOnly) {
                    String name = showItem.title;
                    if (showItem.isPremiumOnly)
                        name = "\ud83d\udc51 " + name;
                    mediaItems.add(
                            generateBrowsableMediaItem(
                                    "__SHOWS__|"
                                            + showItem.title,
                                    name,
                                    showItem.getHighlightedImageUrl()
                            ));
                }
            }
        }
        return mediaItems;
    }

    private ShowItem getShowByName(String showName) {
        if (listenApp != null && listenApp.showsFeed != null && !Utils.isEmpty(showName)) {
            Log.d(TAG, "name: " + showName);
            // Lookup is by title because show entries carry the title, not the id, in their media
            // id.
            final ShowItem showItem = listenApp.showsFeed.getShowItemByName(showName);
            Log.d(TAG, "item: " + showItem);
            return showItem;
        }
        return null;
    }

    private boolean hasBookmarks() {
        // Needs the user info manager and at least one bookmarked episode in the bookmark manager.
        return listenApp != null && listenApp.userInfoManager != null
                && !Utils.isEmpty(BookmarkManager.getInstance().getBookmarkAudibles());
    }

    private AudibleOnDemandItem getBookmarkById(String uniqueMusicID) {
        // Applies the same listenAgain guard as getBookmarks before asking the bookmark manager
        // for the id.
        if (listenApp == null || listenApp.userInfoManager == null
                || Utils.isEmpty(listenApp.showsFeed.listenAgain))
            return null;
        return BookmarkManager.getInstance().getBookmarkAudible(uniqueMusicID);
    }

    private List<MediaBrowserCompat.MediaItem> getBookmarks() {
        // Rebuilds listenLaterMediaItems; the listenAgain guard can return an empty list even when
        // the bookmark manager holds entries.
        if (listenApp == null || listenApp.userInfoManager == null
                || Utils.isEmpty(listenApp.showsFeed.listenAgain))
            return new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        final List<AudibleOnDemandItem> bookmarks = BookmarkManager.getInstance().getBookmarkAudibles();
        listenLaterMediaItems = new LinkedHashMap<>();
        for (AudibleOnDemandItem audibleOnDemandItem : bookmarks) {
            MediaMetadataCompat metaData = BauerMetaDataHelper.createMediaMetaData(audibleOnDemandItem);
            // key includes the music type so it is explicit
            listenLaterMediaItems.put(
                    audibleOnDemandItem.id + "|" + MetaDataHelper.MUSIC_TYPE_OD, metaData);
            mediaItems.add(
                    MetaDataHelper.createPlayableItem(metaData, "__BOOKMARKS__"));
        }
        return mediaItems;
    }

    /**
     * Walks the all-stations list in feed order, skipping premium stations for non-premium users
     * and entries whose name matches no root station in the init feed; each remaining station
     * becomes playable when a location is set and browsable to its location list otherwise.
     */
    private List<MediaBrowserCompat.MediaItem> getMoreStations() {
        if (allStationsFeed == null || Utils.isEmpty(allStationsFeed.stations))
            return new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Must be recreated before the loop because getAllStationMediaItem writes into it.
        allStationMediaItems = new LinkedHashMap<>();
        final Iterator iterator = allStationsFeed.getStations().iterator();
        while (iterator.hasNext()) {
            StationListItem stationListItem = (StationListItem) iterator.next();
            if (!listenApp.isUserPremium() && stationListItem.isPremium())
                continue;
            final StationItem stationItem = listenApp.initFeed.getRootStationByName(stationListItem.stationName);
            if (stationItem == null)
                continue;
            // if location has been set create playable item
            if (stationItem.isLocationSet())
                mediaItems.add(getAllStationMediaItem(stationItem));
            else // if no location has been set create browsable item
                mediaItems.add(generateBrowsableMediaItem(
                    "__HOME__|" + stationItem.getRootAttribute("id"),
                    // stations name station or location
                    stationItem.getName(),
                    // listenbar
                    stationItem.getAttribute("listenbar"))
                );
        }
        return mediaItems;
    }

    private StationListItem getMoreStationById(String uniqueMusicID) {
        // Resolves an id from the "__ALL_STATION__" queue against the all-stations list.
        if (allStationsFeed != null && !Utils.isEmpty(allStationsFeed.stations))
            return allStationsFeed.getStationListItem(uniqueMusicID);
        return null;
    }

    // create playable media items for location stations
    private List<MediaBrowserCompat.MediaItem> getLocations(StationItem rootStation) {
        if (rootStation == null)
            return new ArrayList<>();
        // Each location is a map of attributes that is wrapped in a fresh StationItem so the
        // metadata helper can read it like a station.
        final List<Map<String, String>> locations = rootStation.getLocations();
        if (Utils.isEmpty(locations))
            return new ArrayList<>();
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        locationMediaItems = new LinkedHashMap<>();
        for (final Map<String, String> location : locations) {
            if (location == null)
                continue;
            final StationItem stationItem = new StationItem();
            stationItem.add(location);

            // The key joins location and root ids, for example "5&2|" plus the live type for
            // location 5 of root 2; playRequestFromQueue splits on "&" to get both back.
            final MediaMetadataCompat metaData = BauerMetaDataHelper.createMediaMetaData(
                            stationItem, rootStation.getRootAttribute("id"));

            // append rootId to differentiate
            locationMediaItems.put(stationItem.getId() + "&"
                            + rootStation.getRootAttribute("id") + "|"
                            + MetaDataHelper.MUSIC_TYPE_LIVE,
                    metaData);

            // The "__LOCATIONS__" category routes a play request to the location branch of
            // playRequestFromQueue.
            mediaItems.add(
                    MetaDataHelper.createPlayableItem(metaData, "__LOCATIONS__"));
        }
        return mediaItems;
    }

    private MediaBrowserCompat.MediaItem getStationMediaItem(StationItem stationItem) {
        if (stationItem == null)
            return null;
        // Requires topLevelStationMediaItems to be non-null; getChildren creates it just before
        // the featured loop. The all-stations entry with the same id supplies extra metadata.
        final MediaMetadataCompat metaData = BauerMetaDataHelper.createMediaMetaData(stationItem,
                allStationsFeed.getStationListItem(stationItem.getId()));
        topLevelStationMediaItems.put(stationItem.getId() + "|"
                + MetaDataHelper.MUSIC_TYPE_LIVE, metaData);
        return MetaDataHelper.createPlayableItem(metaData, "___STATION__");
    }

    private MediaBrowserCompat.MediaItem getAllStationMediaItem(StationItem stationItem) {
        if (stationItem == null)
            return null;
        // Requires allStationMediaItems to exist; getMoreStations creates it before calling here.
        final MediaMetadataCompat metaData = BauerMetaDataHelper.createMediaMetaData(stationItem,
                allStationsFeed.getStationListItem(stationItem.getId()));
        allStationMediaItems.put(stationItem.getId() + "|"
                + MetaDataHelper.MUSIC_TYPE_LIVE, metaData);
        return MetaDataHelper.createPlayableItem(metaData, "__ALL_STATION__");
    }

    private MediaBrowserCompat.MediaItem generateBrowsableMediaItem(String mediaId, String title, String resDir) {
        if (resDir != null && resDir.startsWith("http")) {
            return new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(mediaId)
                            .setTitle(title)
                            .setIconUri(Uri.parse(resDir))
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            );
        } else {
            return new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(mediaId)
                            .setTitle(title)
                            .setIconUri(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + resDir))
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            );
        }
    }

    @Override
    protected String getNowPlayingImage() {
        // Set by handlePlayLiveRequest from the station's lockscreen image.
        return nowPlayingLiveImageUrl;
    }

    @Override
    protected String getODNowPlayingImage() {
        // Set by the episode handler from the episode's wide image.
        return nowPlayingOnDemandImageUrl;
    }

    @Override
    protected Pair<String, String> getNowPlayingText() {
        // The title is always the current station's name. The subtitle is the now-playing track
        // info, else the station feed's show info, else the station description; with neither item
        // available the result is null.
        if (listenApp == null)
            return null;

        final NowPlayingItem nowPlayingItem = listenApp.nowPlayingFeed != null ? (NowPlayingItem) listenApp.nowPlayingFeed.getItem() : null;
        // Calls currentStation.getId(), so currentStation must be set whenever the current-station
        // feed exists.
        final StationListItem stationListItem = listenApp.currentStationFeed != null ? (StationListItem) listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId()) : null;

        if (nowPlayingItem != null) {
            String text = nowPlayingItem.getTrackInfo();
            return new Pair<>(((MainApplication) listenApp).currentStation.getValue("name"),
                    text != null ? text : listenApp.currentStation.getDescription());
        } else if (stationListItem != null) {
            final String showInfo = stationListItem.getShowInfo();
            return new Pair<>(((MainApplication) listenApp).currentStation.getValue("name"),
                    showInfo != null ? showInfo : listenApp.currentStation.getDescription());
        }

        return null;
    }

    @Override
    protected Pair<String, String> getODNowPlaying() {
        // Reads the metadata of the queue item at mCurrentIndexOnQueue for the title and takes the
        // subtitle from the app's current on-demand item.
        final MediaMetadataCompat metadata = getCurrentContentMetaData(
                ((MediaSessionCompat.QueueItem) nowPlayingQueue.getPlayingQueue()
                        .get(mCurrentIndexOnQueue)).getDescription().getMediaId());
        if (listenApp.currentOnDemand != null)
            return new Pair<>(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                    listenApp.currentOnDemand.description);
        return null;
    }

    @Override
    protected void playRequestFromQueue(final String uniqueMusicID,
                                        QueueHelper.QueueWrapper queueWrapper, final String musicType) {
        if (uniqueMusicID == null)
            return;

        // Featured and last-played ids are plain station ids.
        if ("___STATION__".equals(nowPlayingQueue.getMediaId())
                || "__LAST_PLAYED_STATION__"
                    .equals(nowPlayingQueue.getMediaId())) {
            handlePlayLiveRequest(getStationById(uniqueMusicID));
        } else if ("__AUDIBLES__".equals(nowPlayingQueue.getMediaId())) {
            handlePlayODRequest(getAudibleItemById(uniqueMusicID));
        } else if ("__ALL_STATION__".equals(nowPlayingQueue.getMediaId())) {
            // "More stations" ids are resolved to the list entry first, and its station name then
            // finds the root station to play.
            StationListItem stationListItem = getMoreStationById(uniqueMusicID);
            StationItem rootStationItem = listenApp.initFeed.getRootStationByName(stationListItem.stationName);
            handlePlayLiveRequest(rootStationItem);
        } else if ("__LOCATIONS__".equals(nowPlayingQueue.getMediaId())) {
            // split string to get id & stationId
            final String[] id = uniqueMusicID.split("&");
            if (!Utils.isEmpty(id) && id.length == 2) {
                final String locationId = id[0];
                final String rootStationId = id[1];

                // persist selected location
                listenApp.locationSettings.set(rootStationId, locationId);
                listenApp.locationSettings.save();

                // update station factory with root station
                StationManager.getInstance().setCurrentStation(listenApp.initFeed
                        .getRootStation(rootStationId));
                // update current station to be set location
                listenApp.currentStation.setCurrentStation(locationId);

                // Recording lastPlayedStationId and deleting lastPlayedOd lets update() pick this
                // station as current when the init feed next loads.
                listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
                listenApp.settings.delete("lastPlayedOd");
                listenApp.settings.save();

                handlePlayLiveRequest(listenApp.currentStation);
            }
        } else if ("__BOOKMARKS__".equals(nowPlayingQueue.getMediaId())) {
            // Bookmarks are resolved through the bookmark manager and played as on-demand items.
            handlePlayODRequest(getBookmarkById(uniqueMusicID));
        }
    }

    @Override
    protected void playFromMediaId(String mediaId, Bundle extras) {
        Log.d(TAG, "playFromMediaId(" + mediaId + ", " + extras + ")");
        // A paused state is reset to stopped before a new selection is handled.
        if (mState == PlaybackStateCompat.STATE_PAUSED)
            mState = PlaybackStateCompat.STATE_STOPPED;
        // The mediaId used here is not the unique musicId. This one comes from the
        // MediaBrowser, and is actually a "hierarchy-aware mediaID": a concatenation of
        // the browseCategoryId and the unique musicId. This is necessary so we
        // can build the correct playing queue, based on where the track was
        // selected from.

        final String[] categoryAndMusicID = MediaIDHelper
                .extractBrowseCategoryFromMediaID(mediaId);
        final String uniqueMusicID =
                MediaIDHelper.extractMusicIDFromMediaID(mediaId);
        final String musicType =
                MediaIDHelper.extractMusicTypeFromMediaID(mediaId);

        // Ids without both a category and a music part are ignored, so nothing changes and nothing
        // plays.
        if (categoryAndMusicID.length >= 2) {
            final String category = categoryAndMusicID[0];

            // Each category swaps in the metadata map filled during the matching browse; if that
            // map is still null, the previous queue and media id stay as they were.
            if ("__LAST_PLAYED_STATION__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_LAST_PLAYED_STATION");
                if (lastPlayedStationMediaItem != null) {
                    mCurrentList = lastPlayedStationMediaItem;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(lastPlayedStationMediaItem.values())));
                    nowPlayingQueue.setMediaId("__LAST_PLAYED_STATION__");
                }
            } else if ("___STATION__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_STATION");
                if (topLevelStationMediaItems != null) {
                    mCurrentList = topLevelStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(topLevelStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("___STATION__");
                }
            } else if ("__ALL_STATION__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_ALL_STATION");
                if (allStationMediaItems != null) {
                    mCurrentList = allStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(allStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__ALL_STATION__");
                }
            } else if ("__BOOKMARKS__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_BOOKMARKS");
                if (listenLaterMediaItems != null) {
                    mCurrentList = listenLaterMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(listenLaterMediaItems.values())));
                    nowPlayingQueue.setMediaId("__BOOKMARKS__");
                }
            } else if ("__ALL_STATIONS__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_ALL_STATIONS");
                if (allStationMediaItems != null) {
                    mCurrentList = allStationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(allStationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__ALL_STATIONS__");
                }
            } else if ("__LOCATIONS__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_LOCATIONS");
                if (locationMediaItems != null) {
                    mCurrentList = locationMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(locationMediaItems.values())));
                    nowPlayingQueue.setMediaId("__LOCATIONS__");
                }
            } else if ("__AUDIBLES__".equals(category)) {
                Log.d(TAG, "MEDIA_ID_AUDIBLES");
                if (audiblesMediaItems != null) {
                    mCurrentList = audiblesMediaItems;
                    nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(
                            new ArrayList<>(audiblesMediaItems.values())));
                    nowPlayingQueue.setMediaId("__AUDIBLES__");
                }
            }

            // The queue is set on the session and searched only when it holds items, so playing
            // from an empty category does nothing.
            final ArrayList<MediaSessionCompat.QueueItem> playingQueue = nowPlayingQueue.getPlayingQueue();
            if (!(playingQueue == null || playingQueue.isEmpty())) {
                // set the Queue on the MediaSession:
                MediaSessionHandler.getInstance(MainApplication.getInstance())
                        .setQueue(playingQueue);

                // set the index of mCurrentIndexOnQueue from the music ID
                mCurrentIndexOnQueue = QueueHelper.getMusicIndexOnQueue(playingQueue,
                        uniqueMusicID + "|" + musicType);
                // The index is found by "id|type", which matches the map keys; for example "42&7"
                // with the on-demand type finds the audibles key "42&7|odType".
                playRequestFromQueue(uniqueMusicID, nowPlayingQueue, musicType);
            }
        }
    }

    @Override
    protected void handlePlayLiveRequest(StationItem content) {
        Log.d(TAG, "handlePlayLiveRequest(" + content + ")");
        if (content == null)
            return;

        nowPlayingOnDemandImageUrl = null;

        final String imgUrl = content.getLockscreenUrl();
        nowPlayingLiveImageUrl = imgUrl;

        listenApp.stopOnDemand();
        listenApp.stopStreaming();

        listenApp.currentOnDemand = null;

        // set active station
        StationManager.getInstance().changeStation(content, false);

        super.handlePlayLiveRequest(content);
    }

    private void handlePlayODRequest(AudibleOnDemandItem content) {
        // Turns a bookmarked episode into the app's current on-demand item and then plays that
        // item.
        Log.d(TAG, "handlePlayODRequest(" + content + ")");
        listenApp.initAudibleOnDemand(content);
        handlePlayODRequest(listenApp.currentOnDemand);
    }

    private void handlePlayODRequest(AudibleItem content) {
        // A null episode is ignored. Otherwise the live artwork is cleared, the episode becomes
        // the app's current on-demand item, and that item is played.
        Log.d(TAG, "handlePlayODRequest(" + content + ")");
        if (content == null)
            return;

        nowPlayingLiveImageUrl = null;

        final String imgUrl = content.getImageWideUrl();
        nowPlayingOnDemandImageUrl = imgUrl;

        listenApp.initAudible(content);

        handlePlayODRequest(listenApp.currentOnDemand);
    }

    @Override
    protected void handlePlayODRequest(OnDemandItem content) {
        Log.d(TAG, "handlePlayODRequest(" + content + ")");

        // Both players are stopped before the base class starts the new on-demand item.
        listenApp.stopOnDemand();
        listenApp.stopStreaming();

        super.handlePlayODRequest(content);
    }

    @Override
    protected int getOnDemandStartPosition(OnDemandItem currentOnDemand) {
        // Resumes from the saved position rewound by 15000, or returns 0. With position 60000 and
        // duration 600000 it returns 45000; with position 12000 it returns 0.
        Log.d(TAG, "getOnDemandStartPosition(" + currentOnDemand + ")");
        if (listenApp != null && currentOnDemand != null) {
            final OnDemandInfo info = listenApp.getOnDemandInfo(currentOnDemand.id);
            Log.d(TAG, "info: " + (info != null ? info.toString() : "null"));
            if (info != null) {
                int startPosition = info.position;
                Log.d(TAG, "startPosition: " + startPosition);
                Log.d(TAG, "duration: " +info.duration);
                // rewind by 15 seconds
                if (startPosition > 15000) {
                    // After the rewind the second check is the same as position being no greater
                    // than duration, so position 610000 with duration 600000 gives 0.
                    startPosition -= 15000;
                    // probably not finished
                    if (startPosition <= info.duration-15000)
                        return startPosition;
                }
            }
        }
        return 0;
    }

    private void startAllStationsFeed() {
        // The feed is stopped before reconfiguring it; update() removes this observer after the
        // first notification, which sets stationsLoaded.
        Log.d(TAG, "startAllStationsFeed()");
        allStationsFeed.stopFeed();
        allStationsFeed.setUpdateInterval(-1);
        allStationsFeed.setMaxLoadErrors(0);
        allStationsFeed.addObserver(this);
        allStationsFeed.setBackgroundUpdate(true);
        if (listenApp.isAggregator()) {
            // Aggregator apps load their station list from a different URL.
            allStationsFeed.setUrl(APIManager.getAggregatorAllStationsUrl());
            Log.d(TAG, "allStationsUrl: " + APIManager.getAggregatorAllStationsUrl());
        } else {
            allStationsFeed.setUrl(APIManager.getAllStationsUrl());
            Log.d(TAG, "allStationsUrl: " + APIManager.getAllStationsUrl());
        }
        allStationsFeed.startFeed();
    }

    private boolean haveLoadedAudibles(ShowItem showItem) {
        // True only when the show has an id and its feed exists and reports loaded.
        Log.d(TAG, "haveLoadedAudibles(" + (showItem != null ? showItem.toString() : "null") + ")");
        if (showItem == null || showItem.id == null)
            return false;
        final AudiblesFeed audiblesFeed = audiblesFeeds.get(showItem.id);
        return audiblesFeed != null && audiblesFeed.loaded;
    }

    private void startAudiblesFeed(ShowItem showItem) {
        // Feeds are reused per show id and created on first use. java.util.Observable ignores a
        // repeated addObserver, so reopening a show does not register this service twice.
        Log.d(TAG, "startAudiblesFeed(" + (showItem != null ? showItem.toString() : "null") + ")");
        if (showItem == null || showItem.id == null)
            return;
        // find the audibles feed for the specific show
        AudiblesFeed audiblesFeed = audiblesFeeds.get(showItem.id);
        if (audiblesFeed == null) {
            audiblesFeed = new AudiblesFeed();
            audiblesFeeds.put(showItem.id, audiblesFeed);
        }
        audiblesFeed.setShow(showItem);
        audiblesFeed.stopFeed();
        audiblesFeed.setUpdateInterval(-1);
        audiblesFeed.setMaxLoadErrors(0);
        audiblesFeed.addObserver(this);
        audiblesFeed.setBackgroundUpdate(true);

        audiblesFeed.setUrl(APIManager.getAudiblesUrl(showItem));
        Log.d(TAG, "audiblesUrl: " + APIManager.getAudiblesUrl(showItem));

        // When this feed notifies, update() removes the observer and runs the pending browse
        // result that getChildren deferred.
        audiblesFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class sees every notification first; the branches below act only once the app
        // and its init feed exist.
        super.update(observable, data);
        // only handle updates once listenApp and its initFeed exist
        if (listenApp == null || listenApp.initFeed == null)
            return;
        // The all-stations, episodes and shows feeds are one-shot: their observer is removed on
        // the first notification.
        if (observable == allStationsFeed) {
            observable.deleteObserver(this);
            stationsLoaded = true;
            checkAppInitialised();
        } else if (observable instanceof AudiblesFeed) {
            observable.deleteObserver(this);
            executePendingOperations();
        } else if (observable == listenApp.nowPlayingFeed
                || observable == listenApp.currentStationFeed) {
            // Now-playing and station changes refresh the metadata shown in the car.
            updateMetadata(getCurrentMetadata());
        } else if (observable == listenApp.initFeed) {
            // The init feed keeps its observer, so this branch runs again on each later init
            // notification.
            initLoaded = true;

            Log.d(TAG, "appId: " + listenApp.getAppId());

            Log.d(TAG, "listenApp.settings.contains(\"lastPlayedStationId\"): "
                    + listenApp.settings.contains("lastPlayedStationId"));
            // The current station comes from the last-played id saved by playback, or else from
            // the default station in the global config.
            if (listenApp.settings.contains("lastPlayedStationId")) {
                Log.d(TAG, "lastPlayedStationId: "
                        + listenApp.settings.getString("lastPlayedStationId"));
                listenApp.currentStation = listenApp.initFeed
                        .getStation(listenApp.settings.getString("lastPlayedStationId"));
            } else {
                Log.d(TAG, "deepLinkDefaultStation: "
                        + listenApp.globalConfigFeed.getValue(APIManager
                        .getBaseAppId(), "deepLinkDefaultStation"));
                listenApp.currentStation = listenApp.initFeed
                        .getStation(listenApp.globalConfigFeed.getValue(APIManager
                                .getBaseAppId(), "deepLinkDefaultStation"));
            }

            // The language is only changed when the init settings name one.
            if (listenApp.initFeed.settingsItem.appLanguage != null)
                listenApp.currentLanguage = listenApp.languagesFeed.getLanguage(listenApp.initFeed
                        .settingsItem.appLanguage);

            checkAppInitialised();
        } else if (observable == listenApp.showsFeed) {
            observable.deleteObserver(this);
            showsLoaded = true;
            checkAppInitialised();
        }
    }

    private void checkAppInitialised() {
        Log.d(TAG, "checkAppInitialised()");
        Log.d(TAG, "initLoaded: " + initLoaded);
        Log.d(TAG, "showsLoaded: " + showsLoaded);
        Log.d(TAG, "stationsLoaded: " + stationsLoaded);
        // Called after each feed arrives, so the three feeds may notify in any order; the first
        // call that finds all three flags true triggers initialisation.
        if (initLoaded && showsLoaded && stationsLoaded) {
            // As the intro screen does once its feeds are in; isAppInitialised() reads it.
            listenApp.setAppInitialised(true);
            // Base-class hook that marks the service ready once the app flag is set.
            appInitialised();
            // Initialise AdSwizz
            listenApp.initAdSwizz();
        }
    }

    @Override
    protected void search(String search, Bundle extras) {
        Log.d(TAG, "search(" + search + ")");
        // Null or empty queries speak a no-results message. Otherwise the best-scoring station is
        // played as the root station that has the same name.
        if (search != null && !search.isEmpty()) {
            // search for station by name
            List<StationItem> searchResults = searchForStation(search);
            if (searchResults.size() > 0)
                handlePlayLiveRequest(listenApp.initFeed.getRootStationByName(
                        searchResults.get(0).getName()));
            else
                speak("No results found for " + search);
        } else {
            speak("No results found");
        }
    }

    private ArrayList<StationItem> searchForStation(String query) {
        // Scores every init-feed station against the query and returns the stations with a
        // positive score, best first.
        List<Pair<Integer, StationItem>> resultsByScore = new ArrayList<>();
        ArrayList<StationItem> results = new ArrayList<>();
        if (TextUtils.isEmpty(query))
            return results;

        String[] queryWords = query.split("\\s+");
        // Station names lose every character except ASCII letters, digits and spaces before
        // scoring, so "Alpha-One!" becomes "AlphaOne"; the query is not stripped.
        for (StationItem stationItem : listenApp.initFeed.stationItems) {
            String stationName = stationItem.getName();
            if (stationName != null)
                stationName = stationName.replaceAll("[^A-Za-z0-9 ]", "").trim();

            // A whole-query match scores 200, otherwise a substring match scores 100, and each
            // query word adds 10 if it equals the whole name case-sensitively or 5 if it appears
            // in it. For "alpha one", "Alpha One" scores 200+5+5=210 and "Alpha Two" scores 5.
            int score = 0;
            if (stationName != null && stationName.equalsIgnoreCase(query))
                score += 200;
            else if (stationName != null && stationName.toLowerCase(Locale.getDefault())
                    .contains(query.toLowerCase(Locale.getDefault())))
                score += 100;

            for (String queryWord : queryWords) {
                if (stationName != null && stationName.equals(queryWord))
                    score += 10;
                else if (stationName != null && stationName.toLowerCase(Locale.getDefault())
                        .contains(queryWord.toLowerCase(Locale.getDefault())))
                    score += 5;
            }

            if (score > 0) {
                Pair<Integer, StationItem> stationItemPair = new Pair<>(score, stationItem);
                resultsByScore.add(stationItemPair);
            }
        }

        // Collections.sort is stable, so stations with equal scores keep their init-feed order.
        Collections.sort(resultsByScore, comparator);

        for (Pair<Integer, StationItem> stationItemPair : resultsByScore)
            results.add(stationItemPair.second);
        return results;
    }

    // highest score first
    private final Comparator<Pair<Integer, StationItem>> comparator = new Comparator<Pair<Integer, StationItem>>() {
        @Override
        public int compare(Pair<Integer, StationItem> lhs, Pair<Integer, StationItem> rhs) {
            // Comparing rhs with lhs reverses the natural Integer order, which puts the highest
            // score first.
            return rhs.first.compareTo(lhs.first);
        }
    };

    @Override
    protected void onPageView(String mediaId) {
        if ("__ROOT__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath());
        } else if (mediaId.contains("__HOME__")) {
            final String[] locationId = mediaId.split("\\|");
            if (!Utils.isEmpty(locationId) && locationId.length == 2)
                AnalyticsManager.getInstance().sendPageView(getHomeAnalyticPath() + File.separator + locationId[1]);
        } else if ("__SHOWS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath());
        } else if (mediaId.contains("__SHOWS__")) {
            final String[] showName = mediaId.split("\\|");
            if (!Utils.isEmpty(showName) && showName.length == 2) {
                final ShowItem showItem = getShowByName(showName[1]);
                if (showItem != null)
                    AnalyticsManager.getInstance().sendPageView(getShowsAnalyticPath() + File.separator + showItem.title);
            }
        } else if ("__BOOKMARKS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getListenLateranalyticPath());
        } else if ("__MORE_STATIONS__".equals(mediaId)) {
            AnalyticsManager.getInstance().sendPageView(getMoreStationAnalyticPath());
        }
    }

    // set media analytic path(s)
    private String getMoreStationAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "more stations";
    }

    private String getListenLateranalyticPath() {
        return getHomeAnalyticPath() + File.separator + "listen later";
    }

    private String getShowsAnalyticPath() {
        return getHomeAnalyticPath() + File.separator + "shows";
    }

    /**
     * Every analytics path nests under this home path.
     */
    private String getHomeAnalyticPath() {
        return ANALYTIC_PATH_PREFIX + File.separator + "home";
    }

    /**
     * No custom actions are added to the playback state.
     */
    @Override
    public void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
    }

    @Override
    public Context getContext() {
        // The service itself serves as the context.
        return this;
    }
}
