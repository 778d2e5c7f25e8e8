/*
 * Reads eps and minPts for its pass from the preferences once, at construction. run then walks
 * every point: a point with too few neighbours is marked noise, and a point with enough neighbours
 * seeds a cluster. The cluster grows through the neighbours of each core point it reaches. Status
 * is written onto the Point objects themselves, so callers see it after run returns.
 */
package app.sdk.core.internal.dbscan.runner;

import android.util.Pair;

import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.util.ClusterDefaults;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * DBSCAN over projected points. The vanilla pass finds dense places; the proto pass, run over the
 * vanilla noise with its own (wider) settings, finds looser ones.
 */
public class DbscanRunner {

    private final double eps;
    private final int minPts;
    private final boolean proto;

    public DbscanRunner(SdkStorage storage, boolean proto) {
        this.proto = proto;
        // Settings are read here, so a later change to the preferences applies only to a new
        // runner.
        this.eps = proto ? storage.preferences.getInt("PROTO_EPS_M", ClusterDefaults.PROTO_EPS)
                : storage.preferences.getInt("EPS_M", ClusterDefaults.EPS);
        this.minPts = proto ? storage.preferences.getInt("PROTO_MIN_PTS", ClusterDefaults.PROTO_MIN_PTS)
                : storage.preferences.getInt("MIN_PTS", ClusterDefaults.MIN_PTS);
    }

    /**
     * Sets each point's status and returns the clusters found (unlabelled, mutable list) and the
     * points left as noise (never null).
     */
    public Pair<List<Cluster>, Set<Point>> run(Set<Point> points) {
        // Each neighbour search scans the whole list, so a run costs about n² distance checks.
        List<Point> all = new ArrayList<>(points);
        Set<Point> visited = new HashSet<>();
        Set<Point> clustered = new HashSet<>();
        List<Cluster> clusters = new ArrayList<>();
        Set<Point> noise = new LinkedHashSet<>();
        Cluster.ClusterType type = proto ? Cluster.ClusterType.PROTO : Cluster.ClusterType.VANILLA;

        for (Point point : all) {
            // A point already reached while growing an earlier cluster is skipped here.
            if (!visited.add(point)) {
                continue;
            }
            List<Point> neighbours = neighbours(point, all);
            // The neighbour list holds the point itself, so with minPts 3 a point needs two others
            // within eps to be a core point.
            if (neighbours.size() < minPts) {
                // Noise may be taken back later: a cluster that reaches this point makes it a
                // border point and removes it from the noise set.
                point.setStatus(Point.PointStatus.NOISE);
                noise.add(point);
                continue;
            }
            // expand a new cluster from this core point
            point.setStatus(Point.PointStatus.CORE_POINT);
            Set<Point> members = new LinkedHashSet<>();
            members.add(point);
            clustered.add(point);
            List<Point> seeds = new ArrayList<>(neighbours);
            // seeds grows during the loop, so an index loop is used; duplicate entries do no harm
            // because visited and clustered filter them.
            for (int i = 0; i < seeds.size(); i++) {
                Point seed = seeds.get(i);
                // Only a first visit runs a neighbour search; a seed marked noise earlier skips it
                // and can only become a border point.
                if (visited.add(seed)) {
                    List<Point> seedNeighbours = neighbours(seed, all);
                    if (seedNeighbours.size() >= minPts) {
                        seed.setStatus(Point.PointStatus.CORE_POINT);
                        seeds.addAll(seedNeighbours);
                    }
                }
                // clustered keeps a point from joining a second cluster; whichever cluster reaches
                // it first keeps it.
                if (clustered.add(seed)) {
                    if (seed.getStatus() != Point.PointStatus.CORE_POINT) {
                        seed.setStatus(Point.PointStatus.BORDER_POINT);
                    }
                    noise.remove(seed);
                    members.add(seed);
                }
            }
            // Clusters are created without a label (null).
            clusters.add(new Cluster(null, members, type));
        }
        return new Pair<>(clusters, noise);
    }

    /**
     * The points within eps of the given one, itself included.
     */
    private List<Point> neighbours(Point point, List<Point> all) {
        List<Point> neighbours = new ArrayList<>();
        for (Point other : all) {
            if (point.distanceTo(other) <= eps) {
                neighbours.add(other);
            }
        }
        return neighbours;
    }
}
