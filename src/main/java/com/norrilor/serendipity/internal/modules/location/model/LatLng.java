/*
 * Stores one geographic point whose coordinates are normalised once in the constructor and never
 * change afterwards. Equality and hashing are based on the exact bits of both doubles.
 */
package com.norrilor.serendipity.internal.modules.location.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LatLng implements Serializable {
    @SerializedName("latitude")
    public final double latitude;
    @SerializedName("longitude")
    public final double longitude;
    private static final long serialVersionUID = -6171503091355565420L;

    /**
     * For example, longitude 190 becomes ((10 % 360) + 360) % 360 - 180 = -170, longitude 180
     * becomes -180, and latitude 95 is clamped to 90.
     */
    public LatLng(double latitude, double longitude) {
        // Wrap longitude into [-180, 180) and clamp latitude to [-90, 90]
        this.longitude = -180.0D <= longitude && longitude < 180.0D
                ? longitude : ((longitude - 180.0D) % 360.0D + 360.0D) % 360.0D - 180.0D;
        this.latitude = Math.max(-90.0D, Math.min(90.0D, latitude));
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LatLng)) {
            return false;
        } else {
            LatLng other = (LatLng) o;
            // Comparing bit patterns rather than using == keeps equals in line with hashCode, so
            // NaN equals NaN while 0.0 and -0.0 differ.
            return Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(other.latitude)
                    && Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(other.longitude);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    @Override
    public final int hashCode() {
        long lat = Double.doubleToLongBits(latitude);
        long lng = Double.doubleToLongBits(longitude);
        // Each 64-bit pattern is folded to 32 bits by XOR of its high and low halves before the
        // two are combined using 31.
        return ((int) (lat ^ lat >>> 32) + 31) * 31 + (int) (lng ^ lng >>> 32);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(60);
        builder.append("lat/lng: (").append(latitude).append(",").append(longitude).append(")");
        return builder.toString();
    }
}
