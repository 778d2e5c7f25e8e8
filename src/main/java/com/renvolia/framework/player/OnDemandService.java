/*
 * Plays one on-demand item at a time through a MediaPlayer, driven by start intents that
 * onStartCommand routes to play, pauseResume, seek handling and stop. Each state change goes
 * straight to MainApplication as an ON_DEMAND AudioEvent. While the state is PLAYING, progressTask
 * repeats every second on the main-thread handler, saving the position through the binder's
 * OnDemandInfoManager and sending PROGRESS. release frees the player, ends the progress loop and
 * saves the position; it runs before each new item, on stop and on destroy. Bound clients get the
 * binder, which carries the info manager and a direct stop.
 */
package com.renvolia.framework.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.io.IOException;

/**
 * Plays one on-demand item with MediaPlayer: PLAY (the item's id, url, title and description and a
 * start position in the extras), PAUSE_RESUME, SEEK (a position) and STOP intents. It reports its states to MainApplication as
 * ON_DEMAND AudioEvents, PROGRESS (progressMs, durationMs, id) every second while playing, and NEXT
 * when the item has played to its end; the item's position is stored as it plays.
 */
public class OnDemandService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    public static final String ACTION_PLAY = "com.renvolia.framework.ondemand.PLAY";
    public static final String ACTION_STOP = "com.renvolia.framework.ondemand.STOP";
    public static final String ACTION_PAUSE_RESUME = "com.renvolia.framework.ondemand.PAUSE_RESUME";
    public static final String ACTION_SEEK = "com.renvolia.framework.ondemand.SEEK";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";
    /**
     * PLAY uses this as the start position and SEEK as the target, both in milliseconds as
     * MediaPlayer expects.
     */
    public static final String EXTRA_POSITION = "position";

    /**
     * Differs from StreamingService's 1001, so the two players' foreground notifications stay
     * separate.
     */
    public static final int NOTIFICATION_ID = 1002;

    public class OnDemandBinder extends Binder {
        /**
         * Set in onCreate, which runs before any start command or bind, so progressTask and
         * release use it without a null check.
         */
        public OnDemandInfoManager infoManager;

        /**
         * Stops at once: STOPPED reaches the listeners before the caller goes on.
         */
        public void stop() {
            OnDemandService.this.stop();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDemandBinder binder;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private String itemId;
    private int startPosition;
    /**
     * Drives pauseResume, seeking and the progress loop; onCompletion sets it to STOPPED without
     * sending that state.
     */
    private PlayerState state = PlayerState.IDLE;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Ends the once-a-second loop: a run that finds the player paused, stopped or released
            // does not post itself again.
            if (mediaPlayer == null || state != PlayerState.PLAYING) return;
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            // Saves while playing, e.g. 65 s into a 30 min item stores "65000,1800000" under
            // itemId, so a resume point exists even if playback is never stopped cleanly.
            binder.infoManager.updateOnDemandInfo(itemId, position, duration);
            Bundle data = new Bundle();
            data.putInt("progressMs", position);
            data.putInt("durationMs", duration);
            data.putString(EXTRA_ID, itemId);
            sendEvent(PlayerState.PROGRESS, data);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        binder = new OnDemandBinder();
        binder.infoManager = new OnDemandInfoManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, becomes the empty string, which falls to the
        // default branch and only returns.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        Log.d("OnDemandService " + action);
        switch (action) {
            case ACTION_PLAY:
                play(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_DESCRIPTION), intent.getIntExtra(EXTRA_POSITION, 0));
                break;
            case ACTION_PAUSE_RESUME:
                pauseResume();
                break;
            case ACTION_SEEK:
                // While BUFFERING the player is not prepared yet, so the target replaces
                // startPosition instead and onPrepared seeks there once preparation ends.
                if (mediaPlayer != null && state != PlayerState.BUFFERING) {
                    mediaPlayer.seekTo(intent.getIntExtra(EXTRA_POSITION, 0));
                } else {
                    startPosition = intent.getIntExtra(EXTRA_POSITION, 0);
                }
                break;
            case ACTION_STOP:
                stop();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void play(String id, String url, String title, String description, int position) {
        // Frees any previous item first, which also saves its position if it was playing or
        // paused.
        release();
        itemId = id;
        startPosition = position;
        startForeground(NOTIFICATION_ID, StreamingService.buildNotification(this, title, description));
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(url);
            // Set only after setDataSource succeeds, so a bad url goes straight to STOPPED through
            // the catch without a BUFFERING event.
            setState(PlayerState.BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("OnDemandService can't play " + url + ": " + e);
            stop();
        }
    }

    private void pauseResume() {
        if (mediaPlayer == null) return;
        if (state == PlayerState.PAUSED) {
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
            // Clears a progress run still pending from before the pause, so resuming within the
            // same second does not start a second loop.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        } else if (state == PlayerState.PLAYING) {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.STOPPED);
        stopForeground(true);
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            // Only a prepared player has a real position and duration; saving during BUFFERING
            // would overwrite the stored resume point.
            if (state == PlayerState.PLAYING || state == PlayerState.PAUSED) {
                binder.infoManager.updateOnDemandInfo(itemId, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies the PLAY position or a SEEK that arrived while buffering; 0 means start from the
        // beginning.
        if (startPosition > 0) mp.seekTo(startPosition);
        mp.start();
        setState(PlayerState.PLAYING);
        handler.post(progressTask);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("OnDemandService error " + what + "/" + extra);
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and send NEXT.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stores the duration as the position, e.g. "1800000,1800000", recording that the item was
        // played to its end.
        binder.infoManager.updateOnDemandInfo(itemId, mp.getDuration(), mp.getDuration());
        handler.removeCallbacks(progressTask);
        mediaPlayer.release();
        mediaPlayer = null;
        audioManager.abandonAudioFocus(this);
        // Set directly rather than through setState, so listeners get NEXT but no STOPPED event.
        state = PlayerState.STOPPED;
        sendEvent(PlayerState.NEXT, null);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlayerState.PLAYING) {
            pauseResume();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        sendEvent(newState, null);
    }

    private void sendEvent(PlayerState eventState, Bundle data) {
        MainApplication app = MainApplication.getInstance();
        // Events are dropped when MainApplication has no instance.
        if (app != null) app.audioEventReceived(new AudioEvent(AudioEvent.AudioType.ON_DEMAND, eventState, data));
    }
}
