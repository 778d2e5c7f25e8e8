package com.bratebex.listen.model;

/**
 * One event of the latestEvents feed. time is the event start in epoch milliseconds.
 */
public class LatestEventItem {
    public long time;
}
