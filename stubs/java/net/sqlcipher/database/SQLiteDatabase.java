/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher),
 * whose loadLibs loads native libraries that cannot load on this host. Only the member the SDK calls. The SDK's
 * database is on Android's own SQLite, so there is nothing to load.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public static void loadLibs(Context context) {
        // no native libraries to load
    }
}
