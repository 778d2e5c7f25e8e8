/*
 * Feed that loads the user's subscription list as JSON and hands it to observers. Each start
 * refreshes the Authorization header from the application. A body is read as an object with a
 * top-level data array, and observers get either that list or the exception that stopped parsing.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SubscriptionsFeed extends Feed {

    private static final String TAG = "SubscriptionsFeed";

    private Gson gson = new Gson();

    /**
     * Wrapper matching a JSON body of the form {"data": [subscriptions]}.
     */
    private class SubscriptionsDataItem {
        public ArrayList<Subscription> data;
    }

    public SubscriptionsDataItem subscriptionsDataItem;

    /**
     * Reset by every setUrl and set true only after a body parses to a non-null wrapper.
     */
    public boolean loaded = false;

    @Override
    public void setUrl(String url) {
        loaded = false;
        super.setUrl(url);
    }

    @Override
    public void startFeed() {
        // Read on every start, so a changed or cleared token applies to the next request.
        String authToken = ListenMainApplication.getInstance().getAuthorizationToken();
        if (authToken != null) {
            replaceHeader("Authorization", authToken);
        } else {
            removeHeader("Authorization");
        }
        super.startFeed();
    }

    @Override
    public void parseData(InputStream instream) {

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(instream));
            subscriptionsDataItem = gson.fromJson(r, SubscriptionsDataItem.class);
            // Gson returns null for an empty body; raising a syntax error sends it down the same
            // observer path as malformed JSON.
            if (subscriptionsDataItem == null) {
                throw new JsonSyntaxException("Empty response body");
            }
            loaded = true;
        } catch (JsonSyntaxException e) {
            setChanged();
            // Observers receive the exception instead of a list, and loaded is left unchanged.
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(subscriptionsDataItem.data);

    }

    public boolean isLoaded() {
        return loaded;
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptionsDataItem != null ? subscriptionsDataItem.data : null;
    }

}
