/*
 * Keeps one row per profile name, holding the evaluated state, the evaluation time and the
 * CvcqlProfile definition serialized with Gson, and rebuilds ContainerProfile objects from those
 * rows. Every read goes through read, which expects the column order belongs, timestamp, profile.
 * saveProfile upserts by name, and saveProfiles wraps many upserts in one transaction.
 */
package app.sdk.core.internal.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored profiles: the definition as JSON, the evaluated state and when it was evaluated. Callers
 * hold {@link DbLocks#PROFILE_LOCK}.
 */
public class ProfileDao {

    private static final Gson GSON = new Gson();

    private final SQLiteDatabase db;

    public ProfileDao(Context context) {
        this.db = SdkDatabase.get(context);
    }

    /**
     * The stored state; INDETERMINATE for an unknown profile.
     */
    public ProfileTrilean getBelongs(String name) {
        return getMembership(name).first;
    }

    /**
     * The stored state (INDETERMINATE when unknown) and the stored profile (null when unknown).
     */
    public Pair<ProfileTrilean, ContainerProfile> getMembership(String name) {
        try (Cursor cursor = db.rawQuery("SELECT belongs, timestamp, profile FROM profiles WHERE name = ?",
                new String[]{name})) {
            // With no row for the name, the state defaults to INDETERMINATE, so callers can always
            // use the first element without a null check.
            if (!cursor.moveToFirst()) {
                return new Pair<>(ProfileTrilean.INDETERMINATE, null);
            }
            ContainerProfile profile = read(cursor);
            // The pair repeats the state that is already held inside the returned profile.
            return new Pair<>(profile.isBelongs(), profile);
        }
    }

    public void saveProfile(ContainerProfile profile) {
        ContentValues values = new ContentValues();
        values.put("name", profile.getProfileName());
        values.put("belongs", profile.isBelongs().name());
        values.put("timestamp", profile.getTimestamp());
        values.put("profile", GSON.toJson(profile.getCvcqlProfile()));
        // REPLACE on the name primary key overwrites the earlier row, so only a profile's latest
        // evaluation is kept.
        db.insertWithOnConflict("profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveProfiles(List<ContainerProfile> profiles) {
        db.beginTransaction();
        try {
            for (ContainerProfile profile : profiles) {
                // If any save throws, setTransactionSuccessful is skipped and endTransaction rolls
                // back every profile written so far in this call.
                saveProfile(profile);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<ContainerProfile> getAllProfiles() {
        List<ContainerProfile> profiles = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT belongs, timestamp, profile FROM profiles", null)) {
            while (cursor.moveToNext()) {
                profiles.add(read(cursor));
            }
        }
        return profiles;
    }

    public void deleteAllProfiles() {
        db.delete("profiles", null, null);
    }

    /**
     * Indexes 0, 1 and 2 must match belongs, timestamp and profile in both SELECTs. The name
     * column is never read back. valueOf throws on a state name that matches no ProfileTrilean
     * constant.
     */
    private static ContainerProfile read(Cursor cursor) {
        ContainerProfile profile = new ContainerProfile(GSON.fromJson(cursor.getString(2), CvcqlProfile.class),
                ProfileTrilean.valueOf(cursor.getString(0)));
        profile.setTimestamp(cursor.getLong(1));
        return profile;
    }
}
