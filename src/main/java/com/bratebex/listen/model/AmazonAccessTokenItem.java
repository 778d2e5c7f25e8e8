package com.bratebex.listen.model;

/**
 * Amazon Login with Amazon token answer. The fields carry the JSON key names, so Gson maps them
 * without annotations.
 */
public class AmazonAccessTokenItem {
    public String access_token;
    public String refresh_token;
}
