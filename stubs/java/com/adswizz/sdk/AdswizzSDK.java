/*
 * Stand-in for the AdsWizz SDK entry point (a vendor-distributed library, not served by any
 * registry). Written from the app's calls only. There is no ad server here: the SDK is set up,
 * but no ad break ever starts, so no event is sent to the listener.
 */
package com.adswizz.sdk;

import android.content.Context;

public class AdswizzSDK {

    /**
     * Sets the SDK up for this install and player; gdprConsent is the user's consent string, or
     * null when GDPR does not apply.
     */
    public static void initialize(Context context, String installationId, String playerId, String gdprConsent) {
    }

    public static void setAdEventListener(AdswizzAdEvent.AdEventListener listener) {
    }
}
