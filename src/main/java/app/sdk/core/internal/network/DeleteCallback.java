/*
 * Retrofit calls onResponse or onFailure once the delete request ends. A success wipes local
 * storage, while a failure is recorded through ConnectionManager and passed to the listener as a
 * server or network error.
 */
package app.sdk.core.internal.network;

import android.content.Context;

import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Completes a deletion: once the server has deleted the framework's data, everything held on the
 * device is deleted too, and the listener gets the deleted framework id.
 */
public class DeleteCallback implements Callback<ResponseDelete> {

    private final ConnectionManager connectionManager;
    /**
     * A System.nanoTime start value, handed to recordError to time a failed call.
     */
    private final long startTime;
    private final SdkStorage storage;
    private final Context context;
    private final UserDataListener listener;

    public DeleteCallback(ConnectionManager connectionManager, long startTime, SdkStorage storage, Context context,
                          UserDataListener listener) {
        this.connectionManager = connectionManager;
        this.startTime = startTime;
        this.storage = storage;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ResponseDelete> call, Response<ResponseDelete> response) {
        // Any 2xx answer counts as success, with or without a body.
        if (response.isSuccessful()) {
            // The framework is read before the wipe, because the wipe clears the preferences that
            // hold it. Without a stored framework the listener gets null.
            FrameworkData frameworkData = storage.getFrameworkData();
            storage.wipe(context);
            listener.onSuccess(frameworkData != null ? frameworkData.getFrameworkId() : null);
        } else {
            connectionManager.recordError(context, storage, "delete", startTime, response.code());
            listener.onError(UserDataError.SERVER_ERROR, "Delete failed with HTTP " + response.code());
        }
    }

    @Override
    public void onFailure(Call<ResponseDelete> call, Throwable t) {
        connectionManager.recordError(context, storage, "delete", startTime, 499);
        // String.valueOf turns a null message into the text "null" rather than passing null on.
        listener.onError(UserDataError.NETWORK_ERROR, String.valueOf(t.getMessage()));
    }
}
