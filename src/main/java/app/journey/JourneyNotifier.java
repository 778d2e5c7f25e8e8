/*
 * Runs on the calling thread and does network work for image actions. Each matching action is
 * handed to a NotificationSender built once per call, and a failure on one action marks only that
 * action while the loop goes on.
 */
package app.journey;

import android.content.Context;

import app.notification.NotificationSender;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlNotification;
import com.norrilor.serendipity.internal.lifecycle.journey.ContainerJourney;

import java.io.IOException;

/**
 * Posts the saved journey actions aimed at the destination of the journey in progress, an image
 * type with its downloaded image; an action whose image fails to load is marked 499.
 */
public class JourneyNotifier {

    public void notifyJourney(Context context, SdkStorage storage, ContainerJourney journey) {
        // A missing journey, or one with no set id, has nothing to match, so nothing is sent.
        if (journey == null || journey.getSetId() == null) {
            return;
        }
        NotificationSender sender = new NotificationSender(context, storage);
        for (ContainerAction action : storage.getActions(context, CvcqlAction.Type.JOURNEY,
                ContainerAction.STATUS_ACCEPTED)) {
            CvcqlNotification notification = action.getProfileAction().getCvcqlNotification();
            // Non-journey notifications are skipped before getJourneyAction is read.
            if (notification.isJourneyAction() && journey.getSetId().equals(notification.getJourneyAction().getSetId())) {
                SerendipityNotification.Type type = action.getNotificationType();
                try {
                    if (type == SerendipityNotification.Type.IMAGE || type == SerendipityNotification.Type.IMAGE_BUTTON) {
                        // An action not yet due is scheduled instead of shown, and its image is
                        // fetched when the alarm fires.
                        sender.loadImageAndShow(action);
                    } else {
                        sender.showNotification(action);
                    }
                } catch (IOException e) {
                    // The catch sits inside the loop, so the remaining actions are still sent.
                    storage.updateActionStatus(context, action.getActionId(), 499);
                }
            }
        }
    }
}
