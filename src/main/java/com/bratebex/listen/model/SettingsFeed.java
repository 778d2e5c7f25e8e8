package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Saves the user's newsletter choices (settings/save). The answer {"success": bool, "error": text}
 * reaches the observers as a Boolean; an unreadable answer as the Exception.
 */
public class SettingsFeed extends Feed {

    @Override
    public void parseData(final InputStream instream) {
        Boolean success;
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(instream)).getAsJsonObject();
            success = json.has("success") && json.get("success").getAsBoolean();
            if (!success) Log.e("SettingsFeed error: " + json.get("error"));
        } catch (Exception e) {
            Log.e("SettingsFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(success);
    }
}
