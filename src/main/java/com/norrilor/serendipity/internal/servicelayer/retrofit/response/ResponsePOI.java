/*
 * Holds the POI list that Gson maps from the JSON key pois, and renders it on one line for
 * logging.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.internal.servicelayer.serialisable.poi.POI;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResponsePOI implements Serializable {

    private static final long serialVersionUID = 3518142979348470288L;

    @SerializedName("pois")
    public List<POI> pois;

    public List<POI> getPois() {
        return this.pois;
    }

    @Override
    public String toString() {
        String poisStr = "null";
        // Each POI prints through its own toString, joined by commas; if
        // CollectionUtils.isNotEmpty rejects the list, the text null is shown instead.
        if (CollectionUtils.isNotEmpty(pois)) {
            poisStr = TextUtils.join(",", pois);
        }

        return "ResponsePOI{" +
                "pois=" + poisStr +
                '}';
    }
}
