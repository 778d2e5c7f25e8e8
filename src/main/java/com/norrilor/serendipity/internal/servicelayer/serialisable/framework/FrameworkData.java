/*
 * Identity of this SDK install, saved under Gson key names. The client configuration is given at
 * construction; the framework id, token and token expiry are set afterwards through the setters,
 * and until then the id and token are null and the expiry is 0. The client id and secret are read
 * through the stored configuration rather than kept as separate fields.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.framework;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The identity of this SDK install: the client configuration, the framework id the server gave it
 * and the current token with its expiry (epoch ms).
 */
public class FrameworkData implements Serializable {

    private static final long serialVersionUID = -8176412540216387934L;

    @SerializedName("client_configuration")
    private ClientConfiguration clientConfiguration;

    @SerializedName("framework_id")
    private String frameworkId;

    @SerializedName("token")
    private String authenticationToken;

    @SerializedName("token_expiry")
    private long tokenExpiry;

    public FrameworkData(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    /**
     * Reads through the configuration on each call, so it follows whatever configuration object
     * this holds.
     */
    public String getClientId() {
        return clientConfiguration.getClientId();
    }

    public String getSecret() {
        return clientConfiguration.getClientSecret();
    }

    public String getFrameworkId() {
        return frameworkId;
    }

    public void setFrameworkId(String frameworkId) {
        this.frameworkId = frameworkId;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public long getTokenExpiry() {
        return tokenExpiry;
    }

    public void setTokenExpiry(long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }
}
