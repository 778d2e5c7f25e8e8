/*
 * Stand-in for Sourcepoint's ConsentLibException (see GDPRConsentLib): why a consent run failed.
 */
package com.sourcepoint.gdpr_cmplibrary;

public class ConsentLibException extends Exception {

    public String consentLibErrorMessage;

    ConsentLibException(String message) {
        super(message);
        consentLibErrorMessage = message;
    }
}
