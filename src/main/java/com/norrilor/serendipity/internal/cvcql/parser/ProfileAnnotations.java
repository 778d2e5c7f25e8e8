/*
 * Holds two lists of dependency names read from JSON under the sdk@profile_dependencies and
 * sdk@profile_poi_dependencies keys, with getters, setters and a string form.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProfileAnnotations implements Serializable {
    private static final long serialVersionUID = 6243094529211040029L;

    /**
     * Both lists start empty, so the getters and toString have a list to work with when nothing
     * has been set.
     */
    @SerializedName("sdk@profile_dependencies")
    public List<String> profileDependencies = new ArrayList<>();

    @SerializedName("sdk@profile_poi_dependencies")
    public List<String> profilePoiDependencies = new ArrayList<>();

    public List<String> getProfileDependencies() {
        return profileDependencies;
    }

    public List<String> getProfilePoiDependencies() {
        return profilePoiDependencies;
    }

    public void setProfileDependencies(List<String> profileDependencies) {
        this.profileDependencies = profileDependencies;
    }

    public void setProfilePoiDependencies(List<String> profilePoiDependencies) {
        this.profilePoiDependencies = profilePoiDependencies;
    }

    @Override
    public String toString() {
        // Each list is printed as its entries joined by commas, with no brackets or quotes around
        // them.
        return "ProfileAnnotations{" +
                "profileDependencies=" + TextUtils.join(",", profileDependencies) +
                "profilePoiDependencies=" + TextUtils.join(",", profilePoiDependencies) +
                '}';
    }
}
