/*
 * Gson target for the "serendipity" value of a push message, holding the profile action read from
 * it.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "serendipity" value of a push message.
 */
public class CvcqlActionParent implements Serializable {

    private static final long serialVersionUID = 6526713867066436406L;

    /**
     * Gson fills this from the JSON key "profile_action"; it stays null when the key is absent.
     */
    @SerializedName("profile_action")
    public CvcqlProfileAction profileAction;

    public CvcqlProfileAction getProfileAction() {
        return profileAction;
    }

    @Override
    public String toString() {
        return "CvcqlActionParent{profileAction=" + profileAction + '}';
    }
}
