/*
 * Request body Gson writes for the registration call. It carries the client id and secret, the app
 * name and SDK version, a signature string, and the platform, OS version, manufacturer and model
 * of the device. All fields are final, set once by the constructor and sent under their snake_case
 * keys.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.request;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the registration call.
 */
public class RequestRegistration {

    @SerializedName("client_id")
    public final String clientId;

    @SerializedName("client_secret")
    public final String clientSecret;

    @SerializedName("app_name")
    public final String appName;

    @SerializedName("sdk_version")
    public final String sdkVersion;

    @SerializedName("signature")
    public final String signature;

    @SerializedName("platform")
    public final String platform;

    @SerializedName("os_version")
    public final String osVersion;

    @SerializedName("manufacturer")
    public final String manufacturer;

    @SerializedName("model")
    public final String model;

    /**
     * The nine strings are taken in the same order as the fields, and by Gson's default settings a
     * null argument is left out of the JSON.
     */
    public RequestRegistration(String clientId, String clientSecret, String appName, String sdkVersion,
                               String signature, String platform, String osVersion, String manufacturer,
                               String model) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appName = appName;
        this.sdkVersion = sdkVersion;
        this.signature = signature;
        this.platform = platform;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
    }
}
