package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A failed server call, kept for upload: the endpoint, the HTTP code (499 for an I/O failure), the
 * ISO time and how many times it happened.
 */
public class APIError implements Serializable {

    private static final long serialVersionUID = 5305420981316384219L;

    @SerializedName("endpoint")
    public final String endpoint;

    @SerializedName("code")
    public final int code;

    @SerializedName("time")
    public final String time;

    @SerializedName("count")
    public final int count;

    public APIError(String endpoint, int code, String time, int count) {
        this.endpoint = endpoint;
        this.code = code;
        this.time = time;
        this.count = count;
    }
}
