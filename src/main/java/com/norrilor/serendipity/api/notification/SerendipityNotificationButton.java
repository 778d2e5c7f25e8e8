/*
 * Serializable button of a notification, holding its label and link as given.
 */
package com.norrilor.serendipity.api.notification;

import java.io.Serializable;

/**
 * A notification button: its label and the link it opens.
 */
public class SerendipityNotificationButton implements Serializable {

    /**
     * Fixed so serialized instances read back after edits to the class.
     */
    private static final long serialVersionUID = -2206396312316464017L;

    private final String text;
    private final String uri;

    public SerendipityNotificationButton(String text, String uri) {
        this.text = text;
        this.uri = uri;
    }

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "SerendipityNotificationButton{text='" + text + "', uri='" + uri + "'}";
    }
}
