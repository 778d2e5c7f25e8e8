/*
 * Remote configuration read by Gson. Any key missing from the response leaves its field at 0,
 * false or null, so an absent processing_enabled or reporting_enabled reads as off.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import com.google.gson.annotations.SerializedName;

/**
 * The remote configuration. Distances are in projected metres, times in ms.
 */
public class ResponseConfig {

    @SerializedName("max_cluster_locations_ms")
    public long maxClusterLocationsMs;

    @SerializedName("max_cluster_location_count")
    public int maxClusterLocationCount;

    @SerializedName("radius_m")
    public int radius;

    @SerializedName("eps_m")
    public int eps;

    @SerializedName("min_pts")
    public int minPts;

    /**
     * A second eps and minimum-points pair, read from the proto_ keys next to eps_m and min_pts.
     */
    @SerializedName("proto_eps_m")
    public int protoEps;

    @SerializedName("proto_min_pts")
    public int protoMinPts;

    @SerializedName("push_allowed")
    public boolean pushAllowed;

    @SerializedName("processing_enabled")
    public boolean processingEnabled;

    @SerializedName("reporting_enabled")
    public boolean reportingEnabled;

    @SerializedName("classification_enabled")
    public boolean classificationEnabled;

    @SerializedName("notification_type")
    public String notificationType;
}
