package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to an authentication (a new token) or a session resume (no token, a new expiry).
 */
public class ResponseAuthentication {

    @SerializedName("token")
    public String token;

    @SerializedName("token_expiry")
    public long tokenExpiry;
}
