package com.renvolia.framework.utils;

/**
 * Framework logger: one-argument calls, all under the framework's own tag.
 */
public class Log {

    private static final String TAG = "AimFramework";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
