/*
 * Creates and checks a one-time state token. generateState stores a URL-safe Base64 encoding of a
 * prefix, the current time in milliseconds and a random UUID, joined by dots. validateState
 * accepts a token only if it equals the stored one and is at most one minute old.
 */
package com.bratebex.listen.utils;

import android.util.Base64;

import com.bratebex.listen.controller.ListenMainApplication;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class StateHelpUtils {


    /**
     * Validity window in milliseconds: 60000, one minute.
     */
    private static int STATE_VALID_FOR = 1000 * 60;

    public static String generateState() {

        String state = android.util.Base64.encodeToString(("Android." + System.currentTimeMillis() + "." + UUID.randomUUID().toString()).getBytes(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);

        // Saved so validateState can compare against it; each call replaces the previous token.
        ListenMainApplication.getInstance().settings.set("alexa_state", state);
        ListenMainApplication.getInstance().settings.save();

        return state;
    }

    public static boolean validateState(String encodedState) {

        String sentState = ListenMainApplication.getInstance().settings.getString("alexa_state");

        if (sentState == null)
        {
            return false;
        }

        if(!sentState.equals(encodedState))
        {
            return false;

        } else {

            try {

                byte[] data = android.util.Base64.decode(encodedState.getBytes(), android.util.Base64.URL_SAFE);
                String decodedString = new String(data, "UTF-8");

                // The decoded text must split on dots into exactly three parts, with the creation
                // time in the middle; e.g. Android.123.uuid gives 123.
                String[] split = decodedString.split("\\.");

                if(split.length != 3)
                {
                    return false;
                }

                long time = Long.parseLong(split[1]);

                return System.currentTimeMillis() - time <= STATE_VALID_FOR;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
