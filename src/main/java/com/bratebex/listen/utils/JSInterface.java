package com.bratebex.listen.utils;

import android.webkit.JavascriptInterface;

import com.renvolia.framework.utils.Log;

/**
 * The JavaScript bridge of the in-stream advert web view (registered as "jsinterface"): the
 * page's script calls jsinterface.closePanel() to close the panel.
 */
public class JSInterface {

    private OnCloseFullScreenListener onCloseFullScreenListener;

    public void setOnCloseFullScreenListener(OnCloseFullScreenListener listener) {
        onCloseFullScreenListener = listener;
    }

    /**
     * Called from the page's script, on a background thread.
     */
    @JavascriptInterface
    public void closePanel() {
        Log.d("JSI closePanel()");
        if (onCloseFullScreenListener != null) {
            onCloseFullScreenListener.onClosePanel();
        }
    }
}
