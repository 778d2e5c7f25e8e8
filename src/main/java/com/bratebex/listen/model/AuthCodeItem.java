package com.bratebex.listen.model;

/**
 * Answer of the authorizationCode call: the code handed to Alexa for account linking.
 */
public class AuthCodeItem {
    public String oAuth2AuthorizationCode;
}
