package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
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
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);

            registered = new JSONObject(sb.toString()).getBoolean("registered");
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
