package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The logout call. The answer is {"loggedOut": bool, "error": bool, "popupMessage": text or null};
 * observers read the fields once notified. A failed request counts as an error.
 */
public class LogoutFeed extends Feed {
    public boolean loggedOut = false;
    public boolean error = false;
    public String popupMessage = null;

    @Override
    public void startFeed() {
        loggedOut = false;
        error = false;
        popupMessage = null;
        super.startFeed();
    }

    @Override
    public void parseData(final InputStream instream) {
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(instream)).getAsJsonObject();
            loggedOut = json.has("loggedOut") && json.get("loggedOut").getAsBoolean();
            error = json.has("error") && json.get("error").getAsBoolean();
            popupMessage = json.has("popupMessage") && !json.get("popupMessage").isJsonNull() ? json.get("popupMessage").getAsString() : null;
        } catch (Exception e) {
            Log.e("LogoutFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(loggedOut);
    }

    /**
     * A load error reaches observers as an Exception; the fields then report it.
     */
    @Override
    public void notifyObservers(Object data) {
        if (data instanceof Exception) {
            error = true;
            popupMessage = ((Exception) data).getMessage();
        }
        super.notifyObservers(data);
    }
}
