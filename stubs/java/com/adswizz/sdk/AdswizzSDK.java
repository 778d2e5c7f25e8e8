/*
 * Stand-in for the AdsWizz SDK entry point (a vendor-distributed library, not served by any
 * registry). Written from the app's calls only. There is no ad server here: the SDK is set up and
 * keeps the listener, but no ad break ever starts, so no event is sent.
 */
package com.adswizz.sdk;

import android.content.Context;

public class AdswizzSDK {

    private static AdswizzAdEvent.AdEventListener adEventListener;
    private static boolean initialized = false;

    /**
     * Sets the SDK up for this install and player; gdprConsent is the user's consent string, or
     * null when GDPR does not apply.
     */
    public static void initialize(Context context, String installationId, String playerId, String gdprConsent) {
        initialized = installationId != null && playerId != null;
    }

    public static void setAdEventListener(AdswizzAdEvent.AdEventListener listener) {
        adEventListener = listener;
    }
}
