/*
 * Stand-in for the AdsWizz SDK's ad event (see AdswizzSDK). Written from the app's calls only.
 */
package com.adswizz.sdk;

public class AdswizzAdEvent {

    public interface AdEventListener {
        void onAdEvent(AdswizzAdEvent adEvent);
    }

    public enum AdEventType {
        AD_BREAK_STARTED
    }

    private final AdEventType type;
    private final AdData adData;

    AdswizzAdEvent(AdEventType type, AdData adData) {
        this.type = type;
        this.adData = adData;
    }

    public AdEventType getType() {
        return type;
    }

    public AdData getAdData() {
        return adData;
    }
}
