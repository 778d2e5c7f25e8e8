package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks whether an email address has an account. The answer {"registered": bool} reaches the
 * observers as a Boolean; an unreadable answer as the Exception.
 */
public class VerifyFeed extends Feed {

    @Override
    public void parseData(final InputStream instream) {
        Boolean registered;
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(instream)).getAsJsonObject();
            registered = json.get("registered").getAsBoolean();
        } catch (Exception e) {
            Log.e("VerifyFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(registered);
    }
}
