package com.renvolia.framework.player;

import android.os.Bundle;

/**
 * One playback event from a player service: which kind of audio, the player's new state and any
 * data ("metadata" for METADATA, "progressMs"/"durationMs"/"id" for PROGRESS).
 */
public class AudioEvent {

    public enum AudioType {
        LIVE,
        LIVE_SEEKABLE,
        ON_DEMAND
    }

    public AudioType type;
    public StreamingApplication.PlayerState state;
    public Bundle data;

    public AudioEvent(AudioType type, StreamingApplication.PlayerState state, Bundle data) {
        this.type = type;
        this.state = state;
        this.data = data;
    }

    @Override
    public String toString() {
        return "AudioEvent(" + type + ", " + state + (data != null ? ", " + data : "") + ")";
    }
}
