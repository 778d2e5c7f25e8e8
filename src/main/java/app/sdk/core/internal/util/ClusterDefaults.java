package app.sdk.core.internal.util;

import java.util.concurrent.TimeUnit;

/**
 * Defaults of the clustering and POI settings, used until the remote configuration sets them.
 * Distances are in projected metres.
 */
public final class ClusterDefaults {

    /**
     * How far back locations are clustered, in ms despite the name.
     */
    public static final long MAX_CLUSTER_LOCATIONS_DAYS = TimeUnit.DAYS.toMillis(14);
    public static final int RADIUS = 150;
    public static final int EPS = 100;
    public static final int MIN_PTS = 4;
    public static final int PROTO_EPS = 250;
    public static final int PROTO_MIN_PTS = 2;

    public static int logLevel = LogConfig.level;

    private ClusterDefaults() {
    }
}
