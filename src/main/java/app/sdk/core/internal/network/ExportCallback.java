/*
 * Turns the outcome of an export request into one listener call. A successful answer with a body
 * gives the export id; anything else gives a recorded error and a server or network error.
 */
package app.sdk.core.internal.network;

import android.content.Context;

import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Completes an export request: the listener gets the export's id.
 */
public class ExportCallback implements Callback<ResponseExport> {

    private final ConnectionManager connectionManager;
    /**
     * A System.nanoTime start value, used by recordError to time a failed call.
     */
    private final long startTime;
    private final UserDataListener listener;
    private final SdkStorage storage;
    private final Context context;

    public ExportCallback(ConnectionManager connectionManager, long startTime, UserDataListener listener,
                          SdkStorage storage, Context context) {
        this.connectionManager = connectionManager;
        this.startTime = startTime;
        this.listener = listener;
        this.storage = storage;
        this.context = context;
    }

    @Override
    public void onResponse(Call<ResponseExport> call, Response<ResponseExport> response) {
        // A 2xx without a body is treated as a failure and recorded with that success code.
        if (response.isSuccessful() && response.body() != null) {
            listener.onSuccess(response.body().exportId);
        } else {
            connectionManager.recordError(context, storage, "export", startTime, response.code());
            listener.onError(UserDataError.SERVER_ERROR, "Export failed with HTTP " + response.code());
        }
    }

    @Override
    public void onFailure(Call<ResponseExport> call, Throwable t) {
        // 499 is the code used throughout for a call that got no HTTP answer.
        connectionManager.recordError(context, storage, "export", startTime, 499);
        listener.onError(UserDataError.NETWORK_ERROR, String.valueOf(t.getMessage()));
    }
}
