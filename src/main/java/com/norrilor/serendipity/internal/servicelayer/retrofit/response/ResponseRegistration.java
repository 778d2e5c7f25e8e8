package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a registration: the new framework id and its first token (expiry in epoch ms).
 */
public class ResponseRegistration {

    @SerializedName("framework_id")
    public String frameworkId;

    @SerializedName("token")
    public String token;

    @SerializedName("token_expiry")
    public long tokenExpiry;
}
