package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A profile definition: its metadata and the query that decides membership.
 */
public class CvcqlProfile implements Serializable {

    private static final long serialVersionUID = 3069327353447372117L;

    @SerializedName("metadata")
    public CvcqlMetadata metadata;

    @SerializedName("query")
    public CvcqlQuery query;

    public CvcqlMetadata getMetadata() {
        return metadata;
    }

    /**
     * An absent query gives an empty one, which evaluates to TRUE.
     */
    public CvcqlQuery getQuery() {
        return query != null ? query : new CvcqlQuery();
    }

    @Override
    public String toString() {
        return "CvcqlProfile{metadata=" + metadata + ", query=" + query + '}';
    }
}
