/*
 * Holds one node of a nested condition tree read from JSON. The and and or keys hold lists of
 * child conditions, not holds a single child, and belongs_to and has_visited hold leaf tests.
 * Because the children are this same type, these fields can build a tree of any depth, and
 * toString recurses through all of it.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlCondition implements Serializable {

    private static final long serialVersionUID = -1332653308531910993L;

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
        // When the and list is absent or reported empty, a new ArrayList is returned on each call.
        // Callers can loop without a null check, but anything they add to that list is not kept by
        // this condition.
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
        final String cvcqlHasVisited = hasVisited != null ? hasVisited.toString() : "null";
        // Absent or empty lists print as null. Otherwise each child's own toString is joined with
        // commas, so the whole subtree is printed.
        final String cvcqlAndListString = CollectionUtils.isNotEmpty(cvcqlAndList)
                ? TextUtils.join(",", cvcqlAndList) : "null";
        final String cvcqlOrListString = CollectionUtils.isNotEmpty(cvcqlOrList)
                ? TextUtils.join(",", cvcqlOrList) : "null";
        final String cvcqlNotString = cvcqlNot != null ? cvcqlNot.toString() : "null";
        return "CvcqlCondition{" +
                "belongsTo=" + belongsTo +
                ", cvcqlAndList=" + cvcqlAndListString +
                ", cvcqlOrList=" + cvcqlOrListString +
                ", cvcqlNot=" + cvcqlNotString +
                ", cvcqlHasVisited=" + cvcqlHasVisited +
                '}';
    }

}
