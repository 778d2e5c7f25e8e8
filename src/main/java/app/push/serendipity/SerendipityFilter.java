package app.push.serendipity;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.ClusterDefaults;
import app.sdk.core.internal.util.CollectionUtils;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter for messages intended for serendipity
 */
public class SerendipityFilter {
    public final SerendipityProcessor serendipityProcessor;
    public SerendipityFilter(Context context, SdkStorage sdkStorage) {
        serendipityProcessor = new SerendipityProcessor(context, sdkStorage);
    }
    /**
     * Checks whether a received message carries a serendipity payload.
     *
     * @param dataMap Bundle of string to string key values
     * @return <code>true</code> if the JSON body of the message has a serendipity entry
     */
    public boolean isSerendipity(Map<String, String> dataMap) {
        boolean result = false;
        // A null or empty map, or a missing or empty body, gives false without parsing.
        if(CollectionUtils.isNotEmpty(dataMap) && dataMap.containsKey("pinpoint.jsonBody")) {
            String json = dataMap.get("pinpoint.jsonBody");
            if(CollectionUtils.isNotEmpty(json)) {
                try {
                    // A body that is not a JSON object counts as no payload. The parse error is
                    // swallowed and false is returned.
                    if(!(new JSONObject(json)).has("serendipity")) {
                        return result;
                    } else {
                        return true;
                    }
                } catch (JSONException exception) {
                    int logLevel = ClusterDefaults.logLevel;
                }
            }
        }

        return result;
    }

}
