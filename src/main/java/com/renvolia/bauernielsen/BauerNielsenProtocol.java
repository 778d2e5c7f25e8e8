package com.renvolia.bauernielsen;

import com.renvolia.framework.controller.MainApplication;

/**
 * What BauerNielsen asks of the app that uses it: the Nielsen ids, the build type, the app, and
 * the channel and content being played.
 */
public interface BauerNielsenProtocol {

    enum BuildType {
        DEBUG,
        RELEASE
    }

    String getNielsenAppId();

    String getSfCode();

    BuildType getBuildType();

    MainApplication getAppContext();

    String getStationId();

    ContentMetadata getContentMetaData();
}
