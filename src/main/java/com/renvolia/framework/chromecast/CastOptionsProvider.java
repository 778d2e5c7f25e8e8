/*
 * Gives the cast framework its options, sending casts to the default media receiver; the manifest
 * names this class.
 */
package com.renvolia.framework.chromecast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The cast framework's options, named in the manifest (OPTIONS_PROVIDER_CLASS_NAME): casting goes
 * to the default media receiver.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // The default receiver plays the stream urls and metadata that AimChromecast loads.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no session types besides cast.
        return null;
    }
}
