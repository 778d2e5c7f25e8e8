package app.journey;

import android.content.Context;

import app.notification.NotificationSender;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlNotification;
import com.norrilor.serendipity.internal.lifecycle.journey.ContainerJourney;

/**
 * Posts the saved journey actions aimed at the destination of the journey in progress.
 */
public class JourneyNotifier {

    public void notifyJourney(Context context, SdkStorage storage, ContainerJourney journey) {
        if (journey == null || journey.getSetId() == null) {
            return;
        }
        NotificationSender sender = new NotificationSender(context, storage);
        for (ContainerAction action : storage.getActions(context, CvcqlAction.Type.JOURNEY,
                ContainerAction.STATUS_ACCEPTED)) {
            CvcqlNotification notification = action.getProfileAction().getCvcqlNotification();
            if (notification.isJourneyAction() && journey.getSetId().equals(notification.getJourneyAction().getSetId())) {
                sender.showNotification(action);
            }
        }
    }
}
