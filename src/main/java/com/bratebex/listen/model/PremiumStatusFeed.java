/*
 * Requests premium status with the current authorization token, parses the JSON reply into a
 * PremiumStatusItem, and notifies observers with either the item or the parse exception. startFeed
 * sets the header just before each request, so the token is read on every call rather than once
 * when the feed is created.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PremiumStatusFeed extends Feed {

    private static final String TAG = "PremiumStatusFeed";

    private Gson gson = new Gson();

    // Parsed data
    private PremiumStatusItem premiumStatusItem;

    @Override
    public void startFeed() {
        // Include authorization token if there is one
        String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
        // When there is no token, the header is removed, so a token set by an earlier call is not
        // sent again.
        if (authToken != null) {
            replaceHeader("Authorization", authToken);
        } else {
            removeHeader("Authorization");
        }
        super.startFeed();
    }

    @Override
    public void parseData(final InputStream _inputStream) {
        Log.d(TAG, "parseData())");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream));

            // Null for an empty body; replaced on each successful parse, while a syntax error
            // leaves the previous item in place.
            premiumStatusItem = gson.fromJson(reader, PremiumStatusItem.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            setChanged();
            notifyObservers(e);

            return;
        }

        Log.d(TAG, "premiumStatusItem: " + premiumStatusItem);
        setChanged();
        notifyObservers(premiumStatusItem);
    }

    public PremiumStatusItem getPremiumStatusItem() {
        return premiumStatusItem;
    }
}
