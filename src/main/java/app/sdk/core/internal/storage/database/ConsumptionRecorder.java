/*
 * Turns a consumption into one row of the consumptions table and inserts it into the shared SDK
 * database. Each call adds a new row under an autoincrement id and never merges with earlier rows.
 */
package app.sdk.core.internal.storage.database;

import android.content.ContentValues;
import android.content.Context;

import app.sdk.core.internal.storage.db.SdkDatabase;

import com.norrilor.serendipity.api.consumption.Consumption;

/**
 * Stores consumptions until the data sync uploads them. Callers hold the consumption lock.
 */
public class ConsumptionRecorder {

    private final Context context;

    public ConsumptionRecorder(Context context) {
        this.context = context;
    }

    public void save(Consumption consumption) {
        ContentValues values = new ContentValues();
        values.put("content_id", consumption.getContentId());
        // Enums are stored by their names, and a missing action or delivery becomes SQL NULL, so
        // readers must map names back and allow null.
        values.put("action", consumption.getAction() != null ? consumption.getAction().name() : null);
        values.put("delivery", consumption.getDelivery() != null ? consumption.getDelivery().name() : null);
        // The timestamp is stored as epoch milliseconds. Unlike the fields around it, it is not
        // null-checked, so a consumption without a timestamp throws here before any row is
        // written.
        values.put("timestamp", consumption.getTimestamp().getTime());
        values.put("position", consumption.getPosition());
        values.put("duration", consumption.getDuration());
        values.put("metadata", consumption.getMetadata() != null ? consumption.getMetadata().toString() : null);
        SdkDatabase.get(context).insert("consumptions", null, values);
    }
}
