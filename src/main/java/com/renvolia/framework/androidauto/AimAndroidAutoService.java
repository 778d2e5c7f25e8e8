/*
 * Runs the Android Auto media browser service on top of the framework's MainApplication players.
 * The first root request starts the framework and then the app. Browse requests that arrive before
 * the app is ready, or before their children are in, are queued as runnables and replayed when the
 * subclass calls appInitialised or executePendingOperations. Media session commands are mapped
 * onto MainApplication calls and onto a play queue tracked by nowPlayingQueue and
 * mCurrentIndexOnQueue. Player AudioEvents become session playback state and now-playing metadata,
 * built from the subclass's text and images.
 */
package com.renvolia.framework.androidauto;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.MediaSessionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Android Auto media browser service over the framework's players. The subclass builds the browse
 * tree (getChildren) and turns picks into live stations (S) or on-demand items (O); this class
 * starts the framework and the app on first use, holds browse requests until the app is ready,
 * answers the media session's commands and keeps the session's playback state and metadata in
 * step with the players' AudioEvents.
 */
public abstract class AimAndroidAutoService<S, O extends OnDemandItem> extends MediaBrowserServiceCompat
        implements Observer, AudioEventListener {

    private static final String MEDIA_ID_ROOT = "__ROOT__";

    protected String configUrl;
    protected int configResId;

    /**
     * Index into nowPlayingQueue's items. Skip commands move it, and it is also sent as the active
     * queue item id, so the code treats queue ids and indexes as the same number.
     */
    protected int mCurrentIndexOnQueue = 0;
    protected QueueHelper.QueueWrapper nowPlayingQueue = new QueueHelper.QueueWrapper();
    /**
     * Maps media id to the metadata of the list last loaded by the subclass; play() builds a queue
     * from it when there is none.
     */
    protected Map<String, MediaMetadataCompat> mCurrentList;

    private MediaSessionCompat mediaSession;
    /**
     * Browse requests waiting for the app; each entry re-runs sendChildren for one parent id and
     * its result.
     */
    private final ArrayList<Runnable> pendingOperations = new ArrayList<>();
    /**
     * True from the root request that starts initialisation until the app is ready or the
     * framework fails, so repeated root requests do not start it twice.
     */
    private boolean initialising = false;
    private TextToSpeech textToSpeech;

    protected abstract boolean isAppInitialised();

    protected abstract void initialiseApp();

    /**
     * The children of a node; first is true when they are sent later, through
     * executePendingOperations().
     */
    protected abstract Pair<Boolean, List<MediaBrowserCompat.MediaItem>> getChildren(String parentMediaId);

    protected abstract String getNowPlayingImage();

    protected abstract String getODNowPlayingImage();

    /**
     * {title, subtitle} of the live station playing.
     */
    protected abstract Pair<String, String> getNowPlayingText();

    protected abstract Pair<String, String> getODNowPlaying();

    protected abstract void playRequestFromQueue(String musicId, QueueHelper.QueueWrapper queue, String musicType);

    protected abstract void playFromMediaId(String mediaId, Bundle extras);

    protected abstract int getOnDemandStartPosition(O item);

    protected abstract void search(String query, Bundle extras);

    protected abstract void onPageView(String page);

    protected abstract void addCustomActions(PlaybackStateCompat.Builder builder);

    protected abstract Context getContext();

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is taken from MediaSessionHandler and its token published, so browser
        // clients can reach it; this service then installs its own callback on it.
        mediaSession = MediaSessionHandler.getInstance(this).getMediaSession();
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                playFromMediaId(mediaId, extras);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                search(query, extras);
            }

            @Override
            public void onSkipToQueueItem(long id) {
                playQueueItem((int) id);
            }

            @Override
            public void onSkipToNext() {
                playQueueItem(mCurrentIndexOnQueue + 1);
            }

            @Override
            public void onSkipToPrevious() {
                // At index 0 this asks for -1, which playQueueItem ignores, so skipping back from
                // the first item does nothing; skipping next past the end is likewise ignored.
                playQueueItem(mCurrentIndexOnQueue - 1);
            }

            @Override
            public void onPause() {
                MainApplication app = MainApplication.getInstance();
                // While on-demand audio plays, pause toggles it through pauseResumeOnDemand; live
                // audio is stopped rather than paused.
                if (app.isOnDemandPlaying()) app.pauseResumeOnDemand();
                else app.stopStreaming();
            }

            @Override
            public void onStop() {
                // Stops both players, since either may be the one playing.
                MainApplication.getInstance().stopOnDemand();
                MainApplication.getInstance().stopStreaming();
            }
        });
        mediaSession.setActive(true);
        // Registered here and removed in onDestroy, so the session follows player events for as
        // long as the service lives.
        MainApplication.getInstance().addAudioEventListener(this);
    }

    @Override
    public void onDestroy() {
        MainApplication.getInstance().removeAudioEventListener(this);
        if (textToSpeech != null) textToSpeech.shutdown();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A failed framework start clears initialising, so the next root request tries again. The
        // root is returned either way, and its children wait in pendingOperations until the app is
        // ready.
        if (!isAppInitialised() && !initialising) {
            initialising = true;
            initialiseFramework();
        }
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching before returning lets a held request send its result later; a request answered
        // at once needs no detach.
        if (!sendChildren(parentId, result)) result.detach();
    }

    /**
     * Sends the children when the app is ready and they are in; otherwise holds the request until
     * executePendingOperations() and returns false.
     */
    private boolean sendChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (isAppInitialised()) {
            Pair<Boolean, List<MediaBrowserCompat.MediaItem>> children = getChildren(parentId);
            // A first value of true means the subclass is still fetching, so the request is held
            // just as when the app is not ready.
            if (!children.first) {
                onPageView(parentId);
                result.sendResult(children.second);
                return true;
            }
        }
        // If the app is still not ready when this runs, sendChildren queues itself again, so a
        // request waits until it can be answered.
        pendingOperations.add(new Runnable() {
            @Override
            public void run() {
                sendChildren(parentId, result);
            }
        });
        return false;
    }

    /**
     * Loads the config from configUrl (or configResId), then initialises the app.
     */
    protected void initialiseFramework() {
        MainApplication app = MainApplication.getInstance();
        // When the framework is already up, only the app start runs. Otherwise the config location
        // is set before initFramework, which reports back through the listener.
        if (app.frameworkInitialised) {
            initialiseApp();
            return;
        }
        app.setConfigLocation(configUrl, configResId);
        app.initFramework(new MainApplication.FrameworkInitialisedListener() {
            @Override
            public void onFrameworkInitialised(MainApplication.InitStatus status, Object data) {
                Log.d("AimAndroidAutoService framework: " + status);
                // Any status other than STATUS_INITIALISED ends this attempt without starting the
                // app.
                if (status == MainApplication.InitStatus.STATUS_INITIALISED) initialiseApp();
                else initialising = false;
            }
        });
    }

    /**
     * Called by the subclass once the app's data is in: answers the held browse requests.
     */
    protected void appInitialised() {
        initialising = false;
        executePendingOperations();
        updateMetadata(getCurrentMetadata());
    }

    protected void executePendingOperations() {
        // Copies and clears before running because a run can add itself back; those re-added
        // entries wait for the next call instead of looping here.
        ArrayList<Runnable> operations = new ArrayList<>(pendingOperations);
        pendingOperations.clear();
        for (Runnable operation : operations) operation.run();
    }

    /**
     * Makes queue (of MediaMetadataCompat) the play queue, tagged with mediaId, from its start.
     */
    protected void preLoadQueue(ArrayList queue, String mediaId) {
        ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
        // The list must hold only MediaMetadataCompat items, since each element is cast to that
        // type.
        for (Object track : queue) tracks.add((MediaMetadataCompat) track);
        nowPlayingQueue.setPlayingQueue(QueueHelper.convertToQueue(tracks));
        nowPlayingQueue.setMediaId(mediaId);
        // A new queue always starts at its first item, and the session is given the queue so the
        // car can show it.
        mCurrentIndexOnQueue = 0;
        mediaSession.setQueue(nowPlayingQueue.getPlayingQueue());
    }

    @Override
    public void update(Observable o, Object data) {
        Log.d("AimAndroidAutoService update(" + o.getClass().getSimpleName() + ")");
    }

    /**
     * Starts the live stream the app has set up for this station.
     */
    protected void handlePlayLiveRequest(S content) {
        MainApplication.getInstance().startStreaming();
        updateMetadata(getCurrentMetadata());
    }

    /**
     * Plays the item on its own, from the subclass's start position for it.
     */
    protected void handlePlayODRequest(O content) {
        if (content == null) return;
        MainApplication app = MainApplication.getInstance();
        ArrayList<OnDemandItem> playlist = new ArrayList<>();
        playlist.add(content);
        // The item plays as a one-item playlist at index 0, with playlistIdx set to match, from
        // the position the subclass gives for it.
        app.initOnDemand(playlist, 0, false);
        app.playlistIdx = 0;
        app.startOnDemand(getOnDemandStartPosition(content));
    }

    protected MediaMetadataCompat getCurrentContentMetaData(String mediaId) {
        return mCurrentList != null ? mCurrentList.get(mediaId) : null;
    }

    /**
     * What plays now (on demand when an item plays, else live); null when the subclass has no text.
     */
    protected MediaMetadataCompat getCurrentMetadata() {
        boolean onDemand = MainApplication.getInstance().isOnDemandPlaying();
        // Text and image are chosen as on-demand or live by what plays now. A null text means no
        // metadata, which updateMetadata then skips.
        Pair<String, String> text = onDemand ? getODNowPlaying() : getNowPlayingText();
        if (text == null) return null;
        String image = onDemand ? getODNowPlayingImage() : getNowPlayingImage();
        return MetaDataHelper.createNowPlayingMediaMetaData(null, text.second, 0, image, text.first);
    }

    protected void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) mediaSession.setMetadata(metadata);
    }

    /**
     * Says text aloud (the car's answer to a voice search).
     */
    protected void speak(final String text) {
        if (textToSpeech != null) {
            // QUEUE_FLUSH drops anything still being spoken, so only the latest answer is heard.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            return;
        }
        // The engine is made on first use and speaks in onInit once ready; later calls reuse it,
        // and onDestroy shuts it down.
        textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        });
    }

    /**
     * Resumes what is paused, else plays the current queue item (the first item of the list last
     * browsed when there is no queue yet).
     */
    private void play() {
        MainApplication app = MainApplication.getInstance();
        // Paused on-demand audio is resumed before paused live audio; only when neither is paused
        // does the queue play.
        if (app.isOnDemandPaused()) {
            app.pauseResumeOnDemand();
        } else if (app.isLivePaused()) {
            app.pauseResumeLive();
        } else {
            if ((nowPlayingQueue.getPlayingQueue() == null || nowPlayingQueue.getPlayingQueue().isEmpty())
                    && mCurrentList != null && !mCurrentList.isEmpty()) {
                // The new queue keeps the current media id and, through preLoadQueue, restarts at
                // index 0, so play starts the first item in the map's iteration order.
                preLoadQueue(new ArrayList<>(mCurrentList.values()), nowPlayingQueue.getMediaId());
            }
            playQueueItem(mCurrentIndexOnQueue);
        }
    }

    private void playQueueItem(int index) {
        ArrayList<MediaSessionCompat.QueueItem> queue = nowPlayingQueue.getPlayingQueue();
        // A missing queue or an out-of-range index leaves the current index and playback
        // unchanged.
        if (queue == null || index < 0 || index >= queue.size()) return;
        mCurrentIndexOnQueue = index;
        // MediaIDHelper splits the queue item's media id into the music id and type that the
        // subclass plays.
        String mediaId = queue.get(index).getDescription().getMediaId();
        playRequestFromQueue(MediaIDHelper.extractMusicIDFromMediaID(mediaId), nowPlayingQueue,
                MediaIDHelper.extractMusicTypeFromMediaID(mediaId));
    }

    /**
     * Mirrors the players' states into the media session.
     */
    @Override
    public void audioEventReceived(AudioEvent evt) {
        // Progress ticks are dropped, so the session is not rebuilt on every position update.
        if (evt.state == PlayerState.PROGRESS) return;
        if (evt.state == PlayerState.PLAYING || evt.state == PlayerState.METADATA) {
            updateMetadata(getCurrentMetadata());
            // A metadata change refreshes only the shown text and leaves the playback state as it
            // was.
            if (evt.state == PlayerState.METADATA) return;
        }
        int state;
        // MUTE_FOR_CALL shows as paused and UNMUTE_CALL_END as playing, so the car reflects a call
        // muting the audio; states not listed become STATE_NONE.
        switch (evt.state) {
            case BUFFERING: state = PlaybackStateCompat.STATE_BUFFERING; break;
            case PLAYING:
            case UNMUTE_CALL_END: state = PlaybackStateCompat.STATE_PLAYING; break;
            case PAUSED:
            case MUTE_FOR_CALL: state = PlaybackStateCompat.STATE_PAUSED; break;
            case NEXT: state = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT; break;
            case STOPPED: state = PlaybackStateCompat.STATE_STOPPED; break;
            default: state = PlaybackStateCompat.STATE_NONE; break;
        }
        // Only on-demand audio reports a position; live audio is marked unknown, and the playback
        // speed is fixed at 1.
        long position = evt.type == AudioEvent.AudioType.ON_DEMAND
                ? MainApplication.getInstance().getOnDemandPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, position, 1f)
                .setActiveQueueItemId(mCurrentIndexOnQueue);
        // The subclass adds its own actions to the same builder before the state is published.
        addCustomActions(builder);
        mediaSession.setPlaybackState(builder.build());
    }
}
