package com.renvolia.framework.player;

/**
 * Stored playback progress of one on-demand item, in milliseconds.
 */
public class OnDemandInfo {

    public int position;
    public int duration;

    public OnDemandInfo(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }
}
