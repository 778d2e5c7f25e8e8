/*
 * Stores a new cloud messaging token, then hands a push payload to SerendipityProcessor once
 * initialisation and consent are confirmed.
 */
package app.tasks;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;

import app.push.serendipity.SerendipityProcessor;
import app.sdk.core.internal.storage.preferences.PreferenceStore;
import app.sdk.core.internal.util.CollectionUtils;

public class PushTokenTask implements Runnable {
    public final SdkComponents components;
    public final String token;
    public final Context context;
    public final Map dataMap;

    public PushTokenTask(SdkComponents components, String token, Context context, Map dataMap) {
        this.components = components;
        this.token = token;
        this.context = context;
        this.dataMap = dataMap;

    }

    @Override
    public void run() {
        // The token is saved before the initialisation and consent checks, so it is kept even when
        // processing stops early. A null or empty token leaves the stored one unchanged.
        if (CollectionUtils.isNotEmpty(this.token)) {
            PreferenceStore preferences = components.store.preferences;
            preferences.new Editor().putString("CLOUD_MESSAGING_TOKEN", token).apply();
        }

        if (!components.store.isInitialised()) {
            return;
        }

        if (!components.store.hasConsent()) {
            return;
        }

        //Process push message
        SerendipityProcessor processor = new SerendipityProcessor(context, components.store);
        try {
            // The raw dataMap is passed as is. Only a JSONException is caught; any other exception
            // propagates out of run().
            processor.processMessage(dataMap);
        } catch (JSONException e) {
            // a message that cannot be parsed is dropped
        }
    }
}
