package app.sdk.core.internal.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored device locations. Callers hold {@link DbLocks#locationLock}.
 */
public class LocationStore {

    private final SQLiteDatabase db;

    public LocationStore(Context context) {
        this.db = SdkDatabase.get(context);
    }

    /**
     * The newest locations taken at or after the given time, at most limit of them.
     */
    public List<ContainerLocation> getLocations(long sinceUtcMs, int limit) {
        List<ContainerLocation> locations = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT _id, latitude, longitude, y, x, time FROM locations WHERE time >= ?"
                + " ORDER BY time DESC LIMIT ?", new String[]{String.valueOf(sinceUtcMs), String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                locations.add(new ContainerLocation(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getDouble(4), cursor.getLong(5)));
            }
        }
        return locations;
    }

    /**
     * Stores a location with its projected {@code y}/{@code x} in metres (as {@link
     * app.sdk.core.internal.dbscan.GeoProjector} gives them) and its time in ms.
     */
    public void insertLocation(double latitude, double longitude, double y, double x, long time) {
        ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("y", y);
        values.put("x", x);
        values.put("time", time);
        db.insert("locations", null, values);
    }

    /**
     * Marks the locations of the given points with their label (noise).
     */
    public void saveNoise(List<Point> noise) {
        db.beginTransaction();
        try {
            for (Point point : noise) {
                ContentValues values = new ContentValues();
                values.put("label", point.getClusterLabel());
                db.update("locations", values, "_id = ?", new String[]{String.valueOf(point.getLocationId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
