/*
 * Serializable record of a push action kept on the device, wrapping the parsed profile action with
 * its kind, status, display time and arrival time. Three constructors all pass through the
 * five-argument one, which stores the values as given. The notification helpers reach through the
 * profile action to its payload, so they need a non-null profile action. A decoded bitmap can be
 * attached, but it is not serialized with the rest.
 */
package com.norrilor.serendipity.internal.cvcql.action;

import android.graphics.Bitmap;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlPayload;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;

import java.io.Serializable;

/**
 * A push action as stored on the device: the action, its kind, its status code (a rejection code,
 * or {@link #STATUS_ACCEPTED} / {@link #STATUS_POSTED}), when it is to be shown and when it arrived.
 */
public class ContainerAction implements Serializable {

    private static final long serialVersionUID = -6787911532930926317L;

    /**
     * Value given to accepted actions by the boolean constructor; any other non-zero status is a
     * rejection code.
     */
    public static final int STATUS_ACCEPTED = 200;
    public static final int STATUS_POSTED = 201;

    private final CvcqlProfileAction profileAction;
    private final CvcqlAction.Type type;
    private final int status;
    private final long absoluteTimestamp;
    private final long createdAt;
    /**
     * Transient: after deserialization the bitmap is null until setBitmap is called again.
     */
    private transient Bitmap bitmap;

    /**
     * A rejected action, with its rejection code.
     */
    public ContainerAction(CvcqlProfileAction profileAction, CvcqlAction.Type type, int status, long createdAt) {
        // Rejected actions have no display time, so the absolute timestamp is 0.
        this(profileAction, type, status, 0L, createdAt);
    }

    /**
     * An accepted action, to be shown at the absolute time (0 for a journey action).
     */
    public ContainerAction(CvcqlProfileAction profileAction, CvcqlAction.Type type, long absoluteTimestamp,
                           boolean accepted, long createdAt) {
        // With accepted false the status is 0, which is neither a named status nor a rejection
        // code passed in.
        this(profileAction, type, accepted ? STATUS_ACCEPTED : 0, absoluteTimestamp, createdAt);
    }

    public ContainerAction(CvcqlProfileAction profileAction, CvcqlAction.Type type, int status,
                           long absoluteTimestamp, long createdAt) {
        this.profileAction = profileAction;
        this.type = type;
        this.status = status;
        this.absoluteTimestamp = absoluteTimestamp;
        this.createdAt = createdAt;
    }

    public CvcqlProfileAction getProfileAction() {
        return profileAction;
    }

    public String getActionId() {
        // Null-safe, unlike getPayload and the methods built on it.
        return profileAction != null ? profileAction.getActionId() : null;
    }

    public CvcqlAction.Type getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getAbsoluteTimestamp() {
        return absoluteTimestamp;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public CvcqlPayload getPayload() {
        // getCvcqlNotification and getPayload never return null, so only a null profileAction
        // makes this throw.
        return profileAction.getCvcqlNotification().getPayload();
    }

    public SerendipityNotification.Type getNotificationType() {
        return getPayload().getNotificationType();
    }

    public SerendipityNotification getSerendipityNotification() {
        CvcqlPayload payload = getPayload();
        // A new SerendipityNotification is built on every call from the current payload, with this
        // action's id.
        return new SerendipityNotification(getActionId(), payload.getTitle(), payload.getMessage(), payload.getUri(),
                payload.getImageUri(), payload.getSerendipityNotificationButtons(), payload.getNotificationType());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        // Leaves out the profile action and the bitmap, so it stays short and never prints image
        // data.
        return "ContainerAction{actionId='" + getActionId() + "', type=" + type + ", status=" + status
                + ", absoluteTimestamp=" + absoluteTimestamp + ", createdAt=" + createdAt + '}';
    }
}
