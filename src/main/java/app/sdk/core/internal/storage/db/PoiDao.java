package app.sdk.core.internal.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloaded POIs, and which quadkeys each POI set has been downloaded for. Callers hold
 * {@link DbLocks#POI_LOCK}.
 */
public class PoiDao {

    private final SQLiteDatabase db;

    public PoiDao(Context context) {
        this.db = SdkDatabase.get(context);
    }

    /**
     * True once the set has been downloaded for at least one quadkey.
     */
    public boolean hasSet(String setId) {
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM poi_quadkeys WHERE set_id = ? LIMIT 1", new String[]{setId})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Removes from the given list the quadkeys the set has already been downloaded for, and returns
     * it: the quadkeys still to request.
     */
    public List<String> findQuadkeys(String setId, List<String> quadkeys) {
        try (Cursor cursor = db.rawQuery("SELECT quadkey FROM poi_quadkeys WHERE set_id = ?", new String[]{setId})) {
            while (cursor.moveToNext()) {
                quadkeys.remove(cursor.getString(0));
            }
        }
        return quadkeys;
    }

    public List<ContainerClientPoi> getPoisByQuads(List<String> quadkeys) {
        List<ContainerClientPoi> pois = new ArrayList<>();
        for (String quadkey : quadkeys) {
            try (Cursor cursor = db.rawQuery("SELECT set_id, poi_id, latitude, longitude, quadkey FROM pois"
                    + " WHERE quadkey = ?", new String[]{quadkey})) {
                while (cursor.moveToNext()) {
                    pois.add(new ContainerClientPoi(cursor.getString(0), cursor.getString(1), cursor.getDouble(2),
                            cursor.getDouble(3), cursor.getString(4)));
                }
            }
        }
        return pois;
    }

    /**
     * Stores the POIs of a set downloaded for the given quadkeys, and records the quadkeys as done.
     */
    public void savePois(String setId, List<String> quadkeys, List<ContainerClientPoi> pois) {
        db.beginTransaction();
        try {
            for (ContainerClientPoi poi : pois) {
                ContentValues values = new ContentValues();
                values.put("set_id", setId);
                values.put("poi_id", poi.getPoiId());
                values.put("latitude", poi.getLatitude());
                values.put("longitude", poi.getLongitude());
                values.put("quadkey", poi.getQuadKey());
                db.insertWithOnConflict("pois", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            for (String quadkey : quadkeys) {
                ContentValues values = new ContentValues();
                values.put("set_id", setId);
                values.put("quadkey", quadkey);
                db.insertWithOnConflict("poi_quadkeys", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
