/*
 * Serializable holder for the client id, secret and optional signature, stored as given and read
 * back by its getters.
 */
package com.norrilor.serendipity.api.initialise;

import java.io.Serializable;

/**
 * The client credentials the SDK registers and authenticates with. The signature is optional.
 */
public class ClientConfiguration implements Serializable {

    /**
     * Fixed so stored serialized instances still deserialize after the class is changed.
     */
    private static final long serialVersionUID = 4311457011324720587L;

    private final String clientId;
    private final String clientSecret;
    private final String signature;

    public ClientConfiguration(String clientId, String clientSecret, String signature) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.signature = signature;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getSignature() {
        return signature;
    }
}
