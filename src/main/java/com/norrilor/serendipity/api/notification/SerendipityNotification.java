/*
 * Serializable notification passed to the host app: action id, texts, links, buttons and display
 * type. The constructor copies the button list into its own ArrayList. The getters return the
 * stored values, including that list itself.
 */
package com.norrilor.serendipity.api.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A notification handed to the host app (extra "EXTRA_SERENDIPITY_NOTIFICATION" of the broadcast
 * "com.norrilor.serendipity.NOTIFICATION") when the app posts notifications itself.
 */
public class SerendipityNotification implements Serializable {

    /**
     * Fixed so serialized instances read back after edits to the class.
     */
    private static final long serialVersionUID = 5547460935411390370L;

    /**
     * The order is fixed: the image types are at ordinals 2 and 3.
     */
    public enum Type {
        /**
         * Serialized as part of the object, so reordering or inserting constants shifts the
         * ordinals that code outside this class relies on.
         */
        TEXT,
        TEXT_BUTTON,
        IMAGE,
        IMAGE_BUTTON
    }

    private final String actionId;
    private final String title;
    private final String message;
    private final String uri;
    private final String imageUri;
    /**
     * Declared as ArrayList instead of List so the field's own type is Serializable.
     */
    private final ArrayList<SerendipityNotificationButton> buttons;
    private final Type type;

    public SerendipityNotification(String actionId, String title, String message, String uri, String imageUri,
                                   List<SerendipityNotificationButton> buttons, Type type) {
        this.actionId = actionId;
        this.title = title;
        this.message = message;
        this.uri = uri;
        this.imageUri = imageUri;
        // Copies the caller's list, so later changes to it do not reach this object; a null list
        // throws a NullPointerException here.
        this.buttons = new ArrayList<>(buttons);
        this.type = type;
    }

    public String getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUri() {
        return uri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public List<SerendipityNotificationButton> getSerendipityNotificationButtons() {
        // Returns the internal list, so a caller that modifies it changes this notification.
        return buttons;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SerendipityNotification{actionId='" + actionId + "', title='" + title + "', message='" + message
                + "', uri='" + uri + "', imageUri='" + imageUri + "', buttons=" + buttons + ", type=" + type + '}';
    }
}
