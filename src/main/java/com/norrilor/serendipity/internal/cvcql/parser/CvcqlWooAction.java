package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Shows the notification on a display date ("yyyy-MM-dd", absent for today) at the start or end of
 * one of the user's time windows, plus an offset in minutes. The window is the first whose start
 * (or end) falls in one of the ranges or, without ranges, the one at the index (-1 = last).
 */
public class CvcqlWooAction implements Serializable {

    private static final long serialVersionUID = 7013935618893318633L;

    @SerializedName("display_date")
    public String displayDate;

    @SerializedName("ranges")
    public List<CvcqlRange> ranges;

    @SerializedName("offset")
    public int offset;

    @SerializedName("start_end")
    public String startEnd = "start";

    @SerializedName("index")
    public int index;

    public String getDisplayDate() {
        return displayDate;
    }

    public List<CvcqlRange> getRanges() {
        return ranges;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Never null: "start" unless the JSON says otherwise.
     */
    public String getStartEnd() {
        return startEnd != null ? startEnd : "start";
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "CvcqlWooAction{displayDate='" + displayDate + "', ranges=" + ranges + ", offset=" + offset
                + ", startEnd='" + startEnd + "', index=" + index + '}';
    }
}
