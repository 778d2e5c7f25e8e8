/*
 * Gson target for a push action: its id, the profile it is for, expiry, versions and the
 * notification to show. Each field is filled from the JSON key in its annotation and read back
 * unchanged by its getter. The exception is getCvcqlNotification, which replaces a missing
 * notification with an empty one. Absent string keys stay null and absent int keys stay 0.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A push action aimed at the members of one profile. "expires" is an ISO-8601 UTC time or epoch ms.
 */
public class CvcqlProfileAction implements Serializable {

    private static final long serialVersionUID = -5123069858128850236L;

    @SerializedName("action_id")
    public String actionId;

    @SerializedName("profile_name")
    public String profileName;

    /**
     * Kept as the raw string in whichever form it came; nothing in this class parses it.
     */
    @SerializedName("expires")
    public String expires;

    @SerializedName("cvcql_version")
    public String cvcqlVersion;

    /**
     * Both version fields are 0 when their keys are absent.
     */
    @SerializedName("action_version")
    public int actionVersion;

    @SerializedName("min_profile_version")
    public int minProfileVersion;

    /**
     * Read from the JSON key "notification"; null when that key is absent or null.
     */
    @SerializedName("notification")
    public CvcqlNotification cvcqlNotification;

    public String getActionId() {
        return actionId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getExpires() {
        return expires;
    }

    public String getCvcqlVersion() {
        return cvcqlVersion;
    }

    public int getActionVersion() {
        return actionVersion;
    }

    public int getMinProfileVersion() {
        return minProfileVersion;
    }

    /**
     * Never null: an absent notification gives an empty one, which is none of the action kinds.
     */
    public CvcqlNotification getCvcqlNotification() {
        // The empty replacement is a new object on each call, so changes made to it are not stored
        // in this action.
        return cvcqlNotification != null ? cvcqlNotification : new CvcqlNotification();
    }

    @Override
    public String toString() {
        // Prints the nested notification through its own toString.
        return "CvcqlProfileAction{" +
                "actionId='" + actionId + '\'' +
                ", profileName='" + profileName + '\'' +
                ", expires='" + expires + '\'' +
                ", cvcqlVersion='" + cvcqlVersion + '\'' +
                ", actionVersion=" + actionVersion +
                ", minProfileVersion=" + minProfileVersion +
                ", notification=" + cvcqlNotification +
                '}';
    }
}
