/*
 * Asks the backend to delete the user's framework data and reports the outcome to a
 * UserDataListener. An uninitialised store and missing framework data are each reported as
 * NOT_INITIALISED, with different messages. Otherwise a delete call is built from the stored
 * token, client id and framework id. That call is enqueued with a DeleteCallback holding the
 * listener, storage, context, connection manager and a start time.
 */
package app.tasks;

import android.content.Context;

import com.norrilor.serendipity.api.userdata.UserDataError;
import com.norrilor.serendipity.api.userdata.UserDataListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import retrofit2.Call;

import app.sdk.core.internal.network.ClassificationLoader;
import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.DeleteCallback;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;

public class DeleteUserDataTask implements Runnable {
    public final SdkComponents components;
    public final UserDataListener listener;
    public final Context context;

    public DeleteUserDataTask(SdkComponents components, UserDataListener listener, Context context) {
        this.components = components;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void run() {

        // Without a listener the request is never sent and no error is raised.
        if (listener == null) {
            return;
        }

        if (!components.store.isInitialised()) {
            listener.onError(UserDataError.NOT_INITIALISED, "Serendipity has not been initialised");
            return;
        }

        ClassificationLoader sessionManager = components.sessionManager;
        SdkStorage store = components.store;
        ConnectionManager connectionManager = sessionManager.connectionManager;
        FrameworkData frameworkData = store.getFrameworkData();
        if (frameworkData == null) {
            listener.onError(UserDataError.NOT_INITIALISED, "Initialise not called");
        } else {
            Call<ResponseDelete> call = ApiClientFactory.getInstance(store).service.deleteFramework(
                    frameworkData.getAuthenticationToken(), frameworkData.getClientId(),
                    frameworkData.getFrameworkId());
            // The nanoTime taken just before enqueueing is handed to the callback together with
            // the session manager's connection manager.
            long startTime = System.nanoTime();
            call.enqueue(new DeleteCallback(connectionManager, startTime, store, context, listener));
        }
    }
}
