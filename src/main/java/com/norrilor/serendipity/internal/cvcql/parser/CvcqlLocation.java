package com.norrilor.serendipity.internal.cvcql.parser;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * POI set ids and the cluster types ("vanilla", "proto") to look for them in.
 */
public class CvcqlLocation implements Serializable {

    private static final long serialVersionUID = 1915480964779400466L;

    @SerializedName("pois")
    public List<String> pois = new ArrayList<>();

    @SerializedName("cluster_types")
    public List<String> clusterTypes = new ArrayList<>();

    public List<String> getPois() {
        return pois;
    }

    /**
     * Never null: a JSON null gives an empty list.
     */
    public List<String> getClusterTypes() {
        return clusterTypes != null ? clusterTypes : new ArrayList<String>();
    }

    @Override
    public String toString() {
        return "CvcqlLocation{pois=" + (pois != null ? TextUtils.join(",", pois) : "null")
                + ", clusterTypes=" + TextUtils.join(",", getClusterTypes()) + '}';
    }
}
