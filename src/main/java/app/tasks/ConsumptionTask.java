/*
 * Records a consumption and then either triggers a lifecycle run or refreshes profiles. Consent
 * and initialisation are checked first, with failures reported through the optional listener. Only
 * when both checks pass is the listener told of success and the consumption saved under the
 * consumption lock. A lifecycle job is enqueued when the timestamp makes one due, none is flagged
 * as running, and the network is neither restricted nor unavailable. Otherwise ProfileSyncer
 * refreshes profiles right away.
 */
package app.tasks;

import app.sdk.core.internal.storage.db.DbLocks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norrilor.serendipity.api.SerendipityError;
import com.norrilor.serendipity.api.SerendipityListener;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.service.LifeCycleJobIntentService;

import app.sdk.core.internal.lifecycle.LifecycleTracker;
import app.sdk.core.internal.location.RunFlags;
import app.profile.sync.ProfileSyncer;
import app.sdk.core.internal.storage.database.ConsumptionRecorder;
import app.sdk.core.internal.util.ConnectivityChecker;
import app.sdk.core.internal.util.TimeUtils;

public class ConsumptionTask implements Runnable {
    public final SdkComponents components;
    public final SerendipityListener listener;
    public final Context context;
    public final Consumption consumption;

    public ConsumptionTask(SdkComponents components, SerendipityListener listener, Context context, Consumption consumption) {
        this.components = components;
        this.listener = listener;
        this.context = context;
        this.consumption = consumption;
    }

    /**
     * Saves the consumption after validating Framework initialise and Consent
     */
    @Override
    public void run() {

        // Consent is tested before initialisation, so a store lacking both reports
        // USER_DID_NOT_CONSENT. With a null listener a failed check is silent, and nothing is
        // saved.
        if (!components.store.hasConsent()) {
            if (listener != null) {
                listener.onError(SerendipityError.USER_DID_NOT_CONSENT, "User did not consent");
            }
        } else if (!components.store.isInitialised()) {
            if (listener != null) {
                listener.onError(SerendipityError.NOT_INITIALISED, "Serendipity has not been initialised");
            }
        } else {
            // Success is reported before the save, so the listener hears of it whatever the save
            // or the later steps do.
            if (listener != null) {
                listener.onSuccess();
            }

            //calling lifecycle validation
            LifecycleTracker lifecycleTracker = new LifecycleTracker(context, components.store);
            synchronized (DbLocks.CONSUMPTION_LOCK) {
                new ConsumptionRecorder(context).save(consumption);
            }
            long consumptionTimestamp = consumption.getTimestamp().getTime();
            // A zero or negative timestamp is never due, whatever the last lifecycle timestamp
            // says.
            boolean lifecycleDue = consumptionTimestamp > 0L
                    && TimeUtils.isDue(consumptionTimestamp, lifecycleTracker.store.getLastLifecycleTimestamp())
                    && !RunFlags.lifecycleRunning.get();
            ConnectivityChecker checker = new ConnectivityChecker();
            Context trackerContext = lifecycleTracker.context;
            // API 29 and above also consult the Q-specific restriction check.
            boolean blocked = Build.VERSION.SDK_INT >= 29
                    ? checker.isRestrictedOnAndroidQ(trackerContext) || checker.isRestricted(trackerContext)
                            || checker.isUnavailable(trackerContext)
                    : checker.isRestricted(trackerContext) || checker.isUnavailable(trackerContext);
            if (lifecycleDue && !blocked) {
                // The flag is set before enqueuing, so a consumption arriving meanwhile is not due
                // and refreshes profiles instead.
                RunFlags.lifecycleRunning.set(true);
                LifeCycleJobIntentService.enqueueWork(lifecycleTracker.context,
                        new Intent().putExtra("lifecycle_manager_timestamp", consumptionTimestamp));
            } else {
                new ProfileSyncer(lifecycleTracker.context, lifecycleTracker.store).refreshProfiles();
            }
        }
    }
}
