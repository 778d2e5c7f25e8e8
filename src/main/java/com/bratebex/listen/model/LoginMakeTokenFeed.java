/*
 * Turns a token request's response into app state and observer events. handleHeaders reads an
 * authorization token, a warning and an expiry from the response headers and passes them to the
 * application. parseData reads the JSON body into a success flag and an error message, then
 * notifies observers with either that result or the parse exception. isSuccess and getErrorMessage
 * read the stored result afterwards.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Headers;

public class LoginMakeTokenFeed extends Feed {
    private Gson gson;
    private MakeTokenResult result;

    @Override
    public void handleHeaders(Headers headers) {
        Log.d("AUTH handleHeaders() - MakeTokenFeed");

        if (headers != null) {
            Log.d("AUTH headers: " + headers.toString());
            String token = null;
            String warning = null;
            // Missing headers leave token and warning null and expiry at 0, and
            // setAuthorizationInfo is still called with these defaults.
            long expiry = 0L;

            if (headers.get("X-Authorization") != null) token = headers.get("X-Authorization");
            if (headers.get("X-Warning") != null) warning = headers.get("X-Warning");

            if (headers.get("X-Authorization-Expiry") != null) {
                // An expiry that is not a whole number, such as "soon", is swallowed here and
                // leaves expiry at 0.
                try {
                    expiry = Long.parseLong(headers.get("X-Authorization-Expiry"));
                } catch (Exception e) {
                    // Do nothing
                }
            }

            ListenMainApplication.getInstance().setAuthorizationInfo(token, warning, expiry);
        }
    }

    /**
     * Gson fills these two fields from JSON keys with the same names; keys that are absent leave
     * false and null.
     */
    public class MakeTokenResult {
        public boolean success = false;
        public String error = null;
    }

    @Override
    public void parseData(final InputStream instream) {
        gson = new Gson();

        try {
            result = gson.fromJson(new BufferedReader(new InputStreamReader(instream)), MakeTokenResult.class);
            // Gson returns null for an empty body, and throwing it as a JsonSyntaxException sends
            // it down the same observer path as malformed JSON.
            if (result == null) throw new JsonSyntaxException("Empty response body");
            Log.d("AUTH success: " + result.success);
            Log.d("AUTH error: " + result.error);
        } catch (JsonSyntaxException e) {
            setChanged();
            notifyObservers(e);
            return;
        }

        gson = null;
        setChanged();
        notifyObservers(result);
    }

    /**
     * Both getters cope with no stored result: isSuccess then gives false and getErrorMessage
     * gives "Unknown".
     */
    public boolean isSuccess() { return result != null && result.success; }
    public String getErrorMessage() { return result != null ? result.error : "Unknown"; }
}
