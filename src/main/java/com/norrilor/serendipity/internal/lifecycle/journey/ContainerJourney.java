package com.norrilor.serendipity.internal.lifecycle.journey;

import com.google.gson.annotations.SerializedName;

/**
 * The journey in progress: the set id of its destination ("home", "work" or a POI set).
 */
public class ContainerJourney {

    @SerializedName("set_id")
    public String setId;

    public String getSetId() {
        return setId;
    }
}
