package com.renvolia.framework.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

/**
 * Owns the app's one media session, which Android Auto and the system media controls talk to.
 */
public class MediaSessionHandler {

    private static MediaSessionHandler instance;

    private final Context context;
    private final MediaSessionCompat mediaSession;

    private MediaSessionHandler(Context c) {
        context = c.getApplicationContext();
        mediaSession = new MediaSessionCompat(context, "AimFramework");
    }

    public static synchronized MediaSessionHandler getInstance(Context c) {
        if (instance == null) instance = new MediaSessionHandler(c);
        return instance;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
        mediaSession.setQueue(queue);
    }

    /**
     * Media buttons pressed while no session is active go to this broadcast receiver. The pending
     * intent is mutable, so the key event Android fills in when it sends it arrives.
     */
    public void setMediaButtonReceiver(Class receiverClass) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, receiverClass);
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
}
