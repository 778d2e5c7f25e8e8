/*
 * Parses a JSON object into a PremiumInfoItem, keeps it for getPremiumInfoItem, and notifies
 * observers with either the item or the JsonSyntaxException that stopped parsing.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PremiumInfoFeed extends Feed {

    private static final String TAG = "PremiumInfoFeed";

    private Gson gson = new Gson();

    // Parsed data
    private PremiumInfoItem premiumInfoItem;

    @Override
    public void parseData(final InputStream _inputStream) {
        Log.d(TAG, "parseData())");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream));

            // Null for an empty body, and that null is still stored and sent to observers.
            premiumInfoItem = gson.fromJson(reader, PremiumInfoItem.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            setChanged();
            notifyObservers(e);

            return;
        }

        Log.d(TAG, "premiumInfoItem: " + premiumInfoItem);
        setChanged();
        notifyObservers(premiumInfoItem);
    }

    /**
     * Null before the first parse; a syntax error leaves the earlier item in place.
     */
    public PremiumInfoItem getPremiumInfoItem() {
        return premiumInfoItem;
    }
}
