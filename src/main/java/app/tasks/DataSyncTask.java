/*
 * Runnable that, each time it runs, passes its context and the shared components' storage to a
 * newly created TokenFetcher.
 */
package app.tasks;

import android.content.Context;

import app.sdk.core.internal.jobs.token.TokenFetcher;

public class DataSyncTask implements Runnable {
    public final SdkComponents components;
    public final Context context;

    public DataSyncTask(SdkComponents components, Context context) {
        this.components = components;
        this.context = context;
    }

    @Override
    public void run() {
        new TokenFetcher().fetch(context, components.store);
    }
}
