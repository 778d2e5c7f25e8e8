/*
 * Stand-in for Google Mobile Ads' doubleclick PublisherAdRequest: what an ad request asks for.
 * Written from the app's calls only; it only keeps the extras it is given.
 */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import java.util.HashMap;

public class PublisherAdRequest {

    private final HashMap<Class<?>, Bundle> networkExtras;

    private PublisherAdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static final class Builder {

        private final HashMap<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }

    @Override
    public String toString() {
        return "PublisherAdRequest" + networkExtras;
    }
}
