package com.bratebex.listen.utils;

import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.utils.Log;

import java.util.Observable;
import java.util.Observer;

/**
 * Watches the cast session through AimChromecast and tells its listener when a session ends, so
 * the screen can return to the state it had before casting. Only one listener is kept; setting
 * null stops watching.
 */
public class ChromecastMonitor implements Observer {

    private static ChromecastMonitor instance;

    private ChromecastMonitorListener listener;

    public interface ChromecastMonitorListener {
        void onChromecastTeardown();
    }

    public static ChromecastMonitor getInstance() {
        if (instance == null) {
            instance = new ChromecastMonitor();
        }
        return instance;
    }

    public void setListener(ChromecastMonitorListener listener) {
        this.listener = listener;
        if (listener != null) {
            AimChromecast.getInstance().addObserver(this);
        } else {
            AimChromecast.getInstance().deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // AimChromecast sends Boolean.FALSE when the session ends.
        if (Boolean.FALSE.equals(data) && listener != null) {
            Log.d("ChromecastMonitor teardown");
            listener.onChromecastTeardown();
        }
    }
}
