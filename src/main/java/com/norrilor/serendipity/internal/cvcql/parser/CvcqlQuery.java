/*
 * Holds the root of a condition query read from JSON, with the same five keys as CvcqlCondition.
 * Its and, or and not fields hold CvcqlCondition nodes, so the tree below the root is built from
 * that type.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlQuery implements Serializable {
    private static final long serialVersionUID = 799526763622072875L;

    @SerializedName("belongs_to")
    public CvcqlBelongsTo belongsTo;

    @SerializedName("and")
    public List<CvcqlCondition> cvcqlAndList;

    @SerializedName("or")
    public List<CvcqlCondition> cvcqlOrList;

    @SerializedName("not")
    public CvcqlCondition cvcqlNot;

    @SerializedName("has_visited")
    public CvcqlHasVisited hasVisited;

    public CvcqlBelongsTo getBelongsTo() {
        return belongsTo;
    }

    public List<CvcqlCondition> getCvcqlAndList() {
        // Absent or empty lists come back as a fresh empty ArrayList on each call, which lets
        // callers iterate without checking for null.
        return CollectionUtils.isNotEmpty(cvcqlAndList) ? cvcqlAndList : new ArrayList<CvcqlCondition>();
    }

    public CvcqlCondition getCvcqlNot() {
        return cvcqlNot;
    }

    public List<CvcqlCondition> getCvcqlOrList() {
        return CollectionUtils.isNotEmpty(cvcqlOrList) ? cvcqlOrList : new ArrayList<CvcqlCondition>();
    }

    public CvcqlHasVisited getHasVisited() {
        return hasVisited;
    }

    @Override
    public String toString() {
        // Only the two lists are turned into strings first. The not, has_visited and belongs_to
        // children are appended through string concatenation, which prints null for a missing
        // child.
        final String cvcqlAndListString = CollectionUtils.isNotEmpty(cvcqlAndList)
                ? TextUtils.join(",", cvcqlAndList) : "null";
        final String cvcqlOrListString = CollectionUtils.isNotEmpty(cvcqlOrList)
                ? TextUtils.join(",", cvcqlOrList) : "null";
        return "CvcqlQuery{" +
                "cvcqlAndList=" + cvcqlAndListString +
                ", cvcqlOrList=" + cvcqlOrListString +
                ", cvcqlNot=" + cvcqlNot +
                ", hasVisited=" + hasVisited +
                ", belongsTo=" + belongsTo +
                '}';
    }

}
