/*
 * Fetches a JSON array of strings into stationCodes, then notifies observers with either the
 * parsed list or the exception that stopped parsing.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PostcodeSearchFeed extends Feed {

    private Gson gson = new Gson();

    // Parsed data
    public ArrayList<String> stationCodes = new ArrayList<>();

    @Override
    public void setUrl(String _url) {
        // Clears codes from the previous URL so stale results are not read before the new request
        // is parsed.
        stationCodes.clear();
        super.setUrl(_url);
    }

    @SuppressWarnings("all")
    @Override
    public void parseData(final InputStream _inputStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream));

            stationCodes = gson.fromJson(reader, new TypeToken<ArrayList<String>>() {
            }.getType());
            // Gson returns null for an empty body, so an empty list is used instead.
            if (stationCodes == null) {
                stationCodes = new ArrayList<>();
            }

        } catch (JsonSyntaxException jsonEx) {
            // On malformed JSON, stationCodes keeps its earlier contents.
            setChanged();
            notifyObservers(jsonEx);

            return;
        }

        setChanged();
        notifyObservers(stationCodes);
    }
}
