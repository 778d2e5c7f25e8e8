/*
 * fetch makes sure a live token exists before doing anything else. When the stored token has
 * expired it authenticates on this thread and then reads storage again. It then fixes upper bounds
 * on the consumptions and errors tables and the current hour, and posts one JSON body holding
 * those bounded rows, the unreported actions, the push token and the metadata. Only after a
 * successful answer does it delete rows under the same bounds and mark the sent actions reported.
 * On any failure nothing is removed, so the next run sends the same rows again.
 */
package app.sdk.core.internal.jobs.token;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.sdk.core.internal.network.ConnectionManager;
import app.sdk.core.internal.network.api.client.ApiClientFactory;
import app.sdk.core.internal.storage.SdkStorage;
import app.sdk.core.internal.storage.db.SdkDatabase;
import app.sdk.core.internal.util.TimeUtils;

import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Response;

/**
 * The data sync: renews an expired token, then uploads what the SDK kept since the last upload
 * (consumptions, action outcomes, failed calls, the counters of past hours, the push token and the
 * user metadata) and drops what the server accepted. Runs on the calling thread.
 */
public class TokenFetcher {

    public void fetch(Context context, SdkStorage storage) {
        // Without a stored framework there are no ids or secret to authenticate or upload with.
        if (storage.getFrameworkData() == null) {
            return;
        }
        if (!storage.isTokenActive()) {
            // authenticate sends its request on this thread and saves any new token before it
            // returns. Its callback result is dropped because the check below reads the outcome
            // from storage instead.
            new ConnectionManager().authenticate(context, storage, storage.getFrameworkData(), result -> { });
        }
        FrameworkData frameworkData = storage.getFrameworkData();
        // If authentication failed, the token is still inactive and the run ends with nothing sent
        // or deleted.
        if (frameworkData == null || !storage.isTokenActive()) {
            return;
        }

        SQLiteDatabase db = SdkDatabase.get(context);
        // The highest ids are fixed before reading, so rows inserted during the upload are neither
        // sent nor deleted. With a max _id of 57, the query and the later delete both use _id <=
        // 57, and a row 58 added meanwhile waits for the next run. An empty table gives "0", which
        // matches no row.
        String lastConsumption = maxId(db, "consumptions");
        String lastError = maxId(db, "errors");
        // the current hour's counters are still counting; they go with a later upload
        String currentHour = TimeUtils.toEpochKey(System.currentTimeMillis());

        JsonObject data = new JsonObject();
        data.add("consumptions", rows(db, "SELECT content_id, action, delivery, timestamp, position, duration, metadata"
                + " FROM consumptions WHERE _id <= ?", lastConsumption));
        // Actions are not bounded by id; each one is marked reported after a successful upload,
        // matched by its id and status.
        JsonArray actions = rows(db, "SELECT action_id, type, status, timestamp FROM actions WHERE reported = 0");
        data.add("actions", actions);
        JsonArray errors = new JsonArray();
        for (JsonElement row : rows(db, "SELECT error FROM errors WHERE _id <= ?", lastError)) {
            // Each stored error is a JSON string written by ConnectionManager.recordError. Parsing
            // it puts an object into the upload rather than a quoted string.
            errors.add(JsonParser.parseString(row.getAsJsonObject().get("error").getAsString()));
        }
        data.add("errors", errors);
        data.add("counters", rows(db, "SELECT epoch_key AS \"key\", counter, count FROM counters WHERE epoch_key < ?",
                currentHour));
        // A missing push token is sent as JSON null, and missing metadata as an empty object.
        data.addProperty("push_token", storage.preferences.getString("CLOUD_MESSAGING_TOKEN", null));
        data.add("metadata", JsonParser.parseString(storage.preferences.getString("USER_METADATA", "{}")));

        long startTime = System.nanoTime();
        Response<JsonObject> response;
        try {
            response = ApiClientFactory.getInstance(storage).service.uploadData(frameworkData.getAuthenticationToken(),
                    frameworkData.getClientId(), frameworkData.getFrameworkId(), data).execute();
        } catch (IOException e) {
            // An I/O failure is recorded as code 499 and returns before any delete, so the bounded
            // rows stay for the next attempt.
            new ConnectionManager().recordError(context, storage, "data", startTime, 499);
            return;
        }
        if (!response.isSuccessful()) {
            new ConnectionManager().recordError(context, storage, "data", startTime, response.code());
            return;
        }
        // The deletes reuse the exact bounds of the queries above, so only what was sent is
        // removed.
        db.delete("consumptions", "_id <= ?", new String[]{lastConsumption});
        db.delete("errors", "_id <= ?", new String[]{lastError});
        db.delete("counters", "epoch_key < ?", new String[]{currentHour});
        for (JsonElement action : actions) {
            JsonObject sent = action.getAsJsonObject();
            ContentValues values = new ContentValues();
            values.put("reported", 1);
            // an action whose status changed since it was read stays unreported
            db.update("actions", values, "action_id = ? AND status = ?", new String[]{
                    sent.get("action_id").isJsonNull() ? "" : sent.get("action_id").getAsString(),
                    sent.get("status").getAsString()});
        }
    }

    private static String maxId(SQLiteDatabase db, String table) {
        try (Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(_id), 0) FROM " + table, null)) {
            // An aggregate query without GROUP BY yields one row, so moveToFirst finds a row even
            // for an empty table.
            cursor.moveToFirst();
            return String.valueOf(cursor.getLong(0));
        }
    }

    /**
     * The rows of a query as JSON objects keyed by column name.
     */
    private static JsonArray rows(SQLiteDatabase db, String sql, String... args) {
        JsonArray rows = new JsonArray();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                // Keys come from the result column names, so an alias such as epoch_key AS "key"
                // appears as "key". A row (content_id 'a', position 3, duration NULL) becomes
                // {"content_id":"a","position":3,"duration":null}.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.addProperty(name, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.addProperty(name, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.add(name, null);
                            break;
                        default:
                            row.addProperty(name, cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
