/*
 * Holds a start and end in minutes of the day, read by Gson from the "start" and "end" keys. A
 * missing key leaves its field at 0, so an empty object reads as the range from minute 0 to minute
 * 0.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An inclusive range of minutes of the day.
 */
public class CvcqlRange implements Serializable {

    private static final long serialVersionUID = -2604470815960862497L;

    @SerializedName("start")
    public int start;

    @SerializedName("end")
    public int end;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "CvcqlRange{start=" + start + ", end=" + end + '}';
    }
}
