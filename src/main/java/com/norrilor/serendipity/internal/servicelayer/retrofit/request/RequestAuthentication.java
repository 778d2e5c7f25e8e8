/*
 * Request body Gson writes for the authentication call. It carries the client id and secret and
 * the framework id given at registration; each field is fixed at construction and sent under its
 * snake_case key.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the authentication call of a registered framework.
 */
public class RequestAuthentication {

    @SerializedName("client_id")
    public final String clientId;

    @SerializedName("client_secret")
    public final String clientSecret;

    @SerializedName("framework_id")
    public final String frameworkId;

    public RequestAuthentication(String clientId, String clientSecret, String frameworkId) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.frameworkId = frameworkId;
    }
}
