/*
 * Wraps a stored location for clustering. It keeps the raw latitude and longitude, the projected
 * coordinates in metres and the time, plus a cluster label that starts as given and a status that
 * starts as UNKNOWN. Distances use only the projected pair. Equality and hashing use only the
 * location id, while ordering is by time with the location id breaking ties.
 */
package com.norrilor.serendipity.internal.dbscan.apache;

/**
 * One stored location as a clustering point. Points are equal when they come from the same
 * location row, and they sort by time.
 */
public class Point implements Comparable<Point> {

    public enum PointStatus {
        UNKNOWN,
        CORE_POINT,
        BORDER_POINT,
        NOISE
    }

    private final double[] latLng;
    private final long time;
    private final double[] pointsAxis;
    private final long locationId;
    private String clusterLabel;
    private PointStatus status = PointStatus.UNKNOWN;

    /**
     * @param latLng     {latitude, longitude}
     * @param pointsAxis the projected {y, x}, in metres
     */
    public Point(double[] latLng, long time, double[] pointsAxis, long locationId, String clusterLabel) {
        // The arrays are kept as given, not copied, so later changes by the caller show through
        // the getters.
        this.latLng = latLng;
        this.time = time;
        this.pointsAxis = pointsAxis;
        this.locationId = locationId;
        this.clusterLabel = clusterLabel;
    }

    public double[] getLatLng() {
        return latLng;
    }

    public long getTime() {
        return time;
    }

    public double[] getPointsAxis() {
        return pointsAxis;
    }

    public long getLocationId() {
        return locationId;
    }

    public String getClusterLabel() {
        return clusterLabel;
    }

    public void setClusterLabel(String clusterLabel) {
        this.clusterLabel = clusterLabel;
    }

    public PointStatus getStatus() {
        return status;
    }

    public void setStatus(PointStatus status) {
        this.status = status;
    }

    /**
     * Euclidean distance in the projected plane.
     */
    public double distanceTo(Point other) {
        // Index 0 is y and index 1 is x; for points at (0, 0) and (3, 4) the distance is sqrt(9 +
        // 16) = 5 metres.
        double dy = pointsAxis[0] - other.pointsAxis[0];
        double dx = pointsAxis[1] - other.pointsAxis[1];
        return Math.sqrt(dy * dy + dx * dx);
    }

    @Override
    public int compareTo(Point o) {
        int byTime = Long.compare(time, o.time);
        // The tie-break keeps two rows with the same time from comparing as 0. For two points both
        // at time 100, with ids 7 and 9, the one with id 7 sorts first.
        return byTime != 0 ? byTime : Long.compare(locationId, o.locationId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).locationId == locationId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(locationId);
    }

    @Override
    public String toString() {
        return "Point{locationId=" + locationId + ", time=" + time + ", label='" + clusterLabel + "', status=" + status + '}';
    }
}
