/*
 * Gson target for a calendar action, holding its absolute time string from "absolute".
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shows the notification at an absolute UTC time ("yyyy-MM-dd'T'HH:mm:ss").
 */
public class CvcqlCalendarAction implements Serializable {

    private static final long serialVersionUID = 2215786245870236372L;

    /**
     * Kept as the raw string; nothing in this class parses it.
     */
    @SerializedName("absolute")
    public String absolute;

    public String getAbsolute() {
        return absolute;
    }

    @Override
    public String toString() {
        return "CvcqlCalendarAction{absolute='" + absolute + "'}";
    }
}
