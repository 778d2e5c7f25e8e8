/*
 * Fetches a JSON document with the stored cookies attached, parses it into one AisMetadataItem and
 * hands observers either that item or the JsonSyntaxException. setCookies has to supply a list
 * before startFeed runs, because startFeed walks that list to build the Cookie headers.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class AisMetadataFeed extends Feed {
    private static final String TAG = AisMetadataFeed.class.getSimpleName();
    private Gson gson = new Gson();
    private List<String> cookies = null;

    private AisMetadataItem aisMetadataItem;

    public void setCookies(List<String> _cookies) {
        cookies = _cookies;
    }

    @Override
    public void startFeed() {
        replaceHeader("Cookie", null);
        for (String cookie : cookies) {
            addHeader("Cookie", cookie);
        }
        super.startFeed();
    }

    @Override
    public void parseData(final InputStream instream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            aisMetadataItem = gson.fromJson(reader, AisMetadataItem.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException: " + e.getMessage());
            // On a syntax error, observers receive the exception instead of an item, and
            // aisMetadataItem keeps whatever value it held before this call.
            setChanged();
            notifyObservers(e);
            return;
        }

        setChanged();
        notifyObservers(aisMetadataItem);
    }
}
