/*
 * Creates the SDK's SQLite file and hands out its writable connection through get, which every
 * store calls. One static helper is kept, and it is rebuilt, closing the old one, only when a
 * caller's application context differs from the one it was built with. onCreate defines the
 * schema. On a version change, onUpgrade drops every table in TABLES and recreates them,
 * discarding all stored data.
 */
package app.sdk.core.internal.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database, on Android's SQLite. One helper per process (per application context).
 */
public class SdkDatabase extends SQLiteOpenHelper {

    private static final String NAME = "serendipity.db";
    private static final int VERSION = 1;

    /**
     * This list must name every table onCreate makes, since onUpgrade and clear act only on the
     * names listed here.
     */
    private static final String[] TABLES = {"profiles", "pois", "poi_quadkeys", "locations", "clusters",
            "cluster_points", "woos", "consumptions", "actions", "errors", "counters"};

    private static SdkDatabase instance;

    private final Context appContext;

    private SdkDatabase(Context appContext) {
        super(appContext, NAME, null, VERSION);
        this.appContext = appContext;
    }

    public static synchronized SQLiteDatabase get(Context context) {
        // Using the application context lets calls from different activities of one app share one
        // helper. The given context is the fallback when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by reference.
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new SdkDatabase(appContext);
        }
        // getWritableDatabase creates or upgrades the file on first use and returns the cached
        // open connection afterwards.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary keys and unique constraints here are what the stores' CONFLICT_REPLACE and
        // CONFLICT_IGNORE writes act on.
        db.execSQL("CREATE TABLE profiles (name TEXT PRIMARY KEY, belongs TEXT NOT NULL, timestamp INTEGER NOT NULL,"
                + " profile TEXT NOT NULL)");
        db.execSQL("CREATE TABLE pois (set_id TEXT NOT NULL, poi_id TEXT NOT NULL, latitude REAL, longitude REAL,"
                + " quadkey TEXT, PRIMARY KEY (set_id, poi_id))");
        db.execSQL("CREATE TABLE poi_quadkeys (set_id TEXT NOT NULL, quadkey TEXT NOT NULL,"
                + " PRIMARY KEY (set_id, quadkey))");
        db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL,"
                + " y REAL, x REAL, time INTEGER, label TEXT)");
        db.execSQL("CREATE TABLE clusters (label TEXT PRIMARY KEY, type TEXT, quadkey TEXT, count INTEGER DEFAULT 0,"
                + " tags TEXT)");
        db.execSQL("CREATE TABLE cluster_points (label TEXT, location_id INTEGER, latitude REAL, longitude REAL,"
                + " y REAL, x REAL, time INTEGER, status TEXT)");
        db.execSQL("CREATE TABLE woos (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_minute INTEGER, end_minute INTEGER)");
        db.execSQL("CREATE TABLE consumptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT, action TEXT,"
                + " delivery TEXT, timestamp INTEGER, position INTEGER, duration INTEGER, metadata TEXT)");
        db.execSQL("CREATE TABLE actions (action_id TEXT PRIMARY KEY, type TEXT, status INTEGER, absolute_time INTEGER,"
                + " timestamp INTEGER, action TEXT, reported INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE errors (_id INTEGER PRIMARY KEY AUTOINCREMENT, epoch_key TEXT, error TEXT)");
        // UNIQUE (epoch_key, counter) allows only one count row per counter within an epoch key.
        db.execSQL("CREATE TABLE counters (_id INTEGER PRIMARY KEY AUTOINCREMENT, epoch_key TEXT, counter TEXT,"
                + " count INTEGER, UNIQUE (epoch_key, counter))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Empties every table.
     */
    public static void clear(Context context) {
        // Deletes rows but keeps the schema and the open connection. AUTOINCREMENT tables keep
        // counting their ids after a clear.
        SQLiteDatabase db = get(context);
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
    }
}
