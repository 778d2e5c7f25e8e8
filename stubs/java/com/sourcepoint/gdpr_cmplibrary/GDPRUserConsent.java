/*
 * Stand-in for Sourcepoint's GDPRUserConsent (see GDPRConsentLib): the user's consent.
 */
package com.sourcepoint.gdpr_cmplibrary;

public class GDPRUserConsent {

    public String consentString;

    GDPRUserConsent(String consentString) {
        this.consentString = consentString;
    }
}
