/*
 * Immutable record of one content consumption event: the content id, the action (play, pause,
 * stop, seek), whether it was streamed or downloaded, the time, position, duration and free JSON
 * metadata. The constructor stores each argument as given and the getters return them unchanged.
 * Date and JSONObject are mutable and are not copied, so changes a caller makes to them after
 * construction show through the getters and toString.
 */
package com.norrilor.serendipity.api.consumption;

import org.json.JSONObject;

import java.util.Date;

/**
 * One content consumption event: what was consumed, how, when, and where in the content.
 */
public class Consumption {

    public enum Action {
        PLAY,
        PAUSE,
        STOP,
        SEEK
    }

    public enum Delivery {
        STREAMED,
        DOWNLOADED
    }

    /**
     * No field is checked for null; a null is kept and appears in toString as "null".
     */
    private final String contentId;
    private final Action action;
    private final Delivery delivery;
    private final Date timestamp;
    private final int position;
    private final int duration;
    private final JSONObject metadata;

    public Consumption(String contentId, Action action, Delivery delivery, Date timestamp, int position, int duration,
                       JSONObject metadata) {
        this.contentId = contentId;
        this.action = action;
        this.delivery = delivery;
        this.timestamp = timestamp;
        this.position = position;
        this.duration = duration;
        this.metadata = metadata;
    }

    public String getContentId() {
        return contentId;
    }

    public Action getAction() {
        return action;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getPosition() {
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "Consumption{" +
                "contentId='" + contentId + '\'' +
                ", action=" + action +
                ", delivery=" + delivery +
                ", timestamp=" + timestamp +
                ", position=" + position +
                ", duration=" + duration +
                ", metadata=" + metadata +
                '}';
    }
}
