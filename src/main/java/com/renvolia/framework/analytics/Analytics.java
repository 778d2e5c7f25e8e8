package com.renvolia.framework.analytics;

import android.os.Bundle;

import com.renvolia.framework.utils.Log;

/**
 * Framework page-view analytics. Standard events are off unless the config turns them on
 * (analytics/standardEvents = "true"); page views are then logged.
 */
public class Analytics {

    private boolean standardEventsEnabled;

    public Analytics(boolean standardEventsEnabled) {
        this.standardEventsEnabled = standardEventsEnabled;
    }

    public boolean getStandardEventsEnabled() {
        return standardEventsEnabled;
    }

    public void sendAnalyticsPageView(String pageName, Bundle params) {
        Log.d("Analytics page view: " + pageName + (params != null ? " " + params : ""));
    }
}
