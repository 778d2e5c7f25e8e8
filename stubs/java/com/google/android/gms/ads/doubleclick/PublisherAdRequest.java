/*
 * Stand-in for Google Mobile Ads' doubleclick PublisherAdRequest: what an ad request asks for.
 * Written from the app's calls only; no ad is ever requested with it.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
