/*
 * Stand-in for Google Mobile Ads' doubleclick PublisherInterstitialAd (a full-screen ad). Written
 * from the app's calls only. There is no ad service here: every load fails and is reported to the
 * listener on the main thread; with no ad loaded, show() shows nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class PublisherInterstitialAd {

    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(PublisherAdView.ERROR_CODE_NO_FILL, "No ad service"));
            }
        });
    }

    public void show() {
    }
}
