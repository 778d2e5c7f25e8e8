package com.bratebex.listen.utils;

/**
 * Told by AlexaAccountManager how Alexa account linking goes.
 */
public interface OnAlexaAppToAppListener {
    void onAlexaLinkLoading();

    void onAlexaLinkSuccess();

    void onAlexaLinkFailure(Exception e);
}
