/*
 * Wraps one profile under the JSON key "profile" so Gson can read each element of a profiles list;
 * the profile is null when an element lacks that key.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One element of the "profiles" list of a profiles response.
 */
public class CvcqlProfileParent implements Serializable {

    private static final long serialVersionUID = -4925377455460402271L;

    @SerializedName("profile")
    public CvcqlProfile cvcqlProfile;

    public CvcqlProfile getCvcqlProfile() {
        return cvcqlProfile;
    }

    @Override
    public String toString() {
        return "CvcqlProfileParent{cvcqlProfile=" + cvcqlProfile + '}';
    }
}
