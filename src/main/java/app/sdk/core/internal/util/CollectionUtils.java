/*
 * Static null-safe checks that treat null and empty strings, collections and maps alike, plus a
 * warning log line for an HTTP response.
 */
package app.sdk.core.internal.util;

import android.util.Log;

import java.util.Collection;
import java.util.Map;

import retrofit2.Response;

/**
 * Null-safe emptiness checks shared by the SDK.
 */
public final class CollectionUtils {

    private static final String TAG = "CollectionUtils";

    private CollectionUtils() {
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * Gives the same result as isNotEmpty for collections.
     */
    public static boolean hasItems(Collection<?> collection) {
        return isNotEmpty(collection);
    }

    /**
     * True for a string with at least one non-whitespace character.
     */
    public static boolean hasText(String text) {
        // trim removes only characters up to U+0020, so a string made of other Unicode spaces
        // still counts as text.
        return text != null && text.trim().length() > 0;
    }

    public static void logResponse(Response<?> response) {
        // Logs the status code and the request URL. The response body is not read.
        Log.w(TAG, "HTTP " + response.code() + " from " + response.raw().request().url());
    }
}
