/*
 * Streams one live url through a MediaPlayer, chosen by start intents whose action only has to end
 * with one of the action suffixes. The last url, name, description and user agent are static, so a
 * PLAY without extras restarts the last stream for as long as the process lives. Each state change
 * goes straight to MainApplication tagged with the current type field. Once playing, a separate
 * thread opens a second connection to the same url only to read ICY titles, posting each new one
 * to the main handler after the app's metadata offset. release tears down that thread, pending
 * posts and the player.
 */
package com.renvolia.framework.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays a live stream with MediaPlayer. It obeys the intents "&lt;service package&gt;.action.PLAY"
 * (with the stream in the extras, or else the last stream played), ".action.STOP" and
 * ".action.PAUSE_RESUME", and reports each state change to MainApplication as a LIVE (or, for HLS,
 * LIVE_SEEKABLE) AudioEvent. The stream's ICY titles are read alongside and reported as METADATA
 * after the app's metadata offset. Another app taking audio focus for a while mutes it
 * (MUTE_FOR_CALL, then UNMUTE_CALL_END); taking it for good stops it.
 */
public class StreamingService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Suffixes: onStartCommand matches them with endsWith, so a caller can put its own package
     * name in front.
     */
    public static final String ACTION_PLAY = ".action.PLAY";
    public static final String ACTION_STOP = ".action.STOP";
    public static final String ACTION_PAUSE_RESUME = ".action.PAUSE_RESUME";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_USER_AGENT = "userAgent";

    public static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "playback";

    /**
     * Static so they outlive the service instance; all four are replaced only when a PLAY carries
     * EXTRA_URL, so such an intent without a user agent clears the old one.
     */
    private static String lastUrl, lastName, lastDescription, lastUserAgent;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    /**
     * The url the current player was given; play compares it so a repeated PLAY of the same stream
     * does not reconnect.
     */
    private String dataSource;
    private AudioManager audioManager;
    private AudioEvent.AudioType type = AudioEvent.AudioType.LIVE;
    private PlayerState state = PlayerState.IDLE;
    /**
     * Set only by a transient focus loss, so a later focus gain unmutes and reports only when this
     * service had muted itself.
     */
    private boolean mutedForCall;
    /**
     * The running metadata reader; each posted title compares it to drop titles from a reader that
     * has since been replaced.
     */
    private Thread metadataThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        Log.d("StreamingService " + action);
        if (action.endsWith(ACTION_PLAY)) {
            if (intent.hasExtra(EXTRA_URL)) {
                lastUrl = intent.getStringExtra(EXTRA_URL);
                lastName = intent.getStringExtra(EXTRA_NAME);
                lastDescription = intent.getStringExtra(EXTRA_DESCRIPTION);
                lastUserAgent = intent.getStringExtra(EXTRA_USER_AGENT);
            }
            play();
        } else if (action.endsWith(ACTION_STOP)) {
            stop();
        } else if (action.endsWith(ACTION_PAUSE_RESUME)) {
            pauseResume();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void play() {
        if (lastUrl == null) {
            // Nothing has been played yet, so there is nothing to resume; the service ends without
            // sending an event.
            stopSelf();
            return;
        }
        if (mediaPlayer != null) {
            // Same stream: a paused player resumes and any other state, BUFFERING included, is
            // left as it is.
            if (lastUrl.equals(dataSource)) {
                if (state == PlayerState.PAUSED) pauseResume();
                return;
            }
            release();
        }
        // A url such as ".../live.m3u8?token=x" counts as HLS and is reported as LIVE_SEEKABLE;
        // type is set before BUFFERING so every event for this stream carries it.
        type = lastUrl.contains(".m3u8") ? AudioEvent.AudioType.LIVE_SEEKABLE : AudioEvent.AudioType.LIVE;
        startForeground(NOTIFICATION_ID, buildNotification(this, lastName, lastDescription));
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        HashMap<String, String> headers = new HashMap<>();
        if (lastUserAgent != null) headers.put("User-Agent", lastUserAgent);
        try {
            mediaPlayer.setDataSource(this, Uri.parse(lastUrl), headers);
            // Recorded only once setDataSource has accepted the url, so a failed attempt is never
            // treated as the loaded stream.
            dataSource = lastUrl;
            setState(PlayerState.BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("StreamingService can't play " + lastUrl + ": " + e);
            stop();
        }
    }

    private void pauseResume() {
        if (mediaPlayer == null) return;
        if (state == PlayerState.PAUSED) {
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
        } else if (state == PlayerState.PLAYING) {
            mediaPlayer.pause();
            setState(PlayerState.PAUSED);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.STOPPED);
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        // Interrupting only ends the reader's loop at its next check; a read blocked on the socket
        // can still finish, which is why each post also compares metadataThread.
        if (metadataThread != null) metadataThread.interrupt();
        metadataThread = null;
        // Drops every pending METADATA post along with the rest of the handler's queue.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            dataSource = null;
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.PLAYING);
        // Started after PLAYING is sent, so titles follow the PLAYING event; the reader opens its
        // own connection to lastUrl.
        startMetadataReader(lastUrl, lastUserAgent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("StreamingService error " + what + "/" + extra + " on " + lastUrl);
        stop();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A live stream only ends when the connection does.
        stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer == null) return;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stop();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Mutes instead of pausing, so the live connection keeps running and sound returns at
            // the current point of the broadcast.
            mediaPlayer.setVolume(0f, 0f);
            mutedForCall = true;
            sendEvent(PlayerState.MUTE_FOR_CALL, null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && mutedForCall) {
            mediaPlayer.setVolume(1f, 1f);
            mutedForCall = false;
            sendEvent(PlayerState.UNMUTE_CALL_END, null);
            // Sends the current state again after UNMUTE_CALL_END, so listeners learn it anew once
            // the mute ends.
            sendEvent(state, null);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        sendEvent(newState, null);
    }

    private void sendEvent(PlayerState eventState, Bundle data) {
        MainApplication app = MainApplication.getInstance();
        if (app != null) app.audioEventReceived(new AudioEvent(type, eventState, data));
    }

    /**
     * Reads the stream's ICY metadata on a thread of its own; each new title block is reported
     * after the metadata offset.
     */
    private void startMetadataReader(final String url, final String userAgent) {
        metadataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Request.Builder request = new Request.Builder().url(url).header("Icy-MetaData", "1");
                if (userAgent != null) request.header("User-Agent", userAgent);
                try (Response response = Feed.getOkHttpClient().newCall(request.build()).execute()) {
                    // A missing icy-metaint header reads as 0 and ends the reader; a non-numeric
                    // one throws and is logged below.
                    int metaInt = Integer.parseInt(response.header("icy-metaint", "0"));
                    if (metaInt <= 0) return;
                    String contentType = response.header("Content-Type", "");
                    // The offset depends on whether the Content-Type names AAC; it is used as the
                    // postDelayed delay in milliseconds.
                    final int delay = MainApplication.getInstance().getMetadataOffset(contentType.contains("aac"));
                    InputStream in = response.body().byteStream();
                    String last = null;
                    while (!Thread.currentThread().isInterrupted()) {
                        // The stream interleaves metaInt audio bytes with one metadata block; the
                        // audio is discarded because MediaPlayer plays it over its own connection.
                        skipFully(in, metaInt);
                        // The length byte counts 16-byte units, e.g. 2 gives a 32-byte block;
                        // read() returns -1 at end of stream, which makes -16 and ends the reader.
                        int length = in.read() * 16;
                        if (length < 0) return;
                        byte[] block = new byte[length];
                        readFully(in, block);
                        // String.trim drops every char up to U+0020, so the block's NUL padding
                        // goes; a zero-length block becomes empty and, like a repeat of the last
                        // title, is skipped.
                        final String metadata = new String(block, "UTF-8").trim();
                        if (metadata.isEmpty() || metadata.equals(last)) continue;
                        last = metadata;
                        final Thread self = Thread.currentThread();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A reader replaced or released during the delay no longer
                                // matches, so its title is not sent for the new stream.
                                if (metadataThread != self) return;
                                Bundle data = new Bundle();
                                data.putString("metadata", metadata);
                                sendEvent(PlayerState.METADATA, data);
                            }
                        }, delay);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.d("StreamingService metadata reader ended: " + e);
                }
            }
        });
        metadataThread.start();
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip can return 0 before the end; reading one byte tells the two cases apart and
            // still makes progress.
            if (skipped <= 0) {
                if (in.read() < 0) throw new IOException("end of stream");
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // read can return fewer bytes than asked, so the loop continues until the block is
            // full.
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new IOException("end of stream");
            off += n;
        }
    }

    /**
     * The player notification; tapping it opens the app's intro activity.
     */
    public static Notification buildNotification(Context c, String title, String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        // Without an application instance or intro activity the notification has no tap action.
        Class intro = MainApplication.getInstance() != null ? MainApplication.getInstance().getIntroActivity() : null;
        if (intro != null) {
            builder.setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, intro),
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        return builder.build();
    }
}
