/*
 * Holds one mutable, process-wide log threshold, starting at Android's WARN level.
 */
package app.sdk.core.internal.util;

import android.util.Log;

public final class LogConfig {

    public static int level = Log.WARN;

    private LogConfig() {
    }
}
