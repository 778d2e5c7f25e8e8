/*
 * Handles Firebase Cloud Messaging callbacks for the app: a refreshed token is stored in the app's
 * Settings, and an incoming message is turned into a system notification. onNewToken saves the
 * token under "fcmToken", and onMessageReceived reads it back to hand to the Serendipity SDK. Each
 * received message is offered to that SDK first, and only messages it does not claim reach the
 * local path. On the local path a data payload wins over a notification payload, and both end in
 * sendNotification, which builds a tapped-to-open launch intent carrying an optional deep link.
 */
package com.bratebex.listen.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bratebex.listen.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrilor.serendipity.api.Serendipity;
import com.renvolia.framework.model.Settings;

import java.util.Map;

public class BauerFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = BauerFirebaseMessagingService.class.getSimpleName();

    /**
     * Called with a new registration token; the token is kept in Settings so later messages can
     * pass it on.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "FCM onNewToken()");
        Log.d(TAG, "FCM Refreshed token: " + s);
        Settings settings = new Settings();
        // Settings are loaded under the app name, the same key onMessageReceived uses, so the
        // token saved here is the one it reads back.
        settings.load(this, getString(R.string.app_name));
        settings.set("fcmToken", s);
        settings.save();
    }

    /**
     * Runs for each incoming message; at most one local notification is posted per message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM onMessageReceived()");

        Log.d(TAG, "FCM From: " + remoteMessage.getFrom());

        // Messages of the embedded Serendipity SDK are handled by the SDK, which also keeps the token.
        Settings settings = new Settings();
        settings.load(this, getString(R.string.app_name));
        // A true result means the SDK consumed the message, so no local notification is shown for
        // it.
        if (new Serendipity(this).onMessageReceived(remoteMessage.getData(), settings.getString("fcmToken"))) {
            return;
        }

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Any non-empty data map takes this branch, so a notification payload sent alongside data
        // is ignored; keys missing from the map come through as null title, text or link.
        if (data != null && data.size() > 0) {
            Log.d(TAG, "FCM Message data payload: " + data.toString());
            String title = data.get("title");
            String message = data.get("message");
            String url = data.get("url");
            Log.d(TAG, "FCM title: " + title);
            Log.d(TAG, "FCM message: " + message);
            Log.d(TAG, "FCM url: " + url);
            sendNotification(title,message,url);

        } else {
            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                Log.d(TAG, "FCM Title: " + notification.getTitle());
                Log.d(TAG, "FCM Body: " + notification.getBody());
                Log.d(TAG, "FCM ClickAction: " + notification.getClickAction());
                // The click action doubles as the deep link, so it ends up as the "url" extra on
                // the launch intent.
                sendNotification(notification.getTitle(),notification.getBody(),notification.getClickAction());
            } else {
                Log.e(TAG, "FCM notification == null");
            }
        }
    }

    /**
     * Only logs before deferring to the superclass; no local state is cleared.
     */
    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "FCM onDeletedMessages()");
        super.onDeletedMessages();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, String deepLinkUrl) {
        Log.e(TAG, "FCM sendNotification()");
        // The channel id equals the app name, matching the channel registered below on Android O
        // and later.
        String channelId = getString(R.string.app_name);
        // Relaunches this app's own launcher activity; CLEAR_TOP reuses an existing instance
        // instead of stacking a new one.
        Intent startActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra is added only when a link exists, so the activity sees no "url" key for plain
        // messages.
        if (deepLinkUrl != null) {
            startActivityIntent.putExtra("url", deepLinkUrl);
        }
        // FLAG_ONE_SHOT lets this pending intent be sent only once. Tapping a second time does not
        // relaunch through it. FLAG_UPDATE_CURRENT puts this message's link into the pending
        // intent an earlier message's notification still holds.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, startActivityIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.status)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering the channel on every message does not duplicate it, because the system
            // keeps one channel per id.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
