package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The remote global config: a JSON object of scopes ("all" and each base app id), each a map of
 * key to string value, e.g. {"all": {"initRetryCount": "3"}, "si1": {"chromecastEnabled": "false"}}.
 */
public class GlobalConfigFeed extends Feed {
    private Gson gson = new Gson();

    private HashMap<String, HashMap<String, String>> scopes = new HashMap<>();

    @Override
    public void parseData(final InputStream instream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            HashMap<String, HashMap<String, String>> parsed = gson.fromJson(reader,
                    new TypeToken<HashMap<String, HashMap<String, String>>>() { }.getType());
            // An empty body keeps the previous values.
            if (parsed != null) scopes = parsed;
        } catch (JsonSyntaxException e) {
            Log.e("GlobalConfigFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(scopes);
    }

    public boolean hasValue(String scope, String key) {
        return getValue(scope, key) != null;
    }

    /**
     * Null when the scope or key is missing, including before the first load.
     */
    public String getValue(String scope, String key) {
        HashMap<String, String> values = scopes.get(scope);
        return values != null ? values.get(key) : null;
    }
}
