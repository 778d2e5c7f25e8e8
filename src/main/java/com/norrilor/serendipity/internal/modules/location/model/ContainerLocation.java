/*
 * Immutable record of one stored location row: its id, raw latitude and longitude, the projected y
 * and x in metres, and the time. The projected values are read through getY_latitude and
 * getX_longitude.
 */
package com.norrilor.serendipity.internal.modules.location.model;

/**
 * A stored location: its row id, raw coordinates, projected coordinates (metres) and time.
 */
public class ContainerLocation {

    private final long locationId;
    private final double latitude;
    private final double longitude;
    /**
     * y pairs with latitude and x with longitude, the same {y, x} order Point uses for its
     * projected axis.
     */
    private final double yLatitude;
    private final double xLongitude;
    private final long time;

    public ContainerLocation(long locationId, double latitude, double longitude, double yLatitude, double xLongitude,
                             long time) {
        this.locationId = locationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.yLatitude = yLatitude;
        this.xLongitude = xLongitude;
        this.time = time;
    }

    public long getLocationId() {
        return locationId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getY_latitude() {
        return yLatitude;
    }

    public double getX_longitude() {
        return xLongitude;
    }

    public long getTime() {
        return time;
    }
}
