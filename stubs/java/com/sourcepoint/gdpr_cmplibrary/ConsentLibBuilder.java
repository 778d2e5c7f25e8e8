/*
 * Stand-in for Sourcepoint's ConsentLibBuilder (see GDPRConsentLib): collects the settings and
 * callbacks of one consent run. Written from the app's calls only.
 */
package com.sourcepoint.gdpr_cmplibrary;

import android.content.Context;

public class ConsentLibBuilder {

    final Integer accountId;
    final String property;
    final Integer propertyId;
    final Context context;
    String authId;
    GDPRConsentLib.OnConsentUIReadyCallback onConsentUIReady;
    GDPRConsentLib.OnConsentUIFinishedCallback onConsentUIFinished;
    GDPRConsentLib.OnConsentReadyCallback onConsentReady;
    GDPRConsentLib.OnErrorCallback onError;

    /**
     * pmId is dropped and setStagingCampaign ignores its flag in this stub, whereas Sourcepoint's
     * library uses them for its privacy manager and staging campaigns.
     */
    ConsentLibBuilder(Integer accountId, String property, Integer propertyId, String pmId, Context context) {
        this.accountId = accountId;
        this.property = property;
        this.propertyId = propertyId;
        this.context = context;
    }

    public ConsentLibBuilder setStagingCampaign(boolean stagingCampaign) {
        return this;
    }

    public ConsentLibBuilder setAuthId(String authId) {
        this.authId = authId;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIReady(GDPRConsentLib.OnConsentUIReadyCallback callback) {
        onConsentUIReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(GDPRConsentLib.OnConsentUIFinishedCallback callback) {
        onConsentUIFinished = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentReady(GDPRConsentLib.OnConsentReadyCallback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnError(GDPRConsentLib.OnErrorCallback callback) {
        onError = callback;
        return this;
    }

    public GDPRConsentLib build() {
        return new GDPRConsentLib(this);
    }
}
