package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a framework deletion.
 */
public class ResponseDelete {

    @SerializedName("deleted")
    public boolean deleted;
}
