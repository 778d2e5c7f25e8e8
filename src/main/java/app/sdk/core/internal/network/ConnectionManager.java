/*
 * resumeSession and authenticate each send one blocking request and, on success, update the
 * FrameworkData they were given and save it through SdkStorage.saveSession. Each reports exactly
 * one outcome to its callback; resumeSession hands a 401 over to authenticate, which then reports
 * in its place. Every NETWORK or SERVER outcome first goes through recordError, which logs the
 * elapsed time, stores an APIError for the next data upload, and ends the session on a 401.
 */
package app.sdk.core.internal.network;

import android.content.Context;
import android.util.Log;

import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.network.callback.ResultCallback;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.TimeUtils;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Keeps the framework's session: resumes it with the stored token or authenticates for a new one,
 * and records failed calls. The calls run on the calling thread.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * Extends the stored token; a refused token leads to a new authentication.
     */
    public void resumeSession(Context context, SdkStorage storage, FrameworkData frameworkData,
                              ResultCallback<FrameworkInitialisationError> callback) {
        // Taken before the call so that recordError can log how long a failed request took.
        long startTime = System.nanoTime();
        Response<ResponseAuthentication> response;
        try {
            response = ApiClientFactory.getInstance(storage).service.resumeSession(
                    frameworkData.getAuthenticationToken(), frameworkData.getClientId(),
                    frameworkData.getFrameworkId()).execute();
        } catch (IOException e) {
            recordError(context, storage, "session", startTime, 499);
            callback.onResult(FrameworkInitialisationError.NETWORK);
            return;
        }
        // Resuming only extends the expiry and keeps the token itself. A success without a body
        // falls to the branches below and, not being a 401, is recorded and reported as SERVER.
        if (response.isSuccessful() && response.body() != null) {
            frameworkData.setTokenExpiry(response.body().tokenExpiry);
            storage.saveSession(frameworkData);
            callback.onResult(FrameworkInitialisationError.NONE);
        } else if (response.code() == 401) {
            authenticate(context, storage, frameworkData, callback);
        } else {
            recordError(context, storage, "session", startTime, response.code());
            callback.onResult(FrameworkInitialisationError.SERVER);
        }
    }

    /**
     * Gets a new token for the registered framework. A framework the server no longer knows is
     * forgotten, so the next initialisation registers again.
     */
    public void authenticate(Context context, SdkStorage storage, FrameworkData frameworkData,
                             ResultCallback<FrameworkInitialisationError> callback) {
        long startTime = System.nanoTime();
        Response<ResponseAuthentication> response;
        try {
            response = ApiClientFactory.getInstance(storage).service.authenticate(new RequestAuthentication(
                    frameworkData.getClientId(), frameworkData.getSecret(), frameworkData.getFrameworkId())).execute();
        } catch (IOException e) {
            recordError(context, storage, "auth", startTime, 499);
            callback.onResult(FrameworkInitialisationError.NETWORK);
            return;
        }
        if (response.isSuccessful() && response.body() != null) {
            // Both the token and its expiry are replaced, then saved together with the unchanged
            // ids.
            frameworkData.setAuthenticationToken(response.body().token);
            frameworkData.setTokenExpiry(response.body().tokenExpiry);
            storage.saveSession(frameworkData);
            callback.onResult(FrameworkInitialisationError.NONE);
            return;
        }
        // Every unsuccessful answer is recorded, so a 401 here also ends the session through
        // recordError.
        recordError(context, storage, "auth", startTime, response.code());
        if (response.code() == 404) {
            // A 404 removes the framework data. Unlike after a 401, the next initialisation
            // registers anew instead of authenticating.
            storage.clearSession();
        }
        // A 401 or 404 gives UNAUTHORISED; a 500, or a 200 without a body, gives SERVER.
        callback.onResult(response.code() == 401 || response.code() == 404
                ? FrameworkInitialisationError.UNAUTHORISED : FrameworkInitialisationError.SERVER);
    }

    /**
     * Keeps a failed call (HTTP code, or 499 for an I/O failure) as an APIError for upload. A 401
     * ends the session.
     */
    public void recordError(Context context, SdkStorage storage, String endpoint, long startNanos, int code) {
        if (code == 401) {
            // endSession keeps the framework data and drops only the initialised flag.
            storage.endSession();
        }
        long now = System.currentTimeMillis();
        // The duration uses the monotonic clock: a start 1,500,000,000 ns before now logs 1500 ms.
        Log.w(TAG, endpoint + " failed with " + code + " after "
                + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos) + " ms");
        // The wall-clock time gives both the error's epoch-key bucket and its ISO timestamp. The
        // JSON stored here is what TokenFetcher parses back and uploads.
        storage.saveError(context, TimeUtils.toEpochKey(now), new Gson().toJson(
                new APIError(endpoint, code, TimeUtils.toIsoString(now), 1), APIError.class));
    }
}
