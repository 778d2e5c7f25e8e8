package com.norrilor.serendipity.api;

import app.location.classify.ClassificationFetcher;
import app.push.serendipity.SerendipityFilter;
import app.tasks.ConfigSyncTask;
import app.tasks.ConsumptionTask;
import app.tasks.DataSyncTask;
import app.tasks.DeleteUserDataTask;
import app.tasks.ExportUserDataTask;
import app.tasks.InitialiseTask;
import app.tasks.PushTokenTask;
import app.tasks.SdkComponents;
import app.tasks.StartupTask;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.CollectionUtils;

import android.app.Application;
import android.content.Context;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.userdata.UserDataListener;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * {@link Serendipity} is the abstraction that allows an application to interact with the SDK. Use the
 * various methods on this class to expose the features of the SDK to your application.
 * The SDK itself is initialised with {@link Serendipity#with(Context, ClientConfiguration)}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Serendipity {

    public final Context appContext;
    public final SdkComponents core;

    /**
     * Initialise the SDK. If the SDK is already initialised, the startup tasks are run instead.
     * <p>
     * The Android Context object must be of class type {@link android.app.Application}. If a context
     * is passed in that is not of type Application, an exception is thrown.
     * <p>
     * Nothing is initialised unless a {@link ClientConfiguration} with a client id and a client
     * secret is supplied.
     *
     * @param context      android context.
     * @param clientConfig client data information making requests to the cloud service
     */
    public static void with(Context context, ClientConfiguration clientConfig) {
        // Both checks below throw rather than return, so a missing or wrong context fails at the
        // call site instead of leaving the SDK silently uninitialised.
        if (context == null) {
            throw new RuntimeException("Serendipity with() context null");
        }

        // The check accepts any Application subclass, even though the message names
        // MultiDexApplication.
        if (!(context instanceof Application)) {
            throw new RuntimeException("Serendipity.with() must be called from class extending MultiDexApplication");
        }

        // A client id and a client secret are required
        if (clientConfig == null || !CollectionUtils.isNotEmpty(clientConfig.getClientId()) ||
                !CollectionUtils.isNotEmpty(clientConfig.getClientSecret())) {
            // A missing client id or secret returns quietly with no exception, and nothing is
            // loaded or started.
            return;
        }

        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this stays ahead of building SdkStorage.
        SQLiteDatabase.loadLibs(context);
        SdkStorage storage = new SdkStorage(context);
        if (!storage.isInitialised()) {
            // Either task runs on its own new thread, so with() returns before initialisation or
            // startup finishes.
            new Thread(new InitialiseTask(storage, context, clientConfig)).start();
        } else {
            // Already initialised: run the startup tasks instead
            new Thread(new StartupTask(context, storage)).start();
        }
    }

    /**
     * Create an instance for a specified android {@link Context}
     *
     * @param context android context.
     */
    public Serendipity(Context context) {
        if (context == null) {
            throw new RuntimeException("Serendipity context null");
        }

        // Only the application context is kept, so an Activity passed in is not retained by this
        // instance or its components.
        appContext = context.getApplicationContext();

        core = new SdkComponents(appContext);
    }


    /**
     * Record whether the user has granted consent.
     */
    public void consentsGranted(boolean isGranted) {
        // False is written as a value too, rather than removing the key.
        core.store.preferences.new Editor().putBoolean("IS_USER_CONSENT_GRANTED", isGranted).apply();
    }

    /**
     * Delete the user data from the SDK on a background thread.
     *
     * @param userDataListener {@link UserDataListener} listener called when user data has been deleted
     */
    public void deleteUserData(UserDataListener userDataListener) {
        new Thread(new DeleteUserDataTask(core, userDataListener, appContext)).start();
    }

    /**
     * Export the user data from the SDK on a background thread.
     *
     * @param userDataListener {@link UserDataListener} listener called when user data has been exported
     */
    public void exportUserData(UserDataListener userDataListener) {
        new Thread(new ExportUserDataTask(core, userDataListener, appContext)).start();
    }

    /**
     * Get the ad metadata, containing the user's acorn code if one is known.
     */
    public Map<String, String> getAdMeta() {
        ClassificationFetcher classificationFetcher =
                new ClassificationFetcher(appContext, core.store);
        Map<String, String> adMeta = new HashMap<>();
        // -1 is the "not known" default, so a stored code of -1 is also treated as absent.
        int userAcornCode = classificationFetcher.storage.preferences.getInt("USER_ACORN_CODE", -1);

        // A stored code of 42 gives {"acorn_code": "42"}; otherwise the map is empty, never null.
        if (userAcornCode != -1) {
            adMeta.put("acorn_code", String.valueOf(userAcornCode));
        }

        return adMeta;
    }

    /**
     * Mark a consumption as having occurred. When the user has consented and the SDK is initialised,
     * configuration and data syncs are started as well.
     *
     * @param consumption                     consumption which is being notified.
     * @param serendipityNotificationListener {@link SerendipityListener} passed to the consumption task.
     */
    public void notifyConsumption(Consumption consumption, SerendipityListener
            serendipityNotificationListener) {
        // The consumption task starts whatever the consent state; only the two syncs depend on it.
        new Thread(new ConsumptionTask(core, serendipityNotificationListener, appContext, consumption)).start();
        SdkStorage storage = core.store;
        // Consent and initialisation are read once, at call time. A with() call still running its
        // initialise thread can leave the syncs unstarted.
        if (storage.hasConsent() && storage.isInitialised()) {
            new Thread(new ConfigSyncTask(core, appContext)).start();
            new Thread(new DataSyncTask(core, appContext)).start();
        }
    }

    /**
     * Handle incoming Serendipity messages. Messages that are recognised are handled on a
     * background thread.
     *
     * @param data  - Map collection data from RemoteMessage
     * @param token - string passed on to the message handling task
     * @return true if the message is about Serendipity feature otherwise false.
     */
    public boolean onMessageReceived(Map<String, String> data, String token) {
        // Non-matching messages start no thread and return false, leaving them to the host app.
        boolean isSerendipityMessage = new SerendipityFilter(appContext, core.store)
                .isSerendipity(data);
        if (isSerendipityMessage) {
            new Thread(new PushTokenTask(core, token, appContext, data)).start();
            return true;
        }
        return false;
    }

    /**
     * Store the metadata recorded for the user. A null or empty JSONObject stores empty metadata.
     *
     * @param metadata user metadata
     */
    public void updateMetadata(JSONObject metadata) {
        // Null and empty input both store "{}", so the key holds valid JSON after any call.
        boolean update = metadata != null && metadata.length() > 0;
        if (update) {
            core.store.preferences.new Editor().putString("USER_METADATA", metadata.toString()).apply();
        } else {
            core.store.preferences
                    .new Editor().putString("USER_METADATA", new JSONObject().toString()).apply();
        }
    }
}
