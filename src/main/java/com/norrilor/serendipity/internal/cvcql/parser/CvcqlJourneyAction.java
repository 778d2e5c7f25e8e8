package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shows the notification on a journey to "home", "work" or a known POI set.
 */
public class CvcqlJourneyAction implements Serializable {

    private static final long serialVersionUID = -1360135006516006938L;

    @SerializedName("set_id")
    public String setId;

    public String getSetId() {
        return setId;
    }

    @Override
    public String toString() {
        return "CvcqlJourneyAction{setId='" + setId + "'}";
    }
}
