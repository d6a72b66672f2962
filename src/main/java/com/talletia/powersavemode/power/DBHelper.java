/*
 * Opens "mode.db" at schema version 2, with one modelist table holding the settings of each mode.
 * onCreate builds the full version 2 columns, and onUpgrade migrates version 1 in place.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper
{
	public DBHelper(Context context)
	{
		super(context,"mode.db",null,2);
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE modelist (_id INTEGER PRIMARY KEY," +
				   "mode_name TEXT,"+
				   "base_net TEXT,"+
				   "net_data TEXT,"+
				   "wifi TEXT,"+
				   "gps TEXT,"+
				   "brightness_auto TEXT,"+
				   "brightness INTEGER,"+
				   "timeout INTEGER,"+
				   "feedback TEXT,"+
				   "bluetooth TEXT,"+
				   "sync TEXT,"+
				   "rotate INTEGER,"+
				   "intelligent INTEGER);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{
		Log.e("DBHelper", "Upgrade database from version " +
                      oldVersion + " to " + newVersion);
		
		int version = oldVersion;
        switch(version) {
			// Version 1 lacked rotate and intelligent; adding them with defaults 0 and 1 keeps
			// existing rows and brings version to 2.
			case 1:        // add rotate and intelligent columns
	            db.execSQL("ALTER TABLE modelist ADD rotate INTEGER DEFAULT 0;");
	            db.execSQL("ALTER TABLE modelist ADD intelligent INTEGER DEFAULT 1;");
	            version ++;
        }
        
        // Any start version without a migration step leaves version unequal to newVersion, so the
        // table is dropped and rebuilt, losing its rows.
        if(version != newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS modelist");
            onCreate(db);
        }
	}
}
