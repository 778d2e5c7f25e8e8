package com.bratebex.listen.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequests and
 * GlideRequest from it, in this package.
 */
@GlideModule
public final class ListenGlideModule extends AppGlideModule {

    /**
     * Every library the app uses registers through the annotation processor, so the manifest is
     * not searched for old-style modules.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
