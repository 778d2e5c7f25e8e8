/*
 * Describes one point of interest as Gson reads it from JSON: type, geohash, id, name and a list
 * of mode strings, each exposed by a getter. ResponsePOI holds a list of these and prints each one
 * through toString.
 */
package com.norrilor.serendipity.internal.servicelayer.serialisable.poi;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class POI implements Serializable {

    private static final long serialVersionUID = 2682787082859011380L;

    @SerializedName("type")
    public String type;

    @SerializedName("geohash")
    public String geohash;

    /**
     * The snake-case JSON key poi_id is mapped onto the camel-case field.
     */
    @SerializedName("poi_id")
    public String poiId;

    /**
     * Stays null when the JSON has no mode key, so callers of getMode must allow for null.
     */
    @SerializedName("mode")
    public List<String> mode = null;

    @SerializedName("name")
    public String name;

    public String getGeohash() {
        return this.geohash;
    }

    public List<String> getMode() {
        return this.mode;
    }

    public String getName() {
        return this.name;
    }

    public String getPoiId() {
        return this.poiId;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String toString() {
        String modeStr = "null";
        // Modes print joined by commas without brackets, so a list of "a" and "b" appears as
        // mode=a,b, and a rejected list prints null.
        if (CollectionUtils.isNotEmpty(mode)) {
            modeStr = TextUtils.join(",", mode);
        }

        return "Poi{" +
                "type='" + type + '\'' +
                ", geohash='" + geohash + '\'' +
                ", poiId='" + poiId + '\'' +
                ", mode=" + modeStr +
                ", name='" + name + '\'' +
                '}';
    }
}
