/*
 * Sets up the Sourcepoint GDPR consent library for the app and keeps the resulting consent string.
 * A lazily created single instance reads account, site, property, privacy manager, staging and
 * enabled values from the global config feed. buildGDPRConsentLib registers the calling activity
 * as event handler, so the library's UI-ready, UI-finished and consent callbacks are forwarded to
 * it. When consent arrives it is kept in memory and saved to app settings. getConsent prefers the
 * in-memory consent and otherwise falls back to the saved string.
 */
package com.bratebex.listen.model;

import android.util.Log;
import android.view.View;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.utils.APIManager;
import com.sourcepoint.gdpr_cmplibrary.ConsentLibBuilder;
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib;
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent;

public class SourcepointManager {
    
    private static final String TAG = "SourcepointManager";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SourcepointManager instance = null;
    /**
     * Set on each build and cleared once consent is ready, so later callbacks stop reaching the
     * activity until the next build.
     */
    private SourcepointEventHandler eventHandler = null;
    /**
     * Only filled by the consent callback, so it stays null until a built library has reported
     * consent in this process.
     */
    private GDPRUserConsent userConsent = null;

    protected ListenMainApplication app = ListenMainApplication.getInstance();

    private SourcepointManager() {
    }

    public static SourcepointManager getInstance() {
        if (instance == null) {
            instance = new SourcepointManager();
        }
        return instance;
    }

    public GDPRConsentLib buildGDPRConsentLib(MainActivity activity, boolean autoShow) {
        Log.d(TAG, "buildGDPRConsentLib()");

        // Callbacks read this field, not the activity parameter, which is what lets consentReady
        // detach the handler.
        eventHandler = activity;

        ConsentLibBuilder clBuilder = GDPRConsentLib
                .newBuilder(getAccountId(), getSiteName(), getPropertyId(), getPMId(), activity);

        // Staging campaign
        clBuilder.setStagingCampaign(isStagingCampaign());
        
        // Setup Auth ID based on user logged in status
        if (app.isUserLoggedIn()) {
            Log.d(TAG, "authId: " + app.getUserId_2());
            clBuilder.setAuthId(app.getUserId_2());
        }

        clBuilder.setOnConsentUIReady(view -> {
            Log.d(TAG, "onConsentUIReady()");
            if (eventHandler != null) {
                // autoShow is captured from this build call and passed through unchanged, so the
                // handler can tell how the consent UI was requested.
                eventHandler.showSourcepointView(view, autoShow);
            }
        });

        clBuilder.setOnConsentUIFinished(view -> {
            Log.d(TAG, "onConsentUIFinished()");
            if (eventHandler != null) {
                eventHandler.removeSourcepointView(view, autoShow);
            }
        });

        clBuilder.setOnConsentReady(consent -> {
            Log.i(TAG, "onConsentReady()");
            userConsent = consent;
            // Saving the string lets getConsent return it in later sessions before any callback
            // has fired.
            if (consent.consentString != null) {
                app.settings.set("UserConsentString", consent.consentString);
                app.settings.save();
            }
            if (eventHandler != null) {
                // Nulling the handler after this call means a later UI callback from the same
                // library no longer reaches the activity.
                eventHandler.consentReady();
                eventHandler = null;
            }
        });

        clBuilder.setOnError(error -> {
            // Errors are only logged, and the handler is not told.
            Log.e(TAG, "Something went wrong: ", error);
            Log.e(TAG, "ConsentLibErrorMessage: " + error.consentLibErrorMessage);
        });

        return clBuilder.build();
    }
    
    private int getAccountId() {
        int accountId = 0;
        String accountIdStr = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointAccountId");
        try {
            // A missing or non-numeric config value is logged and leaves the id at 0.
            accountId = Integer.parseInt(accountIdStr);
            Log.d(TAG, "accountId: " + accountId);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return accountId;
    }

    private String getSiteName() {
        String siteName = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointSiteName");
        Log.d(TAG, "siteName: " + siteName);
        return siteName;
    }

    private int getPropertyId() {
        int propertyId = 0;
        String propertyIdStr = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointPropertyId");
        try {
            propertyId = Integer.parseInt(propertyIdStr);
            Log.d(TAG, "propertyId: " + propertyId);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return propertyId;
    }

    private String getPMId() {
        String pmId = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointPrivacyManagerId");
        Log.d(TAG, "pmId: " + pmId);
        return pmId;
    }

    private boolean isStagingCampaign() {
        boolean stagingCampaign = false;
        String stagingCampaignStr = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointStagingCampaign");
        try {
            // parseBoolean gives true only for "true" in any case, and false for anything else,
            // including null.
            stagingCampaign = Boolean.parseBoolean(stagingCampaignStr);
            Log.d(TAG, "stagingCampaign: " + stagingCampaign);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return stagingCampaign;
    }

    public boolean isEnabled() {
        boolean enabled = false;
        try {
            String enabledStr = app.globalConfigFeed.getValue(APIManager.getBaseAppId(), "sourcepointEnabled");
            // The same rule applies here: "TRUE" enables consent handling, while "yes" or a
            // missing value disables it.
            enabled = Boolean.parseBoolean(enabledStr);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return enabled;
    }
    
    public String getConsent() {
        String consentStr = "";
        // The consent from this session wins, and the saved setting is the fallback when none has
        // arrived yet.
        if (userConsent != null && userConsent.consentString != null) {
            consentStr = userConsent.consentString;
        } else {
            consentStr = app.settings.getString("UserConsentString");
        }
        return consentStr;
    }
    
    /**
     * The activity passed to buildGDPRConsentLib is assigned to this type, and it receives the
     * consent UI view to show or remove, plus a final consent-ready signal.
     */
    public interface SourcepointEventHandler {
        void showSourcepointView(View view, boolean autoShow);
        void removeSourcepointView(View view, boolean autoShow);
        void consentReady();
    }
}
