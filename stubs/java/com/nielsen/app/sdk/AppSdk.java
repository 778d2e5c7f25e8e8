/*
 * Stand-in for the Nielsen App SDK's AppSdk (the SDK is not served by any registry).
 * Written from BauerNielsen's calls only. It measures and sends nothing: it reports the session
 * calls it gets to the notifier, so the app's code runs as with the SDK.
 */
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppSdk {

    private static final int EVENT_STARTUP = 2000;
    private static final int EVENT_PLAY = 2001;
    private static final int EVENT_STOP = 2002;
    private static final int EVENT_END = 2003;

    private final IAppNotifier notifier;
    private long playheadPosition = -1;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.notifier = notifier;
        notify(EVENT_STARTUP, "stand-in started, appid " + config.optString("appid"));
    }

    public void play(JSONObject channelInfo) {
        notify(EVENT_PLAY, "play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
    }

    public void setPlayheadPosition(long position) {
        playheadPosition = position;
    }

    public void stop() {
        notify(EVENT_STOP, "stop at " + playheadPosition);
    }

    public void end() {
        playheadPosition = -1;
        notify(EVENT_END, "end");
    }

    /**
     * No opt-out page exists for the stand-in.
     */
    public String userOptOutURLString() {
        return null;
    }

    private void notify(int code, String description) {
        if (notifier != null) notifier.onAppSdkEvent(System.currentTimeMillis(), code, description);
    }
}
