/*
 * Stand-in for Google Mobile Ads' AdListener (the SDK version with the doubleclick Publisher* API
 * is not served). Written from the app's calls only: every callback does nothing; a failure
 * reported with a LoadAdError is handed on to the error-code form.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
        onAdFailedToLoad(error.getCode());
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
