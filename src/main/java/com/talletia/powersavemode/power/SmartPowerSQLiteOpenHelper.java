/*
 * Owns the single SQLite database that holds the abnormal_event table. It wraps insert and replace
 * so that every successful write schedules a refresh broadcast. Writes from any thread post to a
 * Handler on the main looper, and several writes within 200 ms collapse into one broadcast.
 */
package com.talletia.powersavemode.power;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

public class SmartPowerSQLiteOpenHelper extends SQLiteOpenHelper {
    
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "smart_power.db";
    private final String TB_ABNORMAL_EVENT_CREATE = "CREATE TABLE IF NOT EXISTS abnormal_event "
            + "( _id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT, time INTEGER, state INTEGER, reason INTEGER, show INTEGER DEFAULT 2147483647, count INTEGER )";
    
    /**
     * Created by getInstance. sendNotifyContentChangeMsg reads this field, so writes are expected
     * to go through that instance.
     */
    private static SmartPowerSQLiteOpenHelper sInstance = null;
    
    private Handler mHandler;

    private SmartPowerSQLiteOpenHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mHandler = new Handler(PowerSaveModeActivity.getDefault().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    notifyContentChange();
                    break;
                }
            }
        };
    }
    
    public static synchronized SmartPowerSQLiteOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SmartPowerSQLiteOpenHelper(PowerSaveModeActivity.getDefault());
        }
        return sInstance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TB_ABNORMAL_EVENT_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so stored event rows are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS abnormal_event");
        onCreate(db);
    }
    
    private void notifyContentChange() {
        Intent intent = new Intent();
        intent.setAction("com.talletia.powersavemode.intent.action.REFRESH_NOTIFICATION");
        intent.putExtra("from", "power");
        PowerSaveModeActivity.getDefault().sendBroadcast(intent);
    }
    
    private static void sendNotifyContentChangeMsg() {
        // Skips scheduling while a message is still pending, so a burst of writes yields one
        // broadcast 200 ms after the first.
        if (!sInstance.mHandler.hasMessages(0)) {
            sInstance.mHandler.sendEmptyMessageDelayed(0, 200);
        }
    }
    
    public long insert(String table, String nullColumnHack, ContentValues values) {
        long ret = getWritableDatabase().insert(table, nullColumnHack, values);
        // SQLiteDatabase returns -1 on failure, so only a successful write triggers the
        // notification.
        if (ret > 0) {
            sendNotifyContentChangeMsg();
        }
        return ret;
    }
    
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        long ret = getWritableDatabase().replace(table, nullColumnHack, initialValues);
        if (ret > 0) {
            sendNotifyContentChangeMsg();
        }
        return ret;
    }
}
