/*
 * Carries the CvcqlProfileParent list that Gson maps from the JSON key profiles, with a getter, a
 * setter and a one-line toString for logging.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileParent;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResponseProfiles implements Serializable {

    /**
     * Kept fixed so that instances serialised earlier still deserialise; changing it makes Java
     * serialisation reject them.
     */
    private static final long serialVersionUID = 2320356148874110149L;

    @SerializedName("profiles")
    public List<CvcqlProfileParent> cvcqlProfileParentList;

    public List<CvcqlProfileParent> getCvcqlProfileParentList() {
        return cvcqlProfileParentList;
    }

    public void setCvcqlProfileParentList(List<CvcqlProfileParent> cvcqlProfileParentList) {
        this.cvcqlProfileParentList = cvcqlProfileParentList;
    }

    @Override
    public String toString() {
        String cvcqlStr = "null";
        if (CollectionUtils.isNotEmpty(cvcqlProfileParentList)) {
            cvcqlStr = TextUtils.join(",", cvcqlProfileParentList);
        }

        // Output is labelled CvcqlProfiles rather than with the class name, and the list appears
        // as its elements' toString values joined by commas, or as null when
        // CollectionUtils.isNotEmpty rejects it.
        return "CvcqlProfiles{" +
                "cvcqlProfileParentList=" + cvcqlStr +
                '}';
    }
}
