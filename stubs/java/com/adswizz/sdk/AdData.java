/*
 * Stand-in for the AdsWizz SDK's ad data (see AdswizzSDK): the length of an ad break and its
 * AdsWizz context. Written from the app's calls only.
 */
package com.adswizz.sdk;

public class AdData {

    private final int durationMilliseconds;
    private final String adswizzContext;

    AdData(int durationMilliseconds, String adswizzContext) {
        this.durationMilliseconds = durationMilliseconds;
        this.adswizzContext = adswizzContext;
    }

    public int getDurationMilliseconds() {
        return durationMilliseconds;
    }

    public String getAdswizzContext() {
        return adswizzContext;
    }
}
