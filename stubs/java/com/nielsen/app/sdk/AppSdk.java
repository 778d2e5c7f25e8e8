/*
 * Stand-in for the Nielsen App SDK's AppSdk (the SDK is not served by any registry).
 * Written from BauerNielsen's calls only. It measures and sends nothing: it keeps the session
 * state it is told (playing channel, metadata, playhead) so the app's code runs, and reports
 * each call to the notifier.
 */
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppSdk {

    public static final int EVENT_STARTUP = 2000;
    public static final int EVENT_PLAY = 2001;
    public static final int EVENT_STOP = 2002;
    public static final int EVENT_END = 2003;

    private final IAppNotifier notifier;
    private JSONObject channelInfo;
    private JSONObject metadata;
    private long playheadPosition = -1;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.notifier = notifier;
        notify(EVENT_STARTUP, "stand-in started, appid " + config.optString("appid"));
    }

    public void play(JSONObject channelInfo) {
        this.channelInfo = channelInfo;
        notify(EVENT_PLAY, "play " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    public void setPlayheadPosition(long position) {
        playheadPosition = position;
    }

    public void stop() {
        notify(EVENT_STOP, "stop at " + playheadPosition);
    }

    public void end() {
        channelInfo = null;
        metadata = null;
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
