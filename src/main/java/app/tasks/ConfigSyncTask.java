/*
 * Runnable that, each time it runs, hands its context and the shared components' storage to a
 * newly created ConfigFetcher.
 */
package app.tasks;

import android.content.Context;

import app.sdk.core.internal.jobs.config.ConfigFetcher;

public class ConfigSyncTask implements Runnable {
    public final SdkComponents components;
    public final Context context;

    public ConfigSyncTask(SdkComponents components, Context context) {
        this.components = components;
        this.context = context;
    }

    @Override
    public void run() {
        new ConfigFetcher().fetch(context, components.store);
    }
}
