package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A visit condition: the POI sets and cluster types a visit is looked for in.
 */
public class CvcqlHasVisited implements Serializable {

    private static final long serialVersionUID = -3424722226424532316L;

    @SerializedName("locations")
    public CvcqlLocation locations;

    public CvcqlLocation getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "CvcqlHasVisited{locations=" + locations + '}';
    }
}
