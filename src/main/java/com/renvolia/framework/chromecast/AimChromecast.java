/*
 * Drives Google Cast playback for the player and turns the cast device's status into the app's
 * audio events. The session listener registers the media callback and progress listener when a
 * session starts or resumes, removes them when it ends, and each time resets the loaded flag and
 * notifies observers. loadLive and loadOnDemand set onDemandId before loading, so progress is
 * stored and sent only for an episode. The control methods act on the current session's client, so
 * they need a connected session; MainApplication checks isConnected before calling them.
 */
package com.renvolia.framework.chromecast;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;

/**
 * Google Cast through the cast framework. Initialised when the framework's CastContext can be had
 * (it can't without Google Play services; casting is then off and isConnected() stays false).
 * Observers hear Boolean.TRUE when a cast session starts and Boolean.FALSE when it ends; audio
 * event listeners, MainApplication first, hear the cast player's states and, as the on-demand
 * service sends them, an episode's PROGRESS, whose position is stored. While a session is connected
 * the player plays, stops and pauses on the cast device.
 */
public class AimChromecast extends Observable {

    /**
     * Created on the first getInstance call and kept for the process's life.
     */
    private static AimChromecast instance;

    /**
     * Stays null when the constructor's set-up threw; isInitialised and isConnected then report
     * false and the menu item is hidden.
     */
    private CastContext castContext;
    /**
     * Delivered in insertion order by send, so MainApplication, added in the constructor, always
     * hears an event first.
     */
    private final ArrayList<AudioEventListener> audioEventListeners = new ArrayList<>();
    /**
     * Stores each episode's last position and duration under its id, as progress ticks arrive.
     */
    private final OnDemandInfoManager infoManager = new OnDemandInfoManager(MainApplication.getInstance());
    /** Whether something was loaded on the cast device in this session; the episode's id while one is. */
    private boolean loaded;
    /**
     * Null while a live stream is loaded, which turns the progress listener into a no-op.
     */
    private String onDemandId;

    /**
     * Only start, resume and end matter: a resumed session counts as connected, so the callbacks
     * are registered again after a resume.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        public void onSessionStarted(CastSession s, String sessionId) { sessionChanged(s, true); }
        public void onSessionResumed(CastSession s, boolean wasSuspended) { sessionChanged(s, true); }
        public void onSessionEnded(CastSession s, int error) { sessionChanged(s, false); }
        public void onSessionStarting(CastSession s) { }
        public void onSessionStartFailed(CastSession s, int error) { }
        public void onSessionEnding(CastSession s) { }
        public void onSessionResuming(CastSession s, String sessionId) { }
        public void onSessionResumeFailed(CastSession s, int error) { }
        public void onSessionSuspended(CastSession s, int reason) { }
    };

    private final RemoteMediaClient.Callback mediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // The player's state is read from the current session's client on every status change
            // rather than from the callback.
            RemoteMediaClient client = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
            // Before anything is loaded there is no media info, so no event is sent.
            if (client == null || client.getMediaInfo() == null) return;
            PlayerState state;
            switch (client.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING: state = PlayerState.PLAYING; break;
                case MediaStatus.PLAYER_STATE_PAUSED: state = PlayerState.PAUSED; break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING: state = PlayerState.BUFFERING; break;
                // Idle and any unknown state count as stopped.
                default: state = PlayerState.STOPPED; break;
            }
            // The stream type set at load picks the event type: STREAM_TYPE_LIVE from loadLive
            // gives LIVE, BUFFERED from loadOnDemand gives ON_DEMAND.
            send(new AudioEvent(client.getMediaInfo().getStreamType() == MediaInfo.STREAM_TYPE_LIVE
                    ? AudioEvent.AudioType.LIVE : AudioEvent.AudioType.ON_DEMAND, state, null));
        }
    };

    private final RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            if (onDemandId == null) return;
            // Milliseconds are narrowed to int, which holds up to about 24.8 days.
            infoManager.updateOnDemandInfo(onDemandId, (int) progressMs, (int) durationMs);
            Bundle data = new Bundle();
            // MainApplication reads "progressMs" and compares the EXTRA_ID value with the current
            // playlist item's id, dropping ticks of any other item.
            data.putInt("progressMs", (int) progressMs);
            data.putInt("durationMs", (int) durationMs);
            data.putString(OnDemandService.EXTRA_ID, onDemandId);
            send(new AudioEvent(AudioEvent.AudioType.ON_DEMAND, PlayerState.PROGRESS, data));
        }
    };

    private AimChromecast() {
        // Added before any other listener so the app's player state is updated before others hear
        // an event.
        audioEventListeners.add(MainApplication.getInstance());
        try {
            castContext = CastContext.getSharedInstance(MainApplication.getInstance());
            // Registered once, for the lifetime of the instance.
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        } catch (RuntimeException e) {
            Log.d("AimChromecast: casting unavailable (" + e.getMessage() + ")");
            castContext = null;
        }
    }

    /**
     * Synchronized so two threads calling first still get a single instance.
     */
    public static synchronized AimChromecast getInstance() {
        if (instance == null) instance = new AimChromecast();
        return instance;
    }

    public boolean isInitialised() {
        return castContext != null;
    }

    public boolean isConnected() {
        // A session that exists but is not yet connected counts as not connected.
        return castContext != null && castContext.getSessionManager().getCurrentCastSession() != null
                && castContext.getSessionManager().getCurrentCastSession().isConnected();
    }

    /**
     * Turns the menu item into the cast button; without casting the item is hidden.
     */
    public void addMediaRouterButton(Menu menu, int menuItemId) {
        if (castContext != null) {
            CastButtonFactory.setUpMediaRouteButton(MainApplication.getInstance(), menu, menuItemId);
        } else {
            MenuItem item = menu.findItem(menuItemId);
            if (item != null) item.setVisible(false);
        }
    }

    /**
     * Whether the session has played something here yet; until then the app's player state is the phone's.
     */
    public boolean hasLoaded() {
        return loaded;
    }

    public void addAudioEventListener(AudioEventListener l) {
        // A listener already present is not added twice.
        if (!audioEventListeners.contains(l)) audioEventListeners.add(l);
    }

    public void removeAudioEventListener(AudioEventListener l) {
        audioEventListeners.remove(l);
    }

    /**
     * Plays the live stream url on the cast device, with the station's name and description.
     */
    public void loadLive(String url, String name, String description) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, name);
        metadata.putString(MediaMetadata.KEY_SUBTITLE, description);
        // Cleared before loading so ticks from the live stream are not stored against the last
        // episode.
        onDemandId = null;
        // Live streams always start at position 0.
        load(new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_LIVE).setMetadata(metadata).build(), 0);
    }

    /**
     * Plays the item's cast url on the cast device from positionMs, with its cast metadata and data.
     */
    public void loadOnDemand(OnDemandItem item, long positionMs) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        // Every custom metadata entry is copied as a string value.
        for (Map.Entry<String, String> e : item.chromecastCustomMetadata.entrySet()) metadata.putString(e.getKey(), e.getValue());
        // Set before the load so the first progress tick is stored under this episode.
        onDemandId = item.id;
        load(new MediaInfo.Builder(item.remoteUrlForChromecast).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(item.mimeType).setMetadata(metadata).setCustomData(item.chromecastCustomData).build(), positionMs);
    }

    public void stop() {
        remoteMediaClient().stop();
    }

    public void pauseResume() {
        remoteMediaClient().togglePlayback();
    }

    public void seek(long positionMs) {
        remoteMediaClient().seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
    }

    private void load(MediaInfo media, long positionMs) {
        // Set before the load request whether or not it succeeds; reset only by sessionChanged.
        loaded = true;
        // Playback starts on its own, at positionMs.
        remoteMediaClient().load(media, new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(positionMs).build());
    }

    private void send(AudioEvent evt) {
        // Iterates a copy, so a listener may add or remove listeners while an event is delivered.
        for (AudioEventListener l : new ArrayList<>(audioEventListeners)) l.audioEventReceived(evt);
    }

    private RemoteMediaClient remoteMediaClient() {
        // Needs a current cast session, so every caller must run while connected.
        return castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    private void sessionChanged(CastSession session, boolean connected) {
        RemoteMediaClient client = session.getRemoteMediaClient();
        // Reset on each start, resume and end, so hasLoaded covers only the current session.
        loaded = false;
        if (client != null) {
            if (connected) {
                client.registerCallback(mediaCallback);
                // Progress is reported every 1000 ms while connected.
                client.addProgressListener(progressListener, 1000);
            } else {
                client.unregisterCallback(mediaCallback);
                client.removeProgressListener(progressListener);
            }
        }
        // Without setChanged, Observable's notifyObservers would tell no one.
        setChanged();
        notifyObservers(connected);
    }
}
