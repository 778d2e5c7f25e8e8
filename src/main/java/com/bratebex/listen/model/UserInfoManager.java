/*
 * Keeps the listener's saved audio items and show subscriptions in a local SQLite database. The
 * class is a SQLiteOpenHelper used as a process-wide singleton: getUserInfoManager builds it and
 * calls openDb, which stores one writable handle in db that every later read and write goes
 * through. Two tables hold items with the same columns, and callers choose one by passing its
 * table name; a third table holds subscribed show ids. Rows are written from AudibleOnDemandItem
 * fields with replace-on-conflict and the current time, read back newest first, and rebuilt into
 * items by column position, which also fills in Chromecast data.
 */
package com.bratebex.listen.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoManager extends SQLiteOpenHelper {
	
	/**
	 * Stored schema versions that onUpgrade compares against; DATABASE_VERSION_1_4 holds the same
	 * value, 7, that the constructor passes as the current version.
	 */
	private static final int DATABASE_VERSION_1_0 = 3;
	private static final int DATABASE_VERSION_1_1 = 4;
	private static final int DATABASE_VERSION_1_2 = 5;
	private static final int DATABASE_VERSION_1_3 = 6;
	private static final int DATABASE_VERSION_1_4 = 7;

	// Database Name
	private static final String DATABASE_NAME = "bauer";

	// Table Names
	public static final String TABLE_LISTEN_LATER = "listen_later";
	/**
	 * These two names are the values callers pass as tableName to the item methods, since both
	 * tables share one column layout.
	 */
	public static final String TABLE_CONTINUE_LISTENING = "continue_listening";
	public static final String TABLE_SUBSCRIPTION = "subscription";

	// Column Names
	public static final String KEY_AUDIBLE_ID = "audible_id";
	/**
	 * Declaration order here matches the CREATE statements and the fixed indexes in
	 * populateAudible, from 0 for the id to 21 for the premium flag.
	 */
	public static final String KEY_AUDIBLE_TITLE = "audible_title";
	public static final String KEY_AUDIBLE_DESCRIPTION = "audible_description";
	public static final String KEY_AUDIBLE_HQ_URL = "audible_hq_url";
	public static final String KEY_AUDIBLE_LQ_URL = "audible_lq_url";
	public static final String KEY_AUDIBLE_IMAGE_URL = "audible_image_url";
	public static final String KEY_AUDIBLE_MIME_TYPE  = "audible_mime_type";
	public static final String KEY_AUDIBLE_EXPIRY = "audible_expiry";
	public static final String KEY_AUDIBLE_PUBLISHED_AT = "audible_published_at";
	public static final String KEY_AUDIBLE_DURATION = "audible_duration";
	public static final String KEY_AUDIBLE_TYPE = "audible_type";
	public static final String KEY_AUDIBLE_TYPE_ID = "audible_type_id";
	public static final String KEY_AUDIBLE_SMART_LINK = "audible_smart_link";
	public static final String KEY_AUDIBLE_SEASON  = "audible_season";
	public static final String KEY_AUDIBLE_EPISODE  = "audible_episode";
	public static final String KEY_AUDIBLE_ORDER  = "audible_order";
	public static final String KEY_AUDIBLE_SHOW  = "audible_show";
	public static final String KEY_AUDIBLE_HANDLE = "audible_handle";
	public static final String KEY_AUDIBLE_STATION_CODE = "audible_station_code";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_AUDIBLE_WIDE_IMAGE_URL = "audible_wide_image_url";
	public static final String KEY_AUDIBLE_PREMIUM = "audible_premium";
	
	public static final String KEY_SHOW_ID = "show_id";

	/**
	 * Shared handle used by every query method; it is null until openDb succeeds and again after
	 * closeDb, so openDb must run before any read or write.
	 */
	private SQLiteDatabase db;
	private static UserInfoManager instance = null;
	
	/**
	 * Synchronized so concurrent first calls cannot build two helpers; the first caller's Context
	 * is the one kept, and later contexts are ignored.
	 */
	public static synchronized UserInfoManager getUserInfoManager(Context context) {
		Log.d("ListeningManager", "getUserInfoManager()");
		if (instance == null) {
			instance = new UserInfoManager(context);
			instance.openDb();
		}
		return instance;
	}
	
	public UserInfoManager(Context context) {
	    // SQLiteOpenHelper compares this version with the one stored on the device when the
	    // database is first opened, calling onCreate for a new file and onUpgrade for a lower
	    // stored version.
	    super(context, DATABASE_NAME, null, 7);
	    Log.d("ListeningManager", "UserInfoManager()");
    }
	

	public void openDb() {
		if (db == null) {
			
			Log.d("ListeningManager", "openDb()");
			
			try {
				// Opening here is what runs onCreate or onUpgrade; if it throws, the error is only
				// logged and db stays null.
				db = getWritableDatabase();
			} catch (Exception e) {
				Log.e("ListeningManager", "Exception: " + e.getMessage());
				e.printStackTrace();
			}
			
			Log.d("ListeningManager", "db: " + db);
		}
	}
	
	/**
	 * Nulling db after closing lets a later openDb reopen it, since openDb only acts when db is
	 * null.
	 */
	public void closeDb() {
		Log.d("ListeningManager", "closeDb()");
		if (db != null) {
			db.close();
			db = null;
		}
	}

	// Table Create Statements
	private static final String CREATE_TABLE_AUDIBLE_LATER = "CREATE TABLE "
			+ TABLE_LISTEN_LATER + "(" + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
			+ KEY_AUDIBLE_TITLE + " STRING," + KEY_AUDIBLE_DESCRIPTION
			+ " STRING," + KEY_AUDIBLE_HQ_URL + " STRING," + KEY_AUDIBLE_LQ_URL + " STRING,"
			+ KEY_AUDIBLE_IMAGE_URL + " STRING," + KEY_AUDIBLE_MIME_TYPE + " STRING,"
			+ KEY_AUDIBLE_EXPIRY + " STRING," + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
			+ KEY_AUDIBLE_DURATION + " INTEGER," + KEY_AUDIBLE_TYPE + " STRING,"
			+ KEY_AUDIBLE_TYPE_ID + " INTEGER," + KEY_AUDIBLE_SMART_LINK + " STRING,"
			+ KEY_AUDIBLE_SEASON + " INTEGER," + KEY_AUDIBLE_EPISODE + " INTEGER,"
			+ KEY_AUDIBLE_ORDER + " INTEGER," + KEY_AUDIBLE_SHOW + " STRING,"
			+ KEY_AUDIBLE_HANDLE + " STRING," + KEY_AUDIBLE_STATION_CODE + " STRING,"
			+ KEY_TIMESTAMP + " INTEGER,"
			+ KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING,"
			+ KEY_AUDIBLE_PREMIUM + " INTEGER"
			+ ")";
	
	/**
	 * Same columns in the same order as the listen-later table, so addAudible and populateAudible
	 * work on either table.
	 */
	private static final String CREATE_TABLE_AUDIBLE_LISTENING = "CREATE TABLE "
			+ TABLE_CONTINUE_LISTENING + "(" + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
			+ KEY_AUDIBLE_TITLE + " STRING," + KEY_AUDIBLE_DESCRIPTION
			+ " STRING," + KEY_AUDIBLE_HQ_URL + " STRING," + KEY_AUDIBLE_LQ_URL + " STRING,"
			+ KEY_AUDIBLE_IMAGE_URL + " STRING," + KEY_AUDIBLE_MIME_TYPE + " STRING,"
			+ KEY_AUDIBLE_EXPIRY + " STRING," + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
			+ KEY_AUDIBLE_DURATION + " INTEGER," + KEY_AUDIBLE_TYPE + " STRING,"
			+ KEY_AUDIBLE_TYPE_ID + " INTEGER," + KEY_AUDIBLE_SMART_LINK + " STRING,"
			+ KEY_AUDIBLE_SEASON + " INTEGER," + KEY_AUDIBLE_EPISODE + " INTEGER,"
			+ KEY_AUDIBLE_ORDER + " INTEGER," + KEY_AUDIBLE_SHOW + " STRING,"
			+ KEY_AUDIBLE_HANDLE + " STRING," + KEY_AUDIBLE_STATION_CODE + " STRING,"
			+ KEY_TIMESTAMP + " INTEGER,"
			+ KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING,"
			+ KEY_AUDIBLE_PREMIUM + " INTEGER"
			+ ")";
	
	/**
	 * show_id is the primary key, so each show has at most one row and a repeat insert meets a key
	 * conflict.
	 */
	private static final String CREATE_TABLE_PODCAST_SUBSCRIPTION = "CREATE TABLE "
			+ TABLE_SUBSCRIPTION + "(" + KEY_SHOW_ID + " INTEGER PRIMARY KEY,"
			+ KEY_TIMESTAMP + " INTEGER"
			+ ")";

	/**
	 * Runs only for a database that does not exist yet; reset also calls it after dropping the
	 * tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_AUDIBLE_LATER);
		db.execSQL(CREATE_TABLE_AUDIBLE_LISTENING);
		db.execSQL(CREATE_TABLE_PODCAST_SUBSCRIPTION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Each step moves oldVersion on to the next step it needs, so a user who skipped versions
		// runs every later step in turn.
		if (oldVersion == DATABASE_VERSION_1_0) {
			// Step from version 3: the wide image column goes on the end of listen_later, matching
			// index 20 in populateAudible.
			db.execSQL("ALTER TABLE " + TABLE_LISTEN_LATER + " ADD COLUMN " + KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING");
			oldVersion = DATABASE_VERSION_1_1;
		}
		// Step from version 4: continue_listening and the subscription table are created, then
		// oldVersion jumps to 6 so the premium column is added below.
		if (oldVersion == DATABASE_VERSION_1_0 + 1) {
			// Continue listening table as it was before the premium column
			db.execSQL("CREATE TABLE "
					+ TABLE_CONTINUE_LISTENING + "(" + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
					+ KEY_AUDIBLE_TITLE + " STRING," + KEY_AUDIBLE_DESCRIPTION
					+ " STRING," + KEY_AUDIBLE_HQ_URL + " STRING," + KEY_AUDIBLE_LQ_URL + " STRING,"
					+ KEY_AUDIBLE_IMAGE_URL + " STRING," + KEY_AUDIBLE_MIME_TYPE + " STRING,"
					+ KEY_AUDIBLE_EXPIRY + " STRING," + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
					+ KEY_AUDIBLE_DURATION + " INTEGER," + KEY_AUDIBLE_TYPE + " STRING,"
					+ KEY_AUDIBLE_TYPE_ID + " INTEGER," + KEY_AUDIBLE_SMART_LINK + " STRING,"
					+ KEY_AUDIBLE_SEASON + " INTEGER," + KEY_AUDIBLE_EPISODE + " INTEGER,"
					+ KEY_AUDIBLE_ORDER + " INTEGER," + KEY_AUDIBLE_SHOW + " STRING,"
					+ KEY_AUDIBLE_HANDLE + " STRING," + KEY_AUDIBLE_STATION_CODE + " STRING,"
					+ KEY_TIMESTAMP + " INTEGER,"
					+ KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING"
					+ ")");
			db.execSQL(CREATE_TABLE_PODCAST_SUBSCRIPTION);
			oldVersion = DATABASE_VERSION_1_3;
		} else if (oldVersion == DATABASE_VERSION_1_0 + 2) {
			// Step from version 5: only the subscription table is created before moving on to the
			// version 6 step.
			oldVersion = DATABASE_VERSION_1_3;
			
			db.execSQL(CREATE_TABLE_PODCAST_SUBSCRIPTION);
			
		} else if (oldVersion == DATABASE_VERSION_1_0 + 2) {
			
			db.execSQL(CREATE_TABLE_PODCAST_SUBSCRIPTION);
			
		}
		// Reached with 6 either directly or after the steps above; DEFAULT 0 makes existing rows
		// read back as not premium-only.
		if (oldVersion == DATABASE_VERSION_1_3) {
			
			db.execSQL("ALTER TABLE " + TABLE_CONTINUE_LISTENING + " ADD COLUMN " + KEY_AUDIBLE_PREMIUM + " INTEGER DEFAULT 0");
			
		}  else {
			// Any other stored version, for example 2, skips the steps: listen_later is dropped
			// and onCreate creates all three tables.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTEN_LATER);
			onCreate(db);
		}
	}
	
	/**
	 * Records a subscription stamped with the current time in milliseconds; failures are logged
	 * and swallowed, so callers get no sign that the write failed.
	 */
	public void addShowSubscription(int showId) {

		com.renvolia.framework.utils.Log.d("addShowSubscription(" + showId + ")");
		com.renvolia.framework.utils.Log.d("showId: " + showId);
		
		try {
			
			ContentValues showVendor = new ContentValues();

			showVendor.put(KEY_SHOW_ID, showId);

			Date d = new Date();
			showVendor.put(KEY_TIMESTAMP, d.getTime());

			// Replace on the show_id key means subscribing again refreshes the timestamp, moving
			// the show to the front of getShowSubscriptions.
			db.insertWithOnConflict(TABLE_SUBSCRIPTION, null, showVendor,
					SQLiteDatabase.CONFLICT_REPLACE);

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the row for showId; an id that was never subscribed deletes nothing and raises no
	 * error.
	 */
	public void removeShowSubscription(int showId) {

		com.renvolia.framework.utils.Log.d("removeShowSubscription(" + showId + ")");
		
		try {
			
			db.delete(TABLE_SUBSCRIPTION, KEY_SHOW_ID
			+ " = ?",
	        new String[] { String.valueOf(showId) });

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when a row for showId exists; any query error yields false.
	 */
	public boolean hasShowSubscription(int showId) {

		com.renvolia.framework.utils.Log.d("hasShowSubscription(" + showId + ")");
		
		boolean result = false;
		Cursor cursor = null;
		
		try {
			
			cursor = db.query(TABLE_SUBSCRIPTION, null, KEY_SHOW_ID
			+ " = ?",
	        new String[] { String.valueOf(showId) }, null, null, null, null);
			
			result = cursor.getCount() > 0;
			
			cursor.close();

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns subscribed show ids, most recently added or refreshed first; an empty table gives an
	 * empty list, and an error returns whatever was read before it.
	 */
	public ArrayList<Integer> getShowSubscriptions() {
        com.renvolia.framework.utils.Log.d("getShowSubscriptions()");
		
		ArrayList<Integer> subscriptions = new ArrayList<Integer>();
		
		Cursor cursor = null;
		try {

			cursor = db.rawQuery("SELECT * FROM " + TABLE_SUBSCRIPTION + " ORDER BY " + KEY_TIMESTAMP + " DESC", null);

			if (cursor.moveToFirst()) {
				do {
					// Column 0 is show_id, the first column in the subscription table's CREATE
					// statement.
					subscriptions.add(cursor.getInt(0));
				} while (cursor.moveToNext());
			}


		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		if (null != cursor)
			cursor.close();
		return subscriptions;
	}
	
	/**
	 * Writes every stored field of the item into tableName, which must be one of the two item
	 * tables, and stamps it with the current time; errors are logged and swallowed.
	 */
	public void addAudible(final AudibleOnDemandItem audible, String tableName) {

		com.renvolia.framework.utils.Log.d("addAudible(" + audible.id + ")");
		com.renvolia.framework.utils.Log.d("audible: " + audible.toString());
		
		try {
			
			ContentValues audibleOnDemand = new ContentValues();

			audibleOnDemand.put(KEY_AUDIBLE_ID, audible.id);
			audibleOnDemand.put(KEY_AUDIBLE_TITLE, audible.title);
			audibleOnDemand.put(KEY_AUDIBLE_DESCRIPTION, audible.description);
			audibleOnDemand.put(KEY_AUDIBLE_HQ_URL, audible.hqUrl);
			audibleOnDemand.put(KEY_AUDIBLE_LQ_URL, audible.lqUrl);
			audibleOnDemand.put(KEY_AUDIBLE_IMAGE_URL, audible.imageUrl);
			audibleOnDemand.put(KEY_AUDIBLE_MIME_TYPE, audible.mimeType);
			audibleOnDemand.put(KEY_AUDIBLE_EXPIRY, audible.expiry);
			audibleOnDemand.put(KEY_AUDIBLE_PUBLISHED_AT, audible.publishedAt);
			audibleOnDemand.put(KEY_AUDIBLE_DURATION, audible.duration);
			audibleOnDemand.put(KEY_AUDIBLE_TYPE, audible.type);
			audibleOnDemand.put(KEY_AUDIBLE_TYPE_ID, audible.typeId);
			audibleOnDemand.put(KEY_AUDIBLE_SMART_LINK, audible.smartLink);
			audibleOnDemand.put(KEY_AUDIBLE_SEASON, audible.season);
			audibleOnDemand.put(KEY_AUDIBLE_EPISODE, audible.episode);
			audibleOnDemand.put(KEY_AUDIBLE_ORDER, audible.order);
			audibleOnDemand.put(KEY_AUDIBLE_SHOW, audible.show);
			audibleOnDemand.put(KEY_AUDIBLE_HANDLE, audible.handle);
			audibleOnDemand.put(KEY_AUDIBLE_STATION_CODE, audible.stationCode);
			
			Date d = new Date();
			audibleOnDemand.put(KEY_TIMESTAMP, d.getTime());
			
			audibleOnDemand.put(KEY_AUDIBLE_WIDE_IMAGE_URL, audible.wideImageUrl);
			// Stored as 1 or 0 because SQLite has no boolean type; populateAudible reads back true
			// only for 1.
			audibleOnDemand.put(KEY_AUDIBLE_PREMIUM, audible.isPremiumOnly ? 1 : 0);

			// Replace on the audible_id key means adding an item already present overwrites it and
			// refreshes its timestamp, so it sorts first in getAudibles.
			db.insertWithOnConflict(tableName, null, audibleOnDemand,
					SQLiteDatabase.CONFLICT_REPLACE);

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Removes the row whose audible_id equals onDemandId from tableName; no match removes nothing.
	 */
	public void deleteAudible(final String onDemandId, String tableName) {
		com.renvolia.framework.utils.Log.d("deleteAudible(" + onDemandId + ")");
		try {
			db.delete(tableName, KEY_AUDIBLE_ID
					+ " = ?",
			        new String[] { onDemandId });

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * True when tableName has a row with this id; an error yields false, and the cursor is closed
	 * on both paths.
	 */
	public boolean containsAudible(String onDemandId, String tableName) {
		com.renvolia.framework.utils.Log.d("containsAudible(" + onDemandId + ")");
		boolean result = false;
		Cursor cursor = null;
		try {

			cursor = db.query(tableName, null, KEY_AUDIBLE_ID + " = ?",
					new String[] { onDemandId }, null, null, null, null);

			result = cursor.getCount() > 0;
			cursor.close();

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			if (null != cursor)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Reports whether tableName holds any row, expired or not, by checking whether COUNT(*) is
	 * nonzero: a count of 3 gives true, 0 gives false.
	 */
	public boolean containsAudibles(String tableName) {
		com.renvolia.framework.utils.Log.d("containsAudibles()");
		boolean result = false;
		
		Cursor cursor = null;
		try {

			String selectQuery = "SELECT COUNT(*) FROM " + tableName;

			cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.moveToFirst()) {
				// Store total number in the output
				result = cursor.getInt(0) != 0;
			}
			cursor.close();

		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
			if (null != cursor)
				cursor.close();
		}

		return result;
	}
	
	/**
	 * Counts all rows, including expired items that getAudibles leaves out; the long count is cast
	 * to int, and with no try block any error reaches the caller.
	 */
	public int countAudibles(String tableName) {
        com.renvolia.framework.utils.Log.d("countAudibles()");
		int result = 0;
		
		result = (int)DatabaseUtils.queryNumEntries(db, tableName);
		
		return result;
	}

	/**
	 * Builds the item stored under onDemandId; the primary key allows at most one matching row,
	 * and both no match and an error return null.
	 */
	public AudibleOnDemandItem getAudible(String onDemandId, String tableName) {

		AudibleOnDemandItem audible = null;
		Cursor cursor = null;
		try {
			
			cursor = db.query(tableName, null, KEY_AUDIBLE_ID
					+ " = ?",
			        new String[] { onDemandId }, null, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				audible = new AudibleOnDemandItem();
				
				populateAudible(audible, cursor);
				cursor.close();
				return audible;
			}
			
		} catch  (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		
		if (null != cursor)
			cursor.close();

		return null;
	}

	/**
	 * Returns the table's items newest first by timestamp, skipping any whose isExpired() is true;
	 * an error returns the items collected so far.
	 */
	public ArrayList<AudibleOnDemandItem> getAudibles(String tableName) {

        com.renvolia.framework.utils.Log.d("getAudibles()");
        
		ArrayList<AudibleOnDemandItem> audibles = new ArrayList<AudibleOnDemandItem>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + tableName + " ORDER BY " + KEY_TIMESTAMP + " DESC";

		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					AudibleOnDemandItem audible = new AudibleOnDemandItem();
					populateAudible(audible, cursor);
					
					// Expired rows are skipped here but not deleted, so they still count in
					// countAudibles and containsAudibles.
					if (! audible.isExpired()) {
						audibles.add(audible);
					}
					
				} while (cursor.moveToNext());
			}


		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		if (null != cursor)
			cursor.close();

		return audibles;
	}
	
	/**
	 * LIMIT is applied before the expiry check, so the list can be shorter than numEpisodes: with
	 * a limit of 5 and 2 of those rows expired, 3 items come back.
	 */
	public ArrayList<AudibleOnDemandItem> getAudibles(String tableName, int numEpisodes) {

        com.renvolia.framework.utils.Log.d("getAudibles()");
        
		ArrayList<AudibleOnDemandItem> audibles = new ArrayList<AudibleOnDemandItem>();
		// Select the most recent entries, up to numEpisodes
		String selectQuery = "SELECT  * FROM " + tableName + " ORDER BY " + KEY_TIMESTAMP + " DESC " + "LIMIT " + numEpisodes;

		Cursor cursor = null;
		try {

			cursor = db.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					AudibleOnDemandItem audible = new AudibleOnDemandItem();
					populateAudible(audible, cursor);
					
					if (! audible.isExpired()) {
						audibles.add(audible);
					}
					
				} while (cursor.moveToNext());
			}


		} catch (Exception e) {
			com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		if (null != cursor)
			cursor.close();

		return audibles;
	}

	/**
	 * Reads columns by position rather than by name, so it depends on the column order set by the
	 * CREATE statements and by columns added on upgrade.
	 */
	private void populateAudible(AudibleOnDemandItem audible, Cursor cursor) {

		audible.id = cursor.getString(0);
		audible.title = cursor.getString(1);
		audible.description = cursor.getString(2);
		audible.hqUrl = cursor.getString(3);
		audible.lqUrl = cursor.getString(4);
		audible.imageUrl = cursor.getString(5);
		audible.mimeType = cursor.getString(6);
		audible.expiry = cursor.getString(7);
		audible.publishedAt = cursor.getString(8);
		audible.duration = cursor.getInt(9);
		audible.type = cursor.getString(10);
		audible.typeId = cursor.getInt(11);
		audible.smartLink = cursor.getString(12);
		audible.season = cursor.getInt(13);
		audible.episode = cursor.getInt(14);
		audible.order = cursor.getInt(15);
		audible.show = cursor.getString(16);
		audible.handle = cursor.getString(17);
		audible.stationCode = cursor.getString(18);
		// Index 19 is the timestamp; it is read but not stored on the item.
		cursor.getInt(19);
		audible.wideImageUrl = cursor.getString(20);
		audible.isPremiumOnly = cursor.getInt(21) == 1;
		
		// Build custom data
		audible.remoteUrlForChromecast = audible.hqUrl;
		// Chromecast metadata reuses stored fields: description becomes the subtitle and the
		// standard image URL the image.
		audible.chromecastCustomMetadata = new HashMap<>();
		audible.chromecastCustomMetadata.put("title",   audible.title);
		audible.chromecastCustomMetadata.put("subtitle",audible.description);
		audible.chromecastCustomMetadata.put("images",  audible.imageUrl); 
		
		try {
			audible.chromecastCustomData = new JSONObject();
			
			// Podcasts carry only mediaType and mediaId; any other type is sent as listenagain
			// with publish date, duration as a string and station code. A null type makes equals
			// throw, and the empty catch leaves the JSON object with no keys.
			if (audible.type.equals("podcast")) {
				audible.chromecastCustomData.put("mediaType", "podcast");
			} else {
				audible.chromecastCustomData.put("mediaType", "listenagain");
				audible.chromecastCustomData.put("publishDate", audible.publishedAt);
				audible.chromecastCustomData.put("duration", String.valueOf(audible.duration));
				audible.chromecastCustomData.put("stationCode", audible.stationCode);
			}
			
			// mediaId is added for every type, so it comes after the branch.
			audible.chromecastCustomData.put("mediaId", audible.typeId);
		

		} catch (Exception e) {
			
		}
	}

	// drop and recreate all tables
	public void reset() {
		
		// delete tables
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTEN_LATER);
		// All three tables must be dropped before onCreate, because its CREATE TABLE statements
		// have no IF NOT EXISTS and would fail on a table that still exists; every stored item and
		// subscription is lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTINUE_LISTENING);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTION);
		
		// create table
		onCreate(db);
	}
}
