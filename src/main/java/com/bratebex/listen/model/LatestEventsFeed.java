/*
 * Parses a JSON array of LatestEventItem with Gson, replaces the held list and notifies observers
 * with it. getEventAfter then searches that list for an event later than a given time, stepping
 * back two hours at a time when none is found.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class LatestEventsFeed extends Feed {

    private Gson gson;

    public ArrayList<LatestEventItem> latestEventList;

    private boolean loaded = false;

    private final static int UPDATE_INTERVAL_SECS = 60;

    public LatestEventsFeed() {
        super();

        gson = new Gson();
        latestEventList = new ArrayList<LatestEventItem>();
    }

    @Override
    public void parseData(final InputStream instream) {
        Log.d("parseData()");

        ArrayList<LatestEventItem> tmpList;

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(instream));
            Type listType = new TypeToken<ArrayList<LatestEventItem>>() {
            }.getType();
            tmpList = gson.fromJson(bufferedReader, listType);
            // The assignment is skipped when fromJson throws, so malformed JSON keeps the old list
            // and sends no notification; a JSON null, however, sets the list to null.
            latestEventList = tmpList;
        } catch (JsonSyntaxException e) {
            return;
        }

        // loaded turns true only after a non-empty list and is never set back to false.
        if (tmpList != null && tmpList.size() > 0)
            setLoaded(true);

        setChanged();
        notifyObservers(latestEventList);
    }

    public boolean isLoaded() {
        return loaded;
    }

    private void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Scans from the last entry toward the first and returns the first one whose time is strictly
     * greater, that is, the highest-indexed later event rather than the nearest one.
     */
    public LatestEventItem getEventAfter(long currentTimeMs) {
        // Nothing to search, stepping back in time would never end
        if (latestEventList == null || latestEventList.isEmpty()) {
            return null;
        }

        for (int i = latestEventList.size() - 1; i >= 0; i--) {
            LatestEventItem latestEventItem = latestEventList.get(i);
            if (latestEventItem.time > currentTimeMs) {
                return latestEventItem;
            }
        }

        // 2 hours
        currentTimeMs -= 7200000;

        return getEventAfter(currentTimeMs);
    }
}
