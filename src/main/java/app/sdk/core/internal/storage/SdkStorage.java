/*
 * Most settings are single preference keys read with a fixed default, so an unset key reads as
 * false, 0 or the default cluster radius. Session state is one JSON copy of FrameworkData plus the
 * IS_INITIALISED flag, changed here through saveSession, clearSession, endSession and wipe.
 * Counters, errors and actions go to SQLite through SdkDatabase, and TokenFetcher later reads and
 * deletes them there. POI and cluster access is serialised on locks from DbLocks.
 */
package app.sdk.core.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.sdk.core.internal.storage.db.ClusterTable;
import app.sdk.core.internal.storage.db.DbLocks;
import app.sdk.core.internal.storage.db.PoiDao;
import app.sdk.core.internal.storage.db.SdkDatabase;
import app.sdk.core.internal.storage.preferences.PreferenceStore;
import app.sdk.core.internal.util.ClusterDefaults;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.lifecycle.journey.ContainerJourney;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's persistence: settings and session in {@link #preferences}, everything else in the
 * database. Cheap to build; the database opens on first use.
 */
public class SdkStorage {

    private static final String TAG = "SdkStorage";
    /**
     * The host app's manifest meta-data that holds the SDK server's base URL.
     */
    public static final String BASE_URL_META_DATA = "com.norrilor.serendipity.BASE_URL";

    private static final Gson GSON = new Gson();

    /**
     * Public, so other classes read and write keys directly.
     */
    public final PreferenceStore preferences;
    private final Context context;

    public SdkStorage(Context context) {
        // The application context is kept so the store does not hold on to the caller's context.
        // The caller's own context is used when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = new PreferenceStore(this.context);
    }

    /**
     * The SDK server's base URL, from the host app's manifest meta-data; null when it has none.
     */
    public String getBaseUrl() {
        // The ApplicationInfo from the context may lack metaData, so the second lookup asks the
        // package manager explicitly with GET_META_DATA. The manifest is read on every call.
        Bundle metaData = context.getApplicationInfo().metaData;
        if (metaData == null) {
            try {
                metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                metaData = null;
            }
        }
        return metaData != null ? metaData.getString(BASE_URL_META_DATA) : null;
    }

    public boolean isInitialised() {
        return preferences.getBoolean("IS_INITIALISED", false);
    }

    public boolean hasConsent() {
        return preferences.getBoolean("IS_USER_CONSENT_GRANTED", false);
    }

    public FrameworkData getFrameworkData() {
        // Each call parses a new object, so changes made to it persist only once it is passed to
        // saveSession.
        String json = preferences.getString("FRAMEWORK_DATA", null);
        return json != null ? GSON.fromJson(json, FrameworkData.class) : null;
    }

    /**
     * Stores the framework's identity and token and marks the SDK initialised.
     */
    public void saveSession(FrameworkData frameworkData) {
        preferences.new Editor().putString("FRAMEWORK_DATA", GSON.toJson(frameworkData))
                .putBoolean("IS_INITIALISED", true).apply();
    }

    /**
     * Forgets the framework, so the next initialisation registers again.
     */
    public void clearSession() {
        // Unlike endSession, this drops the framework as well as the flag.
        preferences.new Editor().remove("FRAMEWORK_DATA").putBoolean("IS_INITIALISED", false).apply();
    }

    /**
     * Ends the session the server no longer accepts; the framework is kept, so the next
     * initialisation resumes or authenticates it.
     */
    public void endSession() {
        preferences.new Editor().putBoolean("IS_INITIALISED", false).apply();
    }

    public boolean isTokenActive() {
        FrameworkData frameworkData = getFrameworkData();
        // The expiry is in epoch milliseconds: with expiry 1000 and now 999 the token is active,
        // and at now 1000 it is not.
        return frameworkData != null && frameworkData.getTokenExpiry() > System.currentTimeMillis();
    }

    public long getLastLifecycleTimestamp() {
        // 0 when no lifecycle run has been stored.
        return preferences.getLong("LAST_LIFECYCLE_TIMESTAMP", 0L);
    }

    public void setLastLifecycleTimestamp(long timestamp) {
        preferences.new Editor().putLong("LAST_LIFECYCLE_TIMESTAMP", timestamp).apply();
    }

    public boolean hasPoi(Context context, String poiSetName) {
        synchronized (DbLocks.POI_LOCK) {
            return new PoiDao(context).hasSet(poiSetName);
        }
    }

    public boolean isKnownSetId(Context context, String setId) {
        // A set id counts as known when a POI set of that name is stored.
        return hasPoi(context, setId);
    }

    public boolean isReportingEnabled() {
        return preferences.getBoolean("REPORTING_ENABLED", false);
    }

    public boolean isPushAllowed() {
        return preferences.getBoolean("PUSH_ALLOWED", false);
    }

    public boolean isProcessingEnabled() {
        return preferences.getBoolean("PROCESSING_ENABLED", false);
    }

    public int getRadius() {
        return preferences.getInt("RADIUS_M", ClusterDefaults.RADIUS);
    }

    /**
     * Counts one occurrence of the counter in the epoch key's bucket.
     */
    public void storeTimestamp(Context context, String epochKey, String counter) {
        SQLiteDatabase db = SdkDatabase.get(context);
        // The first call for a given key and counter inserts a row with count 0, and the update
        // then raises it to 1.
        Object[] args = {epochKey, counter};
        db.execSQL("INSERT OR IGNORE INTO counters (epoch_key, counter, count) VALUES (?, ?, 0)", args);
        db.execSQL("UPDATE counters SET count = count + 1 WHERE epoch_key = ? AND counter = ?", args);
    }

    /**
     * Keeps an APIError (JSON) for upload.
     */
    public void saveError(Context context, String epochKey, String apiError) {
        ContentValues values = new ContentValues();
        values.put("epoch_key", epochKey);
        values.put("error", apiError);
        // TokenFetcher reads, parses and deletes these rows after a successful upload.
        SdkDatabase.get(context).insert("errors", null, values);
    }

    /**
     * Asks the profile sync to wait the given number of seconds.
     */
    public void setBackoff(long seconds) {
        // Asking for 30 s with now at 5,000 ms stores 35,000; isBackedOff stays true until the
        // clock reaches that value.
        preferences.new Editor().putLong("BACKOFF_UNTIL", System.currentTimeMillis() + seconds * 1000L).apply();
    }

    public boolean isBackedOff() {
        // With no key stored the bound is 0, so there is no backoff.
        return System.currentTimeMillis() < preferences.getLong("BACKOFF_UNTIL", 0L);
    }

    public void storeClusters(Context context, List<Cluster> clusters) {
        // storeClusters, getClusters and storeTags all use this same lock.
        synchronized (DbLocks.clusterLock) {
            new ClusterTable(context).insertClusters(clusters);
        }
    }

    public List<Cluster> getClusters(Context context, Cluster.ClusterType type) {
        synchronized (DbLocks.clusterLock) {
            return new ClusterTable(context).getClusters(type);
        }
    }

    public void storeTags(Context context, List<Pair<String, List<String>>> tags) {
        synchronized (DbLocks.clusterLock) {
            new ClusterTable(context).updateTags(tags);
        }
    }

    public void rejectAction(Context context, ContainerAction action) {
        Log.i(TAG, "action rejected: " + action);
        // A rejected action is stored the same way as any other, with whatever status it carries.
        saveAction(context, action);
    }

    public void saveAction(Context context, ContainerAction action) {
        ContentValues values = new ContentValues();
        values.put("action_id", action.getActionId());
        values.put("type", action.getType().name());
        values.put("status", action.getStatus());
        values.put("absolute_time", action.getAbsoluteTimestamp());
        values.put("timestamp", action.getCreatedAt());
        values.put("action", GSON.toJson(action.getProfileAction()));
        // A reported value of 0 puts the action into the next upload.
        values.put("reported", 0);
        // A row that conflicts on a unique constraint is replaced, which also makes it unreported
        // again.
        SdkDatabase.get(context).insertWithOnConflict("actions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateActionStatus(Context context, String actionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Resetting reported means the new status goes out with the next upload. TokenFetcher
        // matches on status, so it does not mark a change made during an upload as reported.
        values.put("reported", 0);
        SdkDatabase.get(context).update("actions", values, "action_id = ?", new String[]{actionId});
    }

    /**
     * The stored actions of one type in one status, oldest first.
     */
    public List<ContainerAction> getActions(Context context, CvcqlAction.Type type, int status) {
        List<ContainerAction> actions = new ArrayList<>();
        try (Cursor cursor = SdkDatabase.get(context).rawQuery("SELECT action, absolute_time, timestamp FROM actions"
                + " WHERE type = ? AND status = ? ORDER BY timestamp", new String[]{type.name(), String.valueOf(status)})) {
            while (cursor.moveToNext()) {
                actions.add(new ContainerAction(GSON.fromJson(cursor.getString(0), CvcqlProfileAction.class), type,
                        status, cursor.getLong(1), cursor.getLong(2)));
            }
        }
        return actions;
    }

    /**
     * The journey in progress, or null.
     */
    public ContainerJourney getActiveJourney() {
        String json = preferences.getString("ACTIVE_JOURNEY", null);
        return json != null ? GSON.fromJson(json, ContainerJourney.class) : null;
    }

    /**
     * Deletes everything the SDK holds: the database contents and every setting.
     */
    public void wipe(Context context) {
        // The database contents are cleared first, then every preference, including the session.
        // The framework is forgotten, as with clearSession.
        SdkDatabase.clear(context);
        preferences.new Editor().clear().apply();
    }
}
