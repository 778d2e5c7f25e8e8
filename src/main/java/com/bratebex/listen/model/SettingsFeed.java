package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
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
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            JSONObject json = new JSONObject(sb.toString());
            success = json.optBoolean("success", false);
            if (!success) Log.e("SettingsFeed error: " + json.optString("error"));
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
