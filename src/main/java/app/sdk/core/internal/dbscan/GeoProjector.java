/*
 * The static methods turn a point into a tile quadkey and a geohash back into its cell centre. The
 * instance methods give projected metres. Every latitude passes through clip first, so the poles,
 * where Mercator is unbounded, are cut at the square-map limit.
 */
package app.sdk.core.internal.dbscan;

/**
 * Spherical (Web) Mercator projection in metres, plus the tile and geohash arithmetic the POI
 * download needs.
 */
public class GeoProjector {

    /**
     * Equatorial radius of the WGS84 ellipsoid in metres, used here as the sphere radius.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Latitude at which the Mercator map becomes square; beyond it the projection grows without
     * bound.
     */
    private static final double MAX_LATITUDE = 85.05112878;
    private static final String GEOHASH_BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    public double projectLatitude(double latitude) {
        double phi = Math.toRadians(clip(latitude, -MAX_LATITUDE, MAX_LATITUDE));
        // y = R·ln(tan(π/4 + φ/2)); latitude 0 gives 0, and the clip keeps the result finite.
        return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    public double projectLongitude(double longitude) {
        // x = R·λ; longitude 180 gives about 20,037,508 m.
        return EARTH_RADIUS * Math.toRadians(longitude);
    }

    /**
     * The quadkey of the map tile (Bing tile system) holding the point at the zoom level.
     */
    public static String toQuadKey(double latitude, double longitude, int zoom) {
        double sinLatitude = Math.sin(Math.toRadians(clip(latitude, -MAX_LATITUDE, MAX_LATITUDE)));
        double x = (longitude + 180) / 360;
        // x and y are fractions of the map: 0 at the west and north edges, 1 at the east and
        // south.
        double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
        long mapSize = 1L << zoom;
        // The clip puts the east and south edges, fraction 1, into the last tile instead of one
        // past it.
        long tileX = (long) clip(x * mapSize, 0, mapSize - 1);
        long tileY = (long) clip(y * mapSize, 0, mapSize - 1);
        StringBuilder quadKey = new StringBuilder(zoom);
        // Each level adds one digit, from the top bit down: the X bit adds 1 and the Y bit adds 2,
        // e.g. zoom 2, tileX 3, tileY 1 gives 13; latitude 0, longitude 0 at zoom 1 gives 3.
        for (int i = zoom; i > 0; i--) {
            int digit = 0;
            long mask = 1L << (i - 1);
            if ((tileX & mask) != 0) {
                digit++;
            }
            if ((tileY & mask) != 0) {
                digit += 2;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * The centre {latitude, longitude} of a geohash cell.
     */
    public static double[] decodeGeohash(String geohash) {
        double[] latitude = {-90, 90};
        double[] longitude = {-180, 180};
        boolean even = true;
        // Bits alternate between longitude and latitude, starting with longitude, five per
        // character, each halving the current range; an empty string gives the whole world's
        // centre {0, 0}.
        for (char c : geohash.toLowerCase().toCharArray()) {
            int value = GEOHASH_BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("not a geohash: " + geohash);
            }
            for (int bit = 4; bit >= 0; bit--) {
                double[] range = even ? longitude : latitude;
                double middle = (range[0] + range[1]) / 2;
                if (((value >> bit) & 1) == 1) {
                    range[0] = middle;
                } else {
                    range[1] = middle;
                }
                even = !even;
            }
        }
        // Example: s (value 24, bits 11000) narrows longitude to 0..45 and latitude to 0..45,
        // giving {22.5, 22.5}.
        return new double[]{(latitude[0] + latitude[1]) / 2, (longitude[0] + longitude[1]) / 2};
    }

    private static double clip(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }
}
