package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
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
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            JSONObject json = new JSONObject(sb.toString());
            loggedOut = json.optBoolean("loggedOut", false);
            error = json.optBoolean("error", false);
            popupMessage = json.isNull("popupMessage") ? null : json.optString("popupMessage");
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
