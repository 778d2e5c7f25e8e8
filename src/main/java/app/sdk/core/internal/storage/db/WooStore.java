/*
 * Reads the stored daily windows back as Woo objects built from their start and end minutes.
 */
package app.sdk.core.internal.storage.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrilor.serendipity.internal.lifecycle.woo.Woo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's stored daily time windows. Callers hold {@link DbLocks#WOO_LOCK}.
 */
public class WooStore {

    private final SQLiteDatabase db;

    public WooStore(Context context) {
        this.db = SdkDatabase.get(context);
    }

    public List<Woo> getWoos() {
        List<Woo> woos = new ArrayList<>();
        // Ordering by _id returns windows in the order their rows were inserted. An empty table
        // yields an empty list.
        try (Cursor cursor = db.rawQuery("SELECT start_minute, end_minute FROM woos ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                woos.add(new Woo(cursor.getInt(0), cursor.getInt(1)));
            }
        }
        return woos;
    }
}
