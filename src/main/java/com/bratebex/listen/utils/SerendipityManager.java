/*
 * Keeps one shared manager that forwards consent changes and media consumption events to the
 * Serendipity library. It does nothing until setEnabled has switched it on, so setEnabled must be
 * called before the other calls have any effect. Each consumption event carries the current time,
 * streamed delivery, position and duration. It also carries a JSON object with title, id, type and
 * a subscription tier derived from the application's login and premium state. Results are only
 * logged.
 */
package com.bratebex.listen.utils;

import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.SerendipityError;
import com.norrilor.serendipity.api.SerendipityListener;
import com.norrilor.serendipity.api.consumption.Consumption;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SerendipityManager {

    private static final String TAG = "SerendipityManager";

    public static final int ACTION_DEFAULT = 1;
    public static final String TYPE_CONSUME_LIVE = "live";
    public static final String TYPE_CONSUME_OD = "ondemand";
    public static final String SUBSCRIPTION_PREMIUM_TRIAL = "premium-trial";
    public static final String SUBSCRIPTION_PREMIUM = "premium";
    public static final String SUBSCRIPTION_REGISTERED = "registered";
    public static final String SUBSCRIPTION_UNKNOWN = "unknown";

    private static final SimpleDateFormat dateFormat  = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Set by the first getInstance call and reused afterwards.
     */
    private static SerendipityManager instance = null;

    private ListenMainApplication app;
    private Serendipity serendipity;

    /**
     * Starts false, so consent and consumption calls are ignored until setEnabled receives the
     * text true.
     */
    private boolean enabled = false;

    private SerendipityManager()
    {

    }

    public static SerendipityManager getInstance()
    {
        if(instance == null)
        {
            instance = new SerendipityManager();
            instance.app = ListenMainApplication.getInstance();
            // This Serendipity object is built from the application context and is used for
            // consent calls.
            instance.serendipity = new Serendipity(instance.app.getApplicationContext());
        }

        return instance;
    }

    public void setEnabled(String _enabled) {
        Log.d(TAG, "setEnabled(" + _enabled + ")");
        // The match ignores case, so TRUE and True also enable. Null or any other text disables.
        enabled = (_enabled != null && _enabled.equalsIgnoreCase("true"));
    }

    public void setConsentsGranted(boolean consentsGranted) {
        Log.d(TAG, "setConsentsGranted(" + consentsGranted + ")");
        Log.d(TAG, "enabled: " + enabled);

        if(enabled) {

            serendipity.consentsGranted(consentsGranted);
        }
    }

    public void sendConsumptionEvent(Consumption.Action action, String type, String id, String description, int currentPosition, int duration) {

        if(enabled) {
            Log.d(TAG, "sendConsumptionEvent(" + action.toString() + ", " + id + ", " + description + ", " + currentPosition + ", " + duration + ")");

            // Get the date
            Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            cal.setTimeInMillis(System.currentTimeMillis());
            Consumption.Delivery delivery = Consumption.Delivery.STREAMED;
            Date date = cal.getTime();

            // Build the metadata object
            JSONObject metadata = new JSONObject();
            // A JSONException here is only printed, and the event is still sent with whatever
            // fields were already put.
            try {
                metadata.put("content_title", description);
                metadata.put("content_id", id);
                metadata.put("content_type", type);
                metadata.put("subscription", getSubscriptionType());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Consumption consumption = new Consumption(id, action, delivery, date, currentPosition, duration, metadata);

            Log.d(TAG, "consumption(" + consumption.toString() +")");

            // Consumption events go through a new Serendipity object built from the application,
            // not through the shared field.
            new Serendipity(app).notifyConsumption(consumption, new SerendipityListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess()");
                }

                @Override
                public void onError(final SerendipityError serendipityError, final String errorString) {
                    Log.e(TAG, "onError()");
                    Log.e(TAG, "serendipityError: " + serendipityError.name());
                    Log.e(TAG, "errorString: " + errorString);
                }
            });
        }
    }

    /**
     * Returns unknown when logged out and registered when logged in without premium. Premium users
     * get premium, or premium-trial when the premium status item reports a trial. An exception
     * while reading that item, such as a null link in the chain, leaves the value at premium.
     */
    private String getSubscriptionType() {
        Log.d(TAG, "getSubscriptionType()");
        String subscriptionType = SUBSCRIPTION_UNKNOWN;

        Log.d(TAG, "isUserLoggedIn: " + app.isUserLoggedIn());
        if(app.isUserLoggedIn()) {
            Log.d(TAG, "isUserPremium: " + app.isUserPremium());
            if (app.isUserPremium()) {
                subscriptionType = SUBSCRIPTION_PREMIUM;
                boolean isTrial = false;
                try {
                    Log.d(TAG, "premiumStatusItem: " + app.initFeed.premiumStatusFeed.getPremiumStatusItem());
                    Log.d(TAG, "isTrial: " + app.initFeed.premiumStatusFeed.getPremiumStatusItem().isTrial());
                    isTrial = app.initFeed.premiumStatusFeed.getPremiumStatusItem().isTrial();
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    // The finally block runs whether or not reading the flag threw. After an
                    // exception isTrial is still false, so premium stays.
                    if (isTrial) {
                        subscriptionType = SUBSCRIPTION_PREMIUM_TRIAL;
                    }
                }
            } else {
                subscriptionType = SUBSCRIPTION_REGISTERED;
            }
        }
        return subscriptionType;
    }
}
