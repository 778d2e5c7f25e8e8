package com.bratebex.listen.utils;

/**
 * Told by JSInterface when the page in the web view asks to close its full-screen panel.
 */
public interface OnCloseFullScreenListener {
    void onClosePanel();
}
