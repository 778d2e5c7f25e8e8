/*
 * Wraps one SharedPreferences file. The getters read a key with a caller-given default, and the
 * inner Editor collects changes. An Editor is made with store.new Editor(). It opens one
 * SharedPreferences editor, chains put, remove and clear calls, and stores nothing until apply.
 */
package app.sdk.core.internal.storage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key/value settings, on SharedPreferences. Writes go through an {@link Editor}.
 */
public class PreferenceStore {

    private static final String NAME = "serendipity_preferences";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id.
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * The default is returned only when the key is missing. A value of another type stored under
     * the key makes the SharedPreferences getter throw ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public class Editor {

        /**
         * Created once per Editor from the enclosing store's preferences, so all chained changes
         * gather in this one edit.
         */
        private final SharedPreferences.Editor editor = preferences.edit();

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * SharedPreferences applies clear before the puts of the same edit, whatever the call
         * order, so puts chained before clear still survive.
         */
        public Editor clear() {
            editor.clear();
            return this;
        }

        public void apply() {
            // apply updates the in-memory copy at once and writes the file asynchronously, without
            // reporting a failure.
            editor.apply();
        }
    }
}
