/*
 * Gson target for a notification button's label and link.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A notification button: its label and deep link.
 */
public class CvcqlNotificationButton implements Serializable {

    private static final long serialVersionUID = 2817002407787361404L;

    @SerializedName("text")
    public String text;

    /**
     * The JSON key "deep_link" is read into the field named uri.
     */
    @SerializedName("deep_link")
    public String uri;

    public String getText() {
        return text;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "CvcqlNotificationButton{text='" + text + "', uri='" + uri + "'}";
    }
}
