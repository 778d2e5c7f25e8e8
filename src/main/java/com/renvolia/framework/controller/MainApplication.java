package com.renvolia.framework.controller;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.renvolia.framework.analytics.Analytics;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.model.Config;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.Station;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InterruptedIOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The framework's application: settings, the station config, and the player facade over the live
 * streaming service and the on-demand service. The services report every AudioEvent here; the
 * player state is kept from them, and from the cast player's events while a cast session is
 * connected, and each event is handed on to the registered listeners. While a cast session is
 * connected, stop, pause, seek and on-demand play go to the cast device through AimChromecast
 * (live play is sent there by the app, which knows its stations' cast urls).
 */
public class MainApplication extends Application implements AudioEventListener, StreamingApplication {

    public interface FrameworkInitialisedListener {
        void onFrameworkInitialised(InitStatus status, Object data);
    }

    public enum InitStatus {
        STATUS_INITIALISED,
        STATUS_OTA_UPDATE_AVAILABLE,
        STATUS_NO_NETWORK,
        STATUS_NO_STATIONS,
        STATUS_NO_CONFIG,
        STATUS_FORCE_UPDATE,
        STATUS_DISABLED,
        STATUS_TIMEOUT
    }

    private static final int CONFIG_TIMEOUT_SECS = 10;

    private static MainApplication instance;
    private static int startedActivities = 0;

    public Settings settings;
    public Config config;
    public boolean frameworkInitialised = false;
    public Location currentLocation;
    public Analytics analytics;
    public AudioManager audioManager;
    public Handler handler;
    /**
     * The live station last given to initStream.
     */
    public Station currentStation;
    public ArrayList<OnDemandItem> playlist = new ArrayList<>();
    public int playlistIdx = 0;
    public OnDemandService.OnDemandBinder onDemandServiceBinder;
    /** Seconds left on the sleep timer; -1 when none runs (SleepActivity's countdown stops on it). */
    public int sleepTimerSecondsRemaining = -1;

    private String configUrl;
    private int configResId;

    private Class streamingServiceClass;
    private Class onDemandServiceClass;
    private Class remoteControlClass;
    private Class introActivityClass;

    private final ArrayList<AudioEventListener> audioEventListeners = new ArrayList<>();

    private PlayerState streamingState = PlayerState.IDLE;
    private PlayerState onDemandState = PlayerState.IDLE;
    protected boolean streamHq = true;
    private String userAgent;
    private int aacMetadataDelayMs = 0;
    private int ffmpegMetadataDelayMs = 0;

    private OnDemandInfoManager onDemandInfoManager;
    private int onDemandIdx = 0;
    private int onDemandStartPosition = 0;
    private long onDemandPosition = 0;

    private final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            if (--sleepTimerSecondsRemaining > 0) {
                handler.postDelayed(this, 1000);
            } else {
                sleepTimerSecondsRemaining = -1;
                stopStreaming();
                stopOnDemand();
            }
        }
    };

    private final ServiceConnection onDemandConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof OnDemandService.OnDemandBinder) {
                onDemandServiceBinder = (OnDemandService.OnDemandBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDemandServiceBinder = null;
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * True while none of the app's activities is started.
     */
    public static boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        settings = new Settings();
        settings.load(this, getApplicationInfo().loadLabel(getPackageManager()).toString());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        onDemandInfoManager = new OnDemandInfoManager(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity a) { startedActivities++; }
            public void onActivityStopped(Activity a) { startedActivities--; }
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    public Context getContext() {
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    // Framework set-up

    /**
     * The config is loaded from url, or from the raw resource when the url can't be had.
     */
    public void setConfigLocation(String url, int rawResId) {
        configUrl = url;
        configResId = rawResId;
    }

    public void setStreamingService(Class serviceClass) {
        streamingServiceClass = serviceClass;
    }

    public void setOnDemandService(Class serviceClass) {
        if (onDemandServiceClass == serviceClass) return;
        onDemandServiceClass = serviceClass;
        bindService(new Intent(this, serviceClass), onDemandConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The receiver turns headphone unplugging and media buttons into player commands: it is
     * registered for the first and made the media session's button receiver for the second.
     */
    public void setRemoteControl(Class receiverClass) {
        if (remoteControlClass == receiverClass) return;
        remoteControlClass = receiverClass;
        try {
            registerReceiver((android.content.BroadcastReceiver) receiverClass.newInstance(),
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (ReflectiveOperationException e) {
            Log.e("setRemoteControl: " + e);
            return;
        }
        MediaSessionHandler.getInstance(this).setMediaButtonReceiver(receiverClass);
    }

    /**
     * The activity the player notifications open.
     */
    public void setIntroActivityClass(Class activityClass) {
        introActivityClass = activityClass;
    }

    public Class getIntroActivity() {
        return introActivityClass;
    }

    /**
     * Loads the config off the main thread and reports the result to listener on the main thread:
     * STATUS_INITIALISED, or what the config says of this app version (disabled, too old, an
     * update available), or, when neither the url nor the raw resource gives a config, why the url
     * failed (no network, timeout, no config).
     */
    public void initFramework(final FrameworkInitialisedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InitStatus failure = InitStatus.STATUS_NO_CONFIG;
                Config loaded = null;
                if (configUrl != null) {
                    OkHttpClient client = Feed.getOkHttpClient().newBuilder()
                            .callTimeout(CONFIG_TIMEOUT_SECS, TimeUnit.SECONDS).build();
                    try (Response response = client.newCall(new Request.Builder().url(configUrl).build()).execute()) {
                        if (response.isSuccessful()) loaded = new Config(response.body().byteStream());
                        else Log.e("Config " + configUrl + ": HTTP " + response.code());
                    } catch (UnknownHostException | ConnectException e) {
                        failure = InitStatus.STATUS_NO_NETWORK;
                    } catch (InterruptedIOException e) {
                        failure = InitStatus.STATUS_TIMEOUT;
                    } catch (Exception e) {
                        Log.e("Config " + configUrl + ": " + e);
                    }
                }
                if (loaded == null) {
                    Log.d("Config: using the bundled config");
                    try (InputStream in = getResources().openRawResource(configResId)) {
                        loaded = new Config(in);
                    } catch (Exception e) {
                        Log.e("Bundled config: " + e);
                    }
                }
                final Config result = loaded;
                final InitStatus failureStatus = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        configLoaded(result, failureStatus, listener);
                    }
                });
            }
        }).start();
    }

    private void configLoaded(Config loaded, InitStatus failure, FrameworkInitialisedListener listener) {
        if (loaded == null) {
            listener.onFrameworkInitialised(failure, null);
            return;
        }
        config = loaded;
        long versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("versionCode: " + e);
        }
        if ("false".equals(config.getValue("app", "enabled"))) {
            listener.onFrameworkInitialised(InitStatus.STATUS_DISABLED, config.getValue("app", "disabledMessage"));
        } else if (versionCode < parseLong(config.getValue("app", "minVersionCode"))) {
            listener.onFrameworkInitialised(InitStatus.STATUS_FORCE_UPDATE, null);
        } else if (versionCode < parseLong(config.getValue("app", "otaVersionCode"))
                && config.getValue("app", "otaUrl") != null) {
            JSONObject data = new JSONObject();
            try {
                data.put("versionCode", config.getValue("app", "otaVersionCode"));
                data.put("url", config.getValue("app", "otaUrl"));
            } catch (JSONException e) {
                Log.e("OTA data: " + e);
            }
            listener.onFrameworkInitialised(InitStatus.STATUS_OTA_UPDATE_AVAILABLE, data);
        } else {
            analytics = new Analytics("true".equals(config.getValue("analytics", "standardEvents")));
            frameworkInitialised = true;
            listener.onFrameworkInitialised(InitStatus.STATUS_INITIALISED, null);
        }
    }

    private static long parseLong(String s) {
        try {
            return s != null ? Long.parseLong(s) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stream metadata is handed on this long after it arrives, so it matches the audio being
     * heard: aacDelayMs for AAC streams, ffmpegDelayMs for the others.
     */
    public void setMetadataOffset(int aacDelayMs, int ffmpegDelayMs) {
        aacMetadataDelayMs = aacDelayMs;
        ffmpegMetadataDelayMs = ffmpegDelayMs;
    }

    public int getMetadataOffset(boolean aac) {
        return aac ? aacMetadataDelayMs : ffmpegMetadataDelayMs;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Saved as 1 or 0 under "autoplay".
     */
    public void setAutoPlay(boolean autoPlay) {
        settings.set("autoplay", autoPlay ? 1 : 0);
        settings.save();
    }

    // ---------------------------------------------------------------------------------------------
    // Audio events

    public void addAudioEventListener(AudioEventListener l) {
        if (!audioEventListeners.contains(l)) audioEventListeners.add(l);
    }

    public void removeAudioEventListener(AudioEventListener l) {
        audioEventListeners.remove(l);
    }

    /**
     * Called by the player services on the main thread. NEXT moves the on-demand player on to the
     * next playlist item (or stops it after the last) before listeners hear of it.
     */
    @Override
    public void audioEventReceived(AudioEvent evt) {
        if (evt.type == AudioEvent.AudioType.ON_DEMAND) {
            if (evt.state == PlayerState.PROGRESS) {
                // A tick of the item played before, sent before the service got the new PLAY, is dropped.
                if (onDemandIdx < 0 || onDemandIdx >= playlist.size()
                        || !playlist.get(onDemandIdx).id.equals(evt.data.getString(OnDemandService.EXTRA_ID))) return;
                onDemandPosition = evt.data.getInt("progressMs");
            } else if (evt.state == PlayerState.NEXT) {
                if (onDemandIdx + 1 < playlist.size()) {
                    onDemandIdx++;
                    startOnDemand(0);
                } else {
                    stopOnDemand();
                }
            } else {
                onDemandState = evt.state;
                if (evt.state == PlayerState.STOPPED) onDemandPosition = 0;
            }
        } else if (evt.state != PlayerState.METADATA) {
            streamingState = evt.state;
        }
        for (AudioEventListener l : new ArrayList<>(audioEventListeners)) {
            l.audioEventReceived(evt);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Live streaming

    /**
     * Sets the station to stream; autoPlay starts it.
     */
    public void initStream(String name, String description, String hqUrl, String lqUrl, boolean hq, boolean autoPlay) {
        currentStation = new Station(name, description, hqUrl, lqUrl);
        streamHq = hq;
        if (autoPlay) startStreaming();
    }

    public void startStreaming() {
        if (currentStation == null || streamingServiceClass == null) return;
        String url = currentStation.getValue(streamHq ? "hqUrl" : "lqUrl");
        if (url == null) url = currentStation.getValue(streamHq ? "lqUrl" : "hqUrl");
        startService(streamingIntent(StreamingService.ACTION_PLAY)
                .putExtra(StreamingService.EXTRA_URL, url)
                .putExtra(StreamingService.EXTRA_NAME, currentStation.getValue("name"))
                .putExtra(StreamingService.EXTRA_DESCRIPTION, currentStation.getValue("description"))
                .putExtra(StreamingService.EXTRA_USER_AGENT, userAgent));
    }

    public void stopStreaming() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().stop();
            stopPhonePlayers();
            return;
        }
        if (streamingServiceClass == null || !isPlaying()) return;
        startService(streamingIntent(StreamingService.ACTION_STOP));
    }

    public void pauseResumeLive() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().pauseResume();
            return;
        }
        if (streamingServiceClass == null || !isPlaying()) return;
        startService(streamingIntent(StreamingService.ACTION_PAUSE_RESUME));
    }

    /**
     * Until the cast device first plays in a session the player state is the phone's: a phone
     * player that plays then stops, so that only the cast device is heard.
     */
    protected void stopPhonePlayers() {
        if (AimChromecast.getInstance().hasLoaded()) return;
        if (streamingServiceClass != null && isPlaying()) startService(streamingIntent(StreamingService.ACTION_STOP));
        if (onDemandServiceClass == null || !isOnDemandPlaying()) return;
        if (onDemandServiceBinder != null) onDemandServiceBinder.stop();
        else startService(onDemandIntent(OnDemandService.ACTION_STOP));
    }

    private Intent streamingIntent(String action) {
        return new Intent(streamingServiceClass.getPackage().getName() + action).setClass(this, streamingServiceClass);
    }

    /**
     * True while a live stream is buffering, playing or paused.
     */
    public boolean isPlaying() {
        return isActive(streamingState);
    }

    public boolean isLivePaused() {
        return streamingState == PlayerState.PAUSED;
    }

    public PlayerState getCurrentStreamingState() {
        return streamingState;
    }

    public void setCurrentStreamingState(PlayerState state) {
        streamingState = state;
    }

    public void hideStreamingNotification() {
        NotificationManagerCompat.from(this).cancel(StreamingService.NOTIFICATION_ID);
    }

    /**
     * Re-posts the live notification with the station's name and description while it plays.
     */
    public void updateStreamingNotification() {
        if (!isPlaying() || currentStation == null) return;
        NotificationManagerCompat.from(this).notify(StreamingService.NOTIFICATION_ID,
                StreamingService.buildNotification(this, currentStation.getValue("name"),
                        currentStation.getValue("description")));
    }

    private static boolean isActive(PlayerState state) {
        return state == PlayerState.BUFFERING || state == PlayerState.PLAYING || state == PlayerState.PAUSED
                || state == PlayerState.MUTE_FOR_CALL || state == PlayerState.UNMUTE_CALL_END;
    }

    // ---------------------------------------------------------------------------------------------
    // On demand

    /**
     * Sets the playlist and the item to play; autoPlay starts it.
     */
    public void initOnDemand(ArrayList<OnDemandItem> playlist, int idx, boolean autoPlay) {
        this.playlist = playlist;
        onDemandIdx = idx;
        onDemandStartPosition = 0;
        if (autoPlay) startOnDemand(0);
    }

    /**
     * Plays the current playlist item from positionMs; 0 starts it where seekOnDemand last put it
     * (the start when not sought). While a cast session is connected the item plays on the cast
     * device, where 0 starts it at its stored position.
     */
    public void startOnDemand(int positionMs) {
        if (onDemandServiceClass == null || onDemandIdx < 0 || onDemandIdx >= playlist.size()) return;
        int start = positionMs > 0 ? positionMs : onDemandStartPosition;
        onDemandStartPosition = 0;
        onDemandPosition = start;
        OnDemandItem item = playlist.get(onDemandIdx);
        if (AimChromecast.getInstance().isConnected()) {
            OnDemandInfo info = getOnDemandInfo(item.id);
            stopPhonePlayers();
            AimChromecast.getInstance().loadOnDemand(item, start == 0 && info != null ? info.position : start);
            return;
        }
        startService(onDemandIntent(OnDemandService.ACTION_PLAY)
                .putExtra(OnDemandService.EXTRA_ID, item.id)
                .putExtra(OnDemandService.EXTRA_URL, item.hqUrl != null ? item.hqUrl : item.lqUrl)
                .putExtra(OnDemandService.EXTRA_TITLE, item.title)
                .putExtra(OnDemandService.EXTRA_DESCRIPTION, item.description)
                .putExtra(OnDemandService.EXTRA_POSITION, start));
    }

    /**
     * Stops through the bound service when it is bound, so its STOPPED is handled before the caller
     * goes on (callers clear the playlist next).
     */
    public void stopOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().stop();
            stopPhonePlayers();
            return;
        }
        if (onDemandServiceClass == null || !isOnDemandPlaying()) return;
        if (onDemandServiceBinder != null) onDemandServiceBinder.stop();
        else startService(onDemandIntent(OnDemandService.ACTION_STOP));
    }

    public void pauseResumeOnDemand() {
        if (AimChromecast.getInstance().isConnected()) {
            AimChromecast.getInstance().pauseResume();
            return;
        }
        if (onDemandServiceClass == null || !isOnDemandPlaying()) return;
        startService(onDemandIntent(OnDemandService.ACTION_PAUSE_RESUME));
    }

    /**
     * Seeks while playing; otherwise the next start begins at positionMs.
     */
    public void seekOnDemand(int positionMs) {
        if (isOnDemandPlaying()) {
            onDemandPosition = positionMs;
            if (AimChromecast.getInstance().isConnected()) AimChromecast.getInstance().seek(positionMs);
            else startService(onDemandIntent(OnDemandService.ACTION_SEEK).putExtra(OnDemandService.EXTRA_POSITION, positionMs));
        } else {
            onDemandStartPosition = positionMs;
        }
    }

    public void nextOnDemand() {
        if (onDemandIdx + 1 < playlist.size()) {
            onDemandIdx++;
            startOnDemand(0);
        }
    }

    public void previousOnDemand() {
        if (onDemandIdx > 0) {
            onDemandIdx--;
            startOnDemand(0);
        }
    }

    private Intent onDemandIntent(String action) {
        return new Intent(action).setClass(this, onDemandServiceClass);
    }

    /**
     * True while an on-demand item is buffering, playing or paused.
     */
    public boolean isOnDemandPlaying() {
        return isActive(onDemandState);
    }

    public boolean isOnDemandPaused() {
        return onDemandState == PlayerState.PAUSED;
    }

    public PlayerState getCurrentOnDemandState() {
        return onDemandState;
    }

    public void setCurrentOnDemandState(PlayerState state) {
        onDemandState = state;
    }

    /**
     * Milliseconds into the current on-demand item.
     */
    public long getOnDemandPosition() {
        return onDemandPosition;
    }

    public int getOnDemandPlaylistIdx() {
        return onDemandIdx;
    }

    /**
     * The stored position and duration of an item, or null when it was never played.
     */
    public OnDemandInfo getOnDemandInfo(String onDemandId) {
        return onDemandInfoManager.getOnDemandInfo(onDemandId);
    }

    public void hideOnDemandNotification() {
        NotificationManagerCompat.from(this).cancel(OnDemandService.NOTIFICATION_ID);
    }

    // ---------------------------------------------------------------------------------------------
    // Sleep timer

    /**
     * Stops all playback after secs seconds, counting down sleepTimerSecondsRemaining.
     */
    public void sleep(int secs) {
        handler.removeCallbacks(sleepTask);
        sleepTimerSecondsRemaining = secs;
        handler.postDelayed(sleepTask, 1000);
    }

    public void sleepCancel() {
        handler.removeCallbacks(sleepTask);
        sleepTimerSecondsRemaining = -1;
    }
}
