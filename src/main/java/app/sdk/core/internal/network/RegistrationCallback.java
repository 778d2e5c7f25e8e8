/*
 * On success it copies the server's id, token and expiry into the FrameworkData it was built with,
 * saves it, tells the listener, and then starts the session. Every failed answer is recorded
 * through ConnectionManager. A 418 also stores TEAPOT_EXPIRY as an absolute wall-clock time, using
 * the retry_after_s value that retryAfterSeconds reads from the error body.
 */
package app.sdk.core.internal.network;

import android.content.Context;

import app.sdk.core.internal.jobs.SessionStarter;
import app.sdk.core.internal.network.callback.ResultCallback;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.JsonParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Completes a registration: stores the new framework and starts its session. A 418 answer makes
 * the SDK wait the time the server asks (an hour when it names none) before trying again.
 */
public class RegistrationCallback implements Callback<ResponseRegistration> {

    /**
     * Used whenever the error body gives no usable retry_after_s.
     */
    private static final long DEFAULT_RETRY_AFTER_S = 3600L;

    private final ConnectionManager connectionManager;
    private final long startTime;
    private final Context context;
    private final SdkStorage storage;
    private final FrameworkData frameworkData;
    private final ResultCallback<FrameworkInitialisationError> listener;

    public RegistrationCallback(ConnectionManager connectionManager, long startTime, Context context,
                                SdkStorage storage, FrameworkData frameworkData,
                                ResultCallback<FrameworkInitialisationError> listener) {
        this.connectionManager = connectionManager;
        this.startTime = startTime;
        this.context = context;
        this.storage = storage;
        this.frameworkData = frameworkData;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ResponseRegistration> call, Response<ResponseRegistration> response) {
        ResponseRegistration body = response.body();
        if (response.isSuccessful() && body != null) {
            frameworkData.setFrameworkId(body.frameworkId);
            frameworkData.setAuthenticationToken(body.token);
            frameworkData.setTokenExpiry(body.tokenExpiry);
            storage.saveSession(frameworkData);
            // The listener hears of success before the session is started.
            listener.onResult(FrameworkInitialisationError.NONE);
            new SessionStarter().start(context, storage);
            return;
        }
        // Recorded for every failed answer, including a 418.
        connectionManager.recordError(context, storage, "register", startTime, response.code());
        if (response.code() == 418) {
            // With retry_after_s 120 and now at 1,000,000 ms, the stored expiry is 1,120,000.
            storage.preferences.new Editor().putLong("TEAPOT_EXPIRY",
                    System.currentTimeMillis() + retryAfterSeconds(response) * 1000L).apply();
            listener.onResult(FrameworkInitialisationError.TEAPOT);
        } else {
            // Any code other than 401 counts as a server error.
            listener.onResult(response.code() == 401
                    ? FrameworkInitialisationError.UNAUTHORISED : FrameworkInitialisationError.SERVER);
        }
    }

    @Override
    public void onFailure(Call<ResponseRegistration> call, Throwable t) {
        connectionManager.recordError(context, storage, "register", startTime, 499);
        listener.onResult(FrameworkInitialisationError.NETWORK);
    }

    private static long retryAfterSeconds(Response<?> response) {
        // Any problem ends in the catch and gives the one-hour default: no error body, text that
        // is not a JSON object, or no retry_after_s field. So {"retry_after_s":90} gives 90, and
        // {} gives 3600.
        try {
            return JsonParser.parseString(response.errorBody().string()).getAsJsonObject()
                    .get("retry_after_s").getAsLong();
        } catch (Exception e) {
            return DEFAULT_RETRY_AFTER_S;
        }
    }
}
