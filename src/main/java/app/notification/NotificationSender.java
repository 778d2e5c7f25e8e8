/*
 * Each send first checks whether the action is due. A due action is built into a notification with
 * an open intent per URI, posted under an id derived from the action, and marked posted in
 * storage. A later action is handed to the alarm manager with the action itself carried in the
 * intent. Image actions go through loadImageAndShow, which downloads and decodes the image into
 * the action before showing it.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.CollectionUtils;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlNotificationButton;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlPayload;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Posts an action's notification in the system tray: at once when it is due within two minutes,
 * otherwise by an alarm at its time (see {@link NotificationAlarmReceiver}).
 */
public class NotificationSender {

    /**
     * Extra key shared with NotificationAlarmReceiver, which reads the action back under it.
     */
    static final String EXTRA_ACTION = "serendipity_action";
    private static final String CHANNEL_ID = "serendipity";
    /**
     * Actions due within this window are shown at once rather than scheduled.
     */
    private static final long DUE_WINDOW_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Used for both the connect and the read timeout of the image download.
     */
    private static final int TIMEOUT_MS = 15000;

    public final Context context;
    public final SdkStorage storage;

    public NotificationSender(Context context, SdkStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    public void showNotification(ContainerAction action) {
        if (!isDue(action.getAbsoluteTimestamp())) {
            schedule(action);
            return;
        }
        CvcqlPayload payload = action.getPayload();
        // An app with no icon (0) falls back to the system info icon, since a notification needs a
        // small icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel())
                .setSmallIcon(context.getApplicationInfo().icon != 0
                        ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.getTitle())
                .setContentText(payload.getMessage())
                .setAutoCancel(true)
                .setContentIntent(open(payload.getUri(), 0));
        Bitmap bitmap = action.getBitmap();
        // A loaded image is shown both as the large icon and as an expanded big picture; otherwise
        // the expanded view shows the full message.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.getMessage()));
        }
        // Buttons take request codes 1, 2 and on after the content intent's 0, so each keeps its
        // own PendingIntent even when the intents are equal, e.g. two buttons that both open the
        // app.
        int requestCode = 1;
        for (CvcqlNotificationButton button : payload.getButtons()) {
            builder.addAction(0, button.getText(), open(button.getUri(), requestCode++));
        }
        // Posting again for the same action reuses the same id, so it replaces the earlier
        // notification.
        NotificationManagerCompat.from(context).notify(notificationId(action), builder.build());
        // The status is set only after notify, so a throw while building leaves the action
        // unposted.
        storage.updateActionStatus(context, action.getActionId(), ContainerAction.STATUS_POSTED);
    }

    /**
     * Downloads the payload's image and shows the notification with it. An action not yet due is
     * scheduled and its image loaded when it is.
     */
    public void loadImageAndShow(ContainerAction action) throws IOException {
        // The image is not downloaded for a later action; the receiver calls this method again
        // when the alarm fires.
        if (!isDue(action.getAbsoluteTimestamp())) {
            schedule(action);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(action.getPayload().getImageUri()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            // decodeStream returns null for data that is not an image; that is turned into an
            // IOException so callers mark the action 499.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + action.getPayload().getImageUri());
            }
            action.setBitmap(bitmap);
        } finally {
            // disconnect runs even when reading or decoding fails.
            connection.disconnect();
        }
        // Time only moves on during the download, so the due check in showNotification passes
        // again and the notification is posted.
        showNotification(action);
    }

    /**
     * A failed image load is reported for an action that is due now, as no later attempt follows.
     */
    public boolean shouldReportFailure(long absoluteTimestamp) {
        // Same test as isDue: true for any timestamp up to two minutes ahead, past ones included.
        return isDue(absoluteTimestamp);
    }

    private static boolean isDue(long absoluteTimestamp) {
        // Example: at now = 1,000,000 ms an action is due when its timestamp is at most 1,120,000,
        // and any past timestamp is due.
        return absoluteTimestamp <= System.currentTimeMillis() + DUE_WINDOW_MS;
    }

    private void schedule(ContainerAction action) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class).putExtra(EXTRA_ACTION, action);
        // The request code is the notification id and FLAG_UPDATE_CURRENT replaces the extras, so
        // scheduling the same action twice keeps one PendingIntent, and AlarmManager.set replaces
        // its earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId(action), intent, flags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; from API 19 the system may
        // deliver alarms set this way later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, action.getAbsoluteTimestamp(), pendingIntent);
    }

    private PendingIntent open(String uri, int requestCode) {
        // An empty uri opens the app itself; if the package has no launch intent, a bare intent
        // aimed at the package is used instead.
        Intent intent = CollectionUtils.isNotEmpty(uri) ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent().setPackage(context.getPackageName());
        }
        // NEW_TASK is needed because the activity is started from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, flags());
    }

    private String channel() {
        // Channels exist from API 26; creating an existing channel again keeps the importance the
        // user chose, so this can run on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Recommendations",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return CHANNEL_ID;
    }

    private static int flags() {
        // FLAG_IMMUTABLE exists from API 23; below that only FLAG_UPDATE_CURRENT is set.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private static int notificationId(ContainerAction action) {
        // Without an action id, the creation time is cast to int, which keeps its low 32 bits,
        // e.g. 4294967301 (2^32 + 5) gives 5.
        return action.getActionId() != null ? action.getActionId().hashCode() : (int) action.getCreatedAt();
    }
}
