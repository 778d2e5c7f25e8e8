package com.renvolia.framework.player;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last position and duration of each on-demand item, so playback can resume where it
 * was left. Stored as "position,duration" under the item id.
 */
public class OnDemandInfoManager {

    private final SharedPreferences prefs;

    public OnDemandInfoManager(Context c) {
        prefs = c.getSharedPreferences("ondemand_info", Context.MODE_PRIVATE);
    }

    public void updateOnDemandInfo(String id, int position, int duration) {
        if (id == null) return;
        prefs.edit().putString(id, position + "," + duration).apply();
    }

    /**
     * The stored info, or null when the item was never played.
     */
    public OnDemandInfo getOnDemandInfo(String id) {
        String value = id != null ? prefs.getString(id, null) : null;
        if (value == null) return null;
        String[] parts = value.split(",");
        try {
            return new OnDemandInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
