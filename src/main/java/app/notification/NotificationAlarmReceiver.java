/*
 * Receives the broadcast that NotificationSender.schedule set up, reads the action back from the
 * intent, and sends it on a worker thread while goAsync keeps the broadcast open.
 */
package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;

import java.io.IOException;

/**
 * Shows a scheduled action's notification when its alarm fires.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action comes back from the serializable extra that schedule put in; an intent
        // without it does nothing.
        final ContainerAction action = (ContainerAction) intent.getSerializableExtra(NotificationSender.EXTRA_ACTION);
        if (action == null) {
            return;
        }
        final NotificationSender sender = new NotificationSender(context.getApplicationContext(), new SdkStorage(context));
        // goAsync lets the work finish after onReceive returns; the broadcast stays pending until
        // finish is called.
        final PendingResult result = goAsync();
        // the image download must not run on the main thread
        new Thread(() -> {
            try {
                SerendipityNotification.Type type = action.getNotificationType();
                if (type == SerendipityNotification.Type.IMAGE || type == SerendipityNotification.Type.IMAGE_BUTTON) {
                    sender.loadImageAndShow(action);
                } else {
                    sender.showNotification(action);
                }
            } catch (IOException e) {
                // A failed image load marks the action 499, just as the journey path does.
                sender.storage.updateActionStatus(sender.context, action.getActionId(), 499);
            } finally {
                // finish runs in finally, so the broadcast is released even when sending throws.
                result.finish();
            }
        }).start();
    }
}
