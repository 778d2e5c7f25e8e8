/*
 * Loads a JSON array of station codes and hands it to observers, or hands them the parse exception
 * if the body is malformed.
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

public class NearStationFeed extends Feed {

    public ArrayList<String> stationCodes = new ArrayList<>();

    private Gson gson;

    public NearStationFeed() {
        super();
        gson = new Gson();
    }

    @Override
    public void setUrl(String url) {
        // Clearing here keeps codes from a previous request from being seen while the next one
        // loads or if its body fails to parse.
        stationCodes.clear();
        super.setUrl(url);
    }

    @Override
    public void parseData(final InputStream instream) {
        try {
            // The field is replaced with a new list, so a reference taken earlier keeps the old
            // codes. An empty body gives null, which is swapped for an empty list.
            stationCodes = gson.fromJson(new BufferedReader(new InputStreamReader(instream)), new TypeToken<ArrayList<String>>() {}.getType());
            if (stationCodes == null) {
                stationCodes = new ArrayList<>();
            }
        } catch (JsonSyntaxException e) {
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(stationCodes);
    }
}
