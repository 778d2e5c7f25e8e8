package com.norrilor.serendipity.internal.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.location.classify.ClassificationFetcher;
import app.location.cluster.ClusterManager;
import app.profile.sync.ProfileSyncer;
import app.sdk.core.internal.location.RunFlags;
import app.sdk.core.internal.storage.SdkStorage;

/**
 * The lifecycle job: clusters the stored locations, classifies the user's area, then syncs and
 * evaluates the profiles. Enqueued by a consumption when a run is due.
 */
public class LifeCycleJobIntentService extends JobIntentService {

    private static final int JOB_ID = 0x5e4e;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LifeCycleJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        long timestamp = intent.getLongExtra("lifecycle_manager_timestamp", System.currentTimeMillis());
        SdkStorage storage = new SdkStorage(this);
        try {
            new ClusterManager(this, storage).processLocations(timestamp);
            new ClassificationFetcher(this, storage).fetch();
            // a failed profile sync asked for a pause; a deleted framework has nothing to sync
            if (storage.isInitialised() && !storage.isBackedOff()) {
                new ProfileSyncer(this, storage).refreshProfiles();
            }
            storage.setLastLifecycleTimestamp(timestamp);
        } finally {
            RunFlags.lifecycleRunning.set(false);
        }
    }
}
