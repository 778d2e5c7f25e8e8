/*
 * Immutable record of one downloaded POI: the set it belongs to, its own id, its coordinates and
 * the quadkey of its map tile, all as passed to the constructor. Nothing here computes the
 * quadkey, so it matches the coordinates only if the caller built it from them.
 */
package com.norrilor.serendipity.internal.modules.poi.model;

/**
 * A downloaded POI of one set, with the quadkey of the tile it lies in.
 */
public class ContainerClientPoi {

    private final String setId;
    private final String poiId;
    private final double latitude;
    private final double longitude;
    private final String quadKey;

    public ContainerClientPoi(String setId, String poiId, double latitude, double longitude, String quadKey) {
        this.setId = setId;
        this.poiId = poiId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.quadKey = quadKey;
    }

    public String getSetId() {
        return setId;
    }

    public String getPoiId() {
        return poiId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getQuadKey() {
        return quadKey;
    }
}
