package com.bratebex.listen.model;

/**
 * Ad unit ids from the init XML, filled in place by InitContentHandler. A tag missing from the
 * feed leaves its id null.
 */
public class AdCallItem {
    public String appAndroidInterstitialAdId;
    public String appAndroidBannerAdId;
    public String appAndroidTransitionalAdId;
}
