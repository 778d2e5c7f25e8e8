package app.evaluation;

import android.content.Context;

import app.sdk.core.internal.storage.SdkStorage;

/**
 * The context and store a profile's dependencies are looked up in.
 */
public class DependencyResolver {

    public final Context context;
    public final SdkStorage storage;

    public DependencyResolver(Context context, SdkStorage storage) {
        this.context = context;
        this.storage = storage;
    }
}
