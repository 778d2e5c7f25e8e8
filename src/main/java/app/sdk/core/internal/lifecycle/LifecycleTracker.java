package app.sdk.core.internal.lifecycle;

import android.content.Context;

import app.sdk.core.internal.storage.SdkStorage;

/**
 * The context and store a consumption's lifecycle decision is made with.
 */
public class LifecycleTracker {

    public final Context context;
    public final SdkStorage store;

    public LifecycleTracker(Context context, SdkStorage store) {
        this.context = context;
        this.store = store;
    }
}
