/*
 * Persists clusters and rebuilds them. Each cluster is one row in clusters, keyed by label, and
 * its points are rows in cluster_points that carry the same label. insertClusters writes both
 * kinds of row in one transaction. insertClusterCounts and updateTags later change the count and
 * tags columns of existing rows by label. query reads the cluster rows ordered by label, then
 * loads each cluster's points with a separate query. Tags travel as a JSON array string through a
 * shared Gson instance.
 */
package app.sdk.core.internal.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stored clusters with their points, visit counts and POI tags. Callers hold
 * {@link DbLocks#clusterLock}.
 */
public class ClusterTable {

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken captures List<String>, so Gson reads the stored tag arrays back into a typed
     * list rather than a raw one.
     */
    private static final Type TAGS_TYPE = new TypeToken<List<String>>() { }.getType();

    private final SQLiteDatabase db;

    public ClusterTable(Context context) {
        this.db = SdkDatabase.get(context);
    }

    public void deleteAll() {
        db.delete("cluster_points", null, null);
        db.delete("clusters", null, null);
    }

    public void insertClusters(List<Cluster> clusters) {
        db.beginTransaction();
        try {
            for (Cluster cluster : clusters) {
                ContentValues values = new ContentValues();
                values.put("label", cluster.getLabel());
                values.put("type", cluster.getType().name());
                values.put("quadkey", cluster.getQuadTree());
                values.put("count", cluster.getCount());
                values.put("tags", GSON.toJson(cluster.getTags()));
                // CONFLICT_REPLACE on the label primary key means a cluster stored again
                // overwrites its old row, including count and tags. cluster_points has no key, so
                // the point rows below are appended even when the label already exists.
                db.insertWithOnConflict("clusters", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                for (Point point : cluster.getPoints()) {
                    ContentValues pointValues = new ContentValues();
                    pointValues.put("label", cluster.getLabel());
                    pointValues.put("location_id", point.getLocationId());
                    // getLatLng holds latitude then longitude, and getPointsAxis holds y then x.
                    // getPoints reads the columns back in this same order to rebuild both arrays.
                    pointValues.put("latitude", point.getLatLng()[0]);
                    pointValues.put("longitude", point.getLatLng()[1]);
                    pointValues.put("y", point.getPointsAxis()[0]);
                    pointValues.put("x", point.getPointsAxis()[1]);
                    pointValues.put("time", point.getTime());
                    pointValues.put("status", point.getStatus().name());
                    db.insert("cluster_points", null, pointValues);
                }
            }
            // Without this mark, endTransaction rolls back, so an exception from any insert
            // discards every cluster and point of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the visit count of each labelled cluster.
     */
    public void insertClusterCounts(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("count", entry.getValue());
            // A label with no stored cluster matches no row and is skipped silently. Nothing is
            // inserted, despite the method name.
            db.update("clusters", values, "label = ?", new String[]{entry.getKey()});
        }
    }

    /**
     * Replaces the tags of each labelled cluster.
     */
    public void updateTags(List<Pair<String, List<String>>> tags) {
        for (Pair<String, List<String>> entry : tags) {
            ContentValues values = new ContentValues();
            // The new list replaces the old JSON as a whole. A null list is stored as the JSON
            // text null, which query reads back as no tags.
            values.put("tags", GSON.toJson(entry.second));
            db.update("clusters", values, "label = ?", new String[]{entry.first});
        }
    }

    public List<Cluster> getAllClusters() {
        return query(null, null);
    }

    public List<Cluster> getClusters(Cluster.ClusterType type) {
        return query("type = ?", new String[]{type.name()});
    }

    /**
     * where and args go straight to SQLiteDatabase.query, and null for both selects every cluster.
     */
    private List<Cluster> query(String where, String[] args) {
        List<Cluster> clusters = new ArrayList<>();
        try (Cursor cursor = db.query("clusters", new String[]{"label", "type", "quadkey", "count", "tags"}, where,
                args, null, null, "label")) {
            while (cursor.moveToNext()) {
                String label = cursor.getString(0);
                // Each cluster triggers its own point query, so reading 5 clusters runs 6 queries.
                // valueOf throws for a stored type name that matches no ClusterType constant.
                Cluster cluster = new Cluster(label, getPoints(label), Cluster.ClusterType.valueOf(cursor.getString(1)));
                cluster.setQuadTree(cursor.getString(2));
                cluster.setCount(cursor.getInt(3));
                List<String> tags = GSON.fromJson(cursor.getString(4), TAGS_TYPE);
                if (tags != null) {
                    // Stored tags are appended to the list the Cluster already holds rather than
                    // replacing it.
                    cluster.getTags().addAll(tags);
                }
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    private List<Point> getPoints(String label) {
        List<Point> points = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT latitude, longitude, time, y, x, location_id, status"
                + " FROM cluster_points WHERE label = ?", new String[]{label})) {
            while (cursor.moveToNext()) {
                Point point = new Point(new double[]{cursor.getDouble(0), cursor.getDouble(1)}, cursor.getLong(2),
                        new double[]{cursor.getDouble(3), cursor.getDouble(4)}, cursor.getLong(5), label);
                // Status is not a constructor argument, so it is set afterwards. valueOf throws on
                // an unknown status name.
                point.setStatus(Point.PointStatus.valueOf(cursor.getString(6)));
                points.add(point);
            }
        }
        return points;
    }
}
