/*
 * Serves a table of power-saving modes named "modelist" through a content provider, addressed by a
 * table URI and a "mode/<id>" row URI. On creation it opens the database helper and, only the
 * first time as recorded in the "powermanager" preferences, clears the table and inserts four
 * preset rows: three with fixed settings and one copied from the device's current state through
 * SwitchTools. Query, update and delete resolve the URI with sUriMatcher and throw on any other
 * URI, while insert ignores its URI argument. Delete and update always notify observers of the
 * given URI, insert notifies only when a row was added, and query cursors watch the requested URI
 * so they see those notifications.
 */
package com.talletia.powersavemode.power;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.powersavemode.power.Modes.ModeColumns;

import java.util.HashMap;

public class ModeProvider extends ContentProvider {

	/**
	 * Created in onCreate; every insert, delete, query and update opens its database through it,
	 * so none of them can run before onCreate.
	 */
	private DBHelper dbHelper;
	  
    /**
     * Maps the table URI to code 1 and a row URI to code 2; any other URI yields NO_MATCH, which
     * query, update and delete reject with IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;
    
    /**
     * Lists each column query may return, each mapped to its own name; with this map set, a null
     * projection expands to all of these columns.
     */
    private static HashMap<String, String> modeProjectionMap;
    
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.talletia.powersavemode.power.provider", "mode",
				1);
		// The "#" wildcard accepts one numeric segment, so ".../mode/3" matches code 2 and path
		// segment 1 holds "3".
		sUriMatcher.addURI("com.talletia.powersavemode.power.provider", "mode/#",
				2);
		modeProjectionMap = new HashMap<String, String>();
		modeProjectionMap.put("_id", "_id");
		modeProjectionMap.put("mode_name", "mode_name");
		modeProjectionMap.put("base_net", "base_net");
		modeProjectionMap.put("net_data", "net_data");
		modeProjectionMap.put("wifi", "wifi");
		modeProjectionMap.put("gps", "gps");
		modeProjectionMap.put("brightness_auto", "brightness_auto");
		modeProjectionMap.put("brightness", "brightness");
		modeProjectionMap.put("timeout", "timeout");
		modeProjectionMap.put("feedback", "feedback");
		modeProjectionMap.put("bluetooth", "bluetooth");
		modeProjectionMap.put("sync", "sync");
		modeProjectionMap.put("rotate", "rotate");
      	modeProjectionMap.put("intelligent", "intelligent");

	}
    /**
     * @return true if the provider was successfully loaded, false otherwise
     */
    @Override
    public boolean onCreate() {
    	dbHelper = new DBHelper(getContext());
    	// Runs on every provider start, but only writes rows on the first one.
    	InitialDatabase();
        return true;
    }
    
    /**
     * Fills the database with the default modes on the first start.
     */
    private void InitialDatabase() {
    	SharedPreferences sp = getContext().getSharedPreferences("powermanager", Context.MODE_PRIVATE);
    	// A missing key reads as true, so a fresh install, or one whose preferences were cleared,
    	// seeds the table.
    	boolean firstCreated = sp.getBoolean("first_created", true);
		if (firstCreated) {
			createModeDataBase();
			// The flag is set only after seeding returns, so if seeding throws, the next start
			// seeds again; commit writes it synchronously.
			sp.edit().putBoolean("first_created", false).commit();
		}
    }
    
	/**
	 * Clears the mode table and fills it with the default modes.
	 */
	public void createModeDataBase() {
		Log.i("ModeProvider", "createModeDataBase Enter");
		// delete all Rows from the database
		delete(ModeColumns.CONTENT_URI, null, null);
		// Rows are inserted in this order: work, casual, alarm, then the user's own mode.
		addWorkMode();
		addCasualMode();
		addAlarmMode();
		addMyMode();
		Log.i("ModeProvider", "createModeDataBase Out");
	}
	
	/**
	 * Add a Work mode to the table. 
	 */
	private void addWorkMode() {
		ContentValues values = new ContentValues();
		values.put("mode_name", getContext().getResources().getString(R.string.work_mode));
		values.put("base_net", true);
		values.put("net_data", false);
		values.put("wifi", false);
		values.put("gps", false);
		values.put("brightness_auto", false);
		values.put("brightness",
				20);
		values.put("timeout",
				15000);
		values.put("feedback", false);
		values.put("bluetooth", false);
		values.put("sync", false);
		values.put("rotate", false);
		values.put("intelligent",
				1);

		insert(ModeColumns.CONTENT_URI, values);
	}
	
	/**
	 * Add a Casual mode to the table. 
	 */
	private void addCasualMode() {
		ContentValues values = new ContentValues();
		values.put("mode_name", getContext().getResources().getString(R.string.casual_mode));
		values.put("base_net", true);
		values.put("net_data",
				2);
		values.put("wifi", false);
		values.put("gps", false);
		values.put("brightness_auto", true);
		values.put("brightness",
				130);
		values.put("timeout",
				30000);
		values.put("feedback", true);
		values.put("bluetooth", false);
		values.put("sync", false);
		values.put("rotate", true);
		values.put("intelligent",
				1);

		insert(ModeColumns.CONTENT_URI, values);
	}
	
	/**
	 * Add an Alarm mode to the table. 
	 */
	private void addAlarmMode() {
		ContentValues values = new ContentValues();
		values.put("mode_name", getContext().getResources().getString(R.string.alarm_mode));
		values.put("base_net", false);
		values.put("net_data", false);
		values.put("wifi", false);
		values.put("gps", false);
		values.put("brightness_auto", false);
		values.put("brightness",
				20);
		values.put("timeout",
				15000);
		values.put("feedback", false);
		values.put("bluetooth", false);
		values.put("sync", false);
		values.put("rotate", false);
		values.put("intelligent",
				1);

		insert(ModeColumns.CONTENT_URI, values);
	}
	
	/**
	 * Add the user's own mode, built from the current settings, to the table.
	 */
	private void addMyMode() {
		// The own mode is a snapshot of the device settings at seeding time, which happens only on
		// the first start.
		SwitchTools st = new SwitchTools(getContext());
		ContentValues values = new ContentValues();
		values.put("mode_name",
				getContext().getResources().getString(R.string.self_mode));
		values.put("base_net", st.getCurrentBaseNetState());
		values.put("net_data", st.getCurrentNetDataState());
		values.put("wifi", st.getCurrentWifiState());
		values.put("gps", st.getCurrentGpsState());
		values.put("brightness_auto",
				st.getCurrentBrightnessAutomatic());
		values.put("brightness",
				st.getCurrentBrightnessValue());
		values.put("timeout", st.getCurrentTimeout());
		values.put("feedback",
				st.getCurrentFeedBackState());
		values.put("bluetooth",
				st.getCurrentBluetoothState());
		values.put("sync",
				st.getCurrentSyncState());
		values.put("rotate",
				st.getCurrentRotateState());
		values.put("intelligent",
				1);
		
		insert(ModeColumns.CONTENT_URI, values);
	}
    
    /**
     * Inserts a mode row; the returned uri is always built on Modes.ModeColumns.CONTENT_URI.
     */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.w("modeProvider", "Enter insert uri");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Used as the nullColumnHack: if values is empty, SQLite cannot insert a row with no
		// columns, so mode_name is written as NULL instead.
		String nullHack = "mode_name";

		// Returns the new row id, or -1 on failure; the uri argument is not consulted.
		long rowID = db.insert("modelist", nullHack, values);

		Uri u;
		// On failure rowID is -1, so the method returns null and sends no notification; for row id
		// 5 it returns and notifies ".../mode/5".
		if (rowID > 0) {
			u = ContentUris.withAppendedId(ModeColumns.CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(u, null);
		} else
			u = null;

		return u;
	}
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case 1:
			count = db.delete("modelist", selection, selectionArgs);
			
			break;
		case 2:
			// For ".../mode/7", getPathSegments() is ["mode", "7"], so the id is "7".
			String modeId = uri.getPathSegments().get(
					1);
			// The caller's selection is wrapped in parentheses and ANDed with the id, e.g. "_id=7
			// AND (wifi=1 OR gps=1)", so an OR in it cannot widen the delete beyond row 7.
			count = db.delete(
					"modelist",
					"_id"
							+ "="
							+ modeId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the given URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("modelist");
			qb.setProjectionMap(modeProjectionMap);
			break;
		case 2:
			qb.setTables("modelist");
			qb.setProjectionMap(modeProjectionMap);
			// SQLiteQueryBuilder ANDs this id clause with any selection the caller passes,
			// limiting the result to that one row.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (TextUtils.isEmpty(sortOrder)) {
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Log.w("test", "projection = " + projection);
		Log.w("test1", "selection = " + selection);
		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Cursor observers are registered for this URI and its descendants, so a query on the
		// table URI is told of an insert notified on ".../mode/5".
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case 1:
			count = db.update("modelist", values, selection,
					selectionArgs);
			break;
		case 2:
			String modeId = uri.getPathSegments().get(
					1);
			// Same id-plus-parenthesised-selection clause as delete, so the update touches at most
			// the row with this id.
			count = db.update(
					"modelist",
					values,
					"_id"
							+ "="
							+ modeId
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
