/*
 * Stand-in for Google Mobile Ads' AdMob mediation adapter. The app only names the class, as the
 * key of the extras (e.g. "npa") it adds to an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
