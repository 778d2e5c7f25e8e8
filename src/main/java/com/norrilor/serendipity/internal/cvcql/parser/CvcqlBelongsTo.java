/*
 * Gson target for a membership entry: the target kind and the profile name, both kept as raw
 * strings.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Membership of another profile: target "profile" and the profile's name.
 */
public class CvcqlBelongsTo implements Serializable {

    /**
     * Fixed so serialized instances read back after edits to the class.
     */
    private static final long serialVersionUID = 8871164744290154826L;

    @SerializedName("target")
    public String target;

    @SerializedName("name")
    public String name;

    public String getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CvcqlBelongsTo{target='" + target + "', name='" + name + "'}";
    }
}
