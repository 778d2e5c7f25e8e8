/*
 * Holds one SdkStorage and one ClassificationLoader, both built at construction, which the task
 * classes read through the public store and sessionManager fields.
 */
package app.tasks;

import android.content.Context;

import app.sdk.core.internal.network.ClassificationLoader;
import app.sdk.core.internal.storage.SdkStorage;

public class SdkComponents {
    public static final String TAG = "i";
    public final SdkStorage store;
    public final ClassificationLoader sessionManager;

    public SdkComponents(Context context) {
        this.store = new SdkStorage(context);
        this.sessionManager = new ClassificationLoader();
    }
}
