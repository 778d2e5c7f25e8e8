/*
 * Moves the framework toward an initialised state by choosing one path per run. While a stored
 * TEAPOT_EXPIRY time lies in the future it does nothing. An initialised store just starts a
 * session, and a store with no framework data registers a new client. With a non-empty, active
 * token it resumes the session; otherwise it authenticates. Network steps run asynchronously
 * through a freshly built ClassificationLoader's connection manager and report to a listener that
 * ignores the outcome.
 */
package app.tasks;

import android.content.Context;
import android.os.Build;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;

import app.sdk.core.internal.jobs.SessionStarter;
import app.sdk.core.internal.network.ClassificationLoader;
import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.RegistrationCallback;
import app.sdk.core.internal.network.callback.ResultCallback;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.CollectionUtils;

public class InitialiseTask implements Runnable {
    public final SdkStorage store;
    public final Context context;
    public final ClientConfiguration clientConfiguration;

    public InitialiseTask(SdkStorage store, Context context, ClientConfiguration clientConfiguration) {
        this.store = store;
        this.context = context;
        this.clientConfiguration = clientConfiguration;
    }

    @Override
    public void run() {
        // Built on every run instead of coming from SdkComponents, so this task uses its own
        // connection manager.
        final ClassificationLoader classificationLoader = new ClassificationLoader();
        // A missing key reads as 0, so an absent expiry never delays the run.
        final long teapotExpiryTimestamp = store.preferences.getLong("TEAPOT_EXPIRY", 0L);
        if (System.currentTimeMillis() < teapotExpiryTimestamp) {
            // do not do anything if teapot still delayed
            return;
        }
        final Context context = this.context;
        final SdkStorage store = this.store;
        final ClientConfiguration clientConfiguration = this.clientConfiguration;
        final InitialiseListener listener = new InitialiseListener();
        final ConnectionManager connectionManager = classificationLoader.connectionManager;
        if (store.isInitialised()) {
            // framework already initialised: only start the session
            new SessionStarter().start(context, store);
        } else {
            FrameworkData frameworkData = store.getFrameworkData();
            if (frameworkData == null) {
                // no framework data yet: register this client
                FrameworkData newFrameworkData = new FrameworkData(clientConfiguration);
                // Client id and secret come from the new FrameworkData built from the
                // configuration, and a null signature is sent as an empty string.
                String signature = newFrameworkData.getClientConfiguration().getSignature();
                String clientId = newFrameworkData.getClientId();
                String secret = newFrameworkData.getSecret();
                String appName;
                try {
                    // Any failure to read the app label falls back to a fixed name instead of
                    // aborting registration.
                    appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                } catch (Exception e) {
                    appName = "Android Framework";
                }
                RequestRegistration registration = new RequestRegistration(clientId, secret, appName, "5.1.2",
                        signature == null ? "" : signature, "Android", Build.VERSION.RELEASE, Build.MANUFACTURER,
                        Build.MODEL);
                Call<ResponseRegistration> call = ApiClientFactory.getInstance(store).service.register(registration);
                long startTime = System.nanoTime();
                // The new framework data is handed to the callback and is not stored here.
                call.enqueue(new RegistrationCallback(connectionManager, startTime, context, store, newFrameworkData,
                        listener));
            } else if (CollectionUtils.isNotEmpty(frameworkData.getAuthenticationToken()) && store.isTokenActive()) {
                connectionManager.resumeSession(context, store, frameworkData, listener);
            } else {
                connectionManager.authenticate(context, store, frameworkData, listener);
            }
        }
    }

    /**
     * Every network path receives this same instance, so no outcome reaches the caller of run().
     */
    private class InitialiseListener implements ResultCallback<FrameworkInitialisationError> {
        @Override
        public void onResult(FrameworkInitialisationError result) {
            // the initialisation outcome is not acted upon here
        }
    }
}
