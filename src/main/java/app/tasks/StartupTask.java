/*
 * Runnable that starts a session by handing its context and storage to a new SessionStarter, with
 * no consent or initialisation checks of its own.
 */
package app.tasks;

import android.content.Context;

import app.sdk.core.internal.jobs.SessionStarter;
import app.sdk.core.internal.storage.SdkStorage;

public class StartupTask implements Runnable {
    public final Context context;
    public final SdkStorage store;

    public StartupTask(Context context, SdkStorage store) {
        this.context = context;
        this.store = store;
    }

    @Override
    public void run() {
        new SessionStarter().start(context, store);
    }
}
