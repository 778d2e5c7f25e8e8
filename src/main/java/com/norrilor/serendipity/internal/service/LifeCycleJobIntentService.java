package com.norrilor.serendipity.internal.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import app.location.classify.ClassificationFetcher;
import app.location.cluster.ClusterManager;
import app.profile.sync.ProfileSyncer;
import app.sdk.core.internal.dbscan.GeoProjector;
import app.sdk.core.internal.location.RunFlags;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.LocationStore;

/**
 * The lifecycle job: stores the device's last known location (with consent and the location
 * permission), clusters the stored locations, classifies the user's area, then syncs and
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
            if (storage.hasConsent() && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location fix = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (fix != null) {
                    GeoProjector projector = new GeoProjector();
                    synchronized (DbLocks.locationLock) {
                        new LocationStore(this).insertLocation(fix.getLatitude(), fix.getLongitude(),
                                projector.projectLatitude(fix.getLatitude()),
                                projector.projectLongitude(fix.getLongitude()), fix.getTime());
                    }
                }
            }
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
