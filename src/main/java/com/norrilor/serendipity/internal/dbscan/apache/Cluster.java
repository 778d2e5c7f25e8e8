package com.norrilor.serendipity.internal.dbscan.apache;

import app.sdk.core.internal.dbscan.GeoProjector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A cluster of points with its label (v_n, p_n or "noise"), type, visit count and the POI set ids it
 * is tagged with. Clusters sort by size, largest first.
 */
public class Cluster implements Comparable<Cluster> {

    public enum ClusterType {
        VANILLA,
        PROTO,
        NOISE
    }

    /**
     * Zoom level of the quadkey tile a cluster's centre lies in.
     */
    public static final int QUADKEY_ZOOM = 14;

    private String label;
    private ClusterType type;
    private final List<Point> points;
    private final List<String> tags = new ArrayList<>();
    private String quadTree;
    private int count;

    public Cluster(String label, Collection<Point> points, ClusterType type) {
        this.label = label;
        this.points = new ArrayList<>(points);
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ClusterType getType() {
        return type;
    }

    public void setType(ClusterType type) {
        this.type = type;
    }

    public Collection<Point> getPoints() {
        return points;
    }

    public int getPointsCount() {
        return points.size();
    }

    /**
     * Never null, and mutable.
     */
    public List<String> getTags() {
        return tags;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The mean {latitude, longitude} of the points.
     */
    public double[] getCentre() {
        double lat = 0;
        double lng = 0;
        for (Point point : points) {
            lat += point.getLatLng()[0];
            lng += point.getLatLng()[1];
        }
        int n = Math.max(1, points.size());
        return new double[]{lat / n, lng / n};
    }

    /**
     * The quadkey of the tile holding the centre, at {@link #QUADKEY_ZOOM}; null without points.
     */
    public String getQuadTree() {
        if (quadTree == null && !points.isEmpty()) {
            double[] centre = getCentre();
            quadTree = GeoProjector.toQuadKey(centre[0], centre[1], QUADKEY_ZOOM);
        }
        return quadTree;
    }

    public void setQuadTree(String quadTree) {
        this.quadTree = quadTree;
    }

    @Override
    public int compareTo(Cluster o) {
        return Integer.compare(o.points.size(), points.size());
    }

    @Override
    public String toString() {
        return "Cluster{label='" + label + "', type=" + type + ", points=" + points.size() + ", tags=" + tags + '}';
    }
}
