package app.sdk.core.internal.jobs;

import android.content.Context;

import app.sdk.core.internal.jobs.config.ConfigFetcher;
import app.sdk.core.internal.jobs.token.TokenFetcher;
import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.storage.SdkStorage;

import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

/**
 * The startup work of an initialised SDK: renews an expired token, fetches the remote
 * configuration and, with the user's consent, uploads the data kept since the last upload. Runs on
 * the calling thread.
 */
public class SessionStarter {

    public void start(Context context, SdkStorage storage) {
        FrameworkData frameworkData = storage.getFrameworkData();
        if (frameworkData == null) {
            return;
        }
        if (!storage.isTokenActive()) {
            new ConnectionManager().authenticate(context, storage, frameworkData, result -> { });
            if (!storage.isTokenActive()) {
                return;
            }
        }
        new ConfigFetcher().fetch(context, storage);
        if (storage.hasConsent()) {
            new TokenFetcher().fetch(context, storage);
        }
    }
}
