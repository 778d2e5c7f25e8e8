package com.bratebex.listen.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.utils.APIManager;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

/**
 * The live station: which one is current (with its station-list and now-playing feeds), which of
 * its streams plays (premium streams for premium users, HLS where the station has it, high or low
 * quality by connection), and stepping to the next or previous station.
 */
public class StationManager {
    private static final int CURRENT_STATION_UPDATE_SECS = 30;

    private static StationManager instance;

    private ListenMainApplication app;
    private boolean hls = false;
    private boolean premium = false;

    private StationManager() {
        app = ListenMainApplication.getInstance();
    }

    public static StationManager getInstance() {
        if (instance == null) {
            instance = new StationManager();
        }
        return instance;
    }

    /**
     * Run before the first screen: the station chosen at start-up gets its feeds, and the stream
     * kind of an earlier run is forgotten.
     */
    public void init() {
        Log.d("STM init()");
        resetHlsInfo();
        premium = false;
        setCurrentStation(app.currentStation);
    }

    /**
     * Makes station current (null clears it) and points the current-station feeds at it.
     */
    public void setCurrentStation(StationItem station) {
        Log.d("STM setCurrentStation(" + station + ")");
        app.currentStation = station;
        app.currentStationFeed.stopFeed();
        app.setCurrentStationInfo((StationListItem) null);
        if (station == null) return;

        app.currentStationFeed.setUpdateInterval(CURRENT_STATION_UPDATE_SECS);
        app.currentStationFeed.setMaxLoadErrors(0);
        app.currentStationFeed.setUrl(app.isAggregator() ? APIManager.getAggregatorCurrentStationUrl(station.getId())
                : APIManager.getCurrentStationUrl(station.getId()));
        app.currentStationFeed.startFeed();
        app.setCurrentStationInfo();

        // A running stopped-station feed follows the station.
        if (app.nowPlayingStoppedFeed.getUrl() != null) {
            app.startNowPlayingStoppedFeed(APIManager.getNowPlayingUrl(station));
        }
    }

    /**
     * Makes station current and sets its stream up; autoPlay starts it.
     */
    public void changeStation(StationItem station, boolean autoPlay) {
        setCurrentStation(station);
        if (station != null) startStream(station, autoPlay);
    }

    /**
     * Streams the init station stationId, e.g. again after the user became premium.
     */
    public void initStream(String stationId) {
        StationItem station = app.initFeed.getStation(stationId);
        if (station != null) startStream(station, true);
    }

    private void startStream(StationItem station, boolean autoPlay) {
        String hqUrl, lqUrl;
        premium = app.isUserPremium() && station.hasPremiumUrls();
        if (premium && station.isPremiumHLS()) {
            hls = true;
            hqUrl = station.getPremiumHLSHqUrl();
            lqUrl = station.getPremiumHLSLqUrl();
        } else if (premium) {
            hls = false;
            hqUrl = station.getPremiumHqUrl();
            lqUrl = station.getPremiumLqUrl();
        } else if (station.isHLS()) {
            hls = true;
            hqUrl = station.getHLSHqUrl();
            lqUrl = station.getHLSLqUrl();
        } else {
            hls = false;
            hqUrl = station.getHqUrl();
            lqUrl = station.getLqUrl();
        }
        Log.d("STM startStream(" + station.getId() + ") premium: " + premium + " hls: " + hls);
        app.setUserAgent(APIManager.getAppId());
        app.initStream(station.getRootAttribute("name"), station.getDescription(), hqUrl, lqUrl, isHq(), autoPlay);
    }

    public boolean isHls() { return hls; }

    public void resetHlsInfo() { hls = false; }

    /**
     * True while the stream set up here is a premium one.
     */
    public boolean isPremium() { return premium; }

    /**
     * True while the live stream plays (not paused).
     */
    public boolean isLive() {
        return app.isPlaying() && !app.isLivePaused();
    }

    /**
     * High quality on Wi-Fi; on mobile data only where the app offers the choice and the user
     * turned "HQ on mobile" on.
     */
    public boolean isHq() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) return true;
        return app.initFeed.settingsItem.hqOptions && app.settings.getBoolean("hqOnMobile");
    }

    public void next() { step(1); }

    public void previous() { step(-1); }

    /**
     * Moves through the current station's brand stations, wrapping round and passing over those
     * the user may not play now (premium-only while not premium, login required while logged
     * out); with none other playable nothing changes. A playing stream goes on playing on the
     * new station.
     */
    private void step(int direction) {
        ArrayList<StationItem> stations = app.getCurrentStationBrandStations();
        int idx = stations.indexOf(app.currentStation);
        if (idx < 0 || stations.size() < 2) return;

        StationItem station = null;
        for (int i = 1; i < stations.size() && station == null; i++) {
            StationItem candidate = stations.get((idx + i * direction + stations.size()) % stations.size());
            if (isPlayable(candidate)) station = candidate;
        }
        if (station == null) return;
        boolean playing = app.isPlaying();
        if (playing) app.stopStreaming();
        changeStation(station, playing);

        app.settings.set("lastPlayedStationId", station.getId());
        app.settings.save();
    }

    private boolean isPlayable(StationItem station) {
        StationListItem item = app.appStationsFeed.getStationListItem(station.getRootAttribute("id"));
        if (item != null && item.isPremium() && !app.isUserPremium()) return false;
        return app.isUserLoggedIn() || !station.isLoginRequired();
    }
}
