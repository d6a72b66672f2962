/*
 * Tracks the platform's smart power feature through PowerManager methods reached via LoadMethodEx.
 * It caches the feature's on/off state and an estimated saving percent in static fields, and logs
 * per-package abnormal power events into the abnormal_event table. getDataFromService is the
 * single path that reads from the service: type 0 results refresh the state and percent, and type
 * 1 results write package rows. When the reported state changes it calls updateData, which
 * registers an alarm receiver that triggers further type 1 fetches while the feature is on and
 * unregisters it when off. Every method gets its Context from PowerSaveModeActivity.getDefault().
 */
package com.talletia.powersavemode.power;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talletia.powersavemode.common.utils.LoadMethodEx;

import java.util.List;

public class SmartPowerManager {
    
    private static final String SMART_POWER_MANAGER_ALARM_EVENT = "com.talletia.SmartPowerManagerAlarmEvent";
    /**
     * Stays -1 until the first probe. It then becomes 1 when LoadMethodEx.isClassMethodExist
     * finds PowerManager.getAbnormalPowerEvents(int), else 0, so the probe runs once per process.
     */
    private static int sSmartBatteryManagerVersion = -1;
    private static BroadcastReceiver sReceiver = null;
    private static int  sSavingPercent = 0;
    /**
     * -2 means the service has never been asked; -1 marks a query in progress or a state the
     * service didn't report; 1 means enabled. Any value other than 1 reads as disabled.
     */
    private static int  sState = -2;
    /**
     * elapsedRealtime of the last type 0 event received, or -1 before any; it drives the 60 second
     * refresh in getSavingPercent.
     */
    private static long sLastGetInfoTime = -1;
    private static int  mAbnormalPkgNum = -1;
    
    public static int getSmartBatteryManagerVersion() {
        if (sSmartBatteryManagerVersion == -1) {
            if (LoadMethodEx.isClassMethodExist(PowerManager.class, "getAbnormalPowerEvents", new Class<?>[] {int.class})) {
                sSmartBatteryManagerVersion = 1;
            } else {
                sSmartBatteryManagerVersion = 0;
            }
        }
        return sSmartBatteryManagerVersion;
    }
    
    public static boolean isEnable() {
        if (getSmartBatteryManagerVersion() > 0) {
            if (sState == -2) {
                // Set before the fetch so that an isEnable call reached again through updateData
                // doesn't fetch a second time. If the service returns no type 0 event, the state
                // stays -1 and the feature reads as disabled.
                sState = -1;
                getDataFromService(0);
            }
            if (sState == 1) {
                return true;
            }
        }
        return false;
    }
    
    public static void setEnable(boolean enable) {
        if (getSmartBatteryManagerVersion() > 0) {
            final PowerManager pm = (PowerManager) PowerSaveModeActivity.getDefault().getSystemService(Context.POWER_SERVICE);
            Bundle args = new Bundle();
            args.putInt("SmartPowerState", (enable ? 1 : 0));
            LoadMethodEx.invokeTargetMethod(pm, "setSmartPowerManager",
                    new Object[] { args });
            // Reads the state back instead of trusting the enable argument. If it changed,
            // getDataFromService calls updateData to register or drop the receiver.
            getDataFromService(0);
        }
    }
    
    public static void updateData() {
        final Context context = PowerSaveModeActivity.getDefault();
        if (isEnable()) {
            // Keeps a single receiver. The direct type 1 fetch happens only on first registration;
            // later fetches come from the alarm broadcast.
            if (sReceiver == null) {
                sReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null) {
                            Log.i("SmartBatteryManager", "onReceive: intent == null");
                        } else {
                            final String action = intent.getAction();
                            Log.i("SmartBatteryManager", "onReceive: action:" + action);
                            if (SMART_POWER_MANAGER_ALARM_EVENT.equals(action)) {
                                getDataFromService(1);
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(SMART_POWER_MANAGER_ALARM_EVENT);
                context.registerReceiver(sReceiver, filter);
                getDataFromService(1);
            }
        } else {
            unregisterReceiver();
        }
    }
    
    public static void unregisterReceiver() {
        if (sReceiver != null) {
            PowerSaveModeActivity.getDefault().unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }
    
    private static void getDataFromService(int type) {
        PowerManager pm = (PowerManager) PowerSaveModeActivity.getDefault().getSystemService(Context.POWER_SERVICE);
        final Object ret = LoadMethodEx.invokeTargetMethod(pm, "getAbnormalPowerEvents", 
                new Object[] { type });
        Log.i("SmartBatteryManager", "getDataFromService type:" + type + ",ret:" + ret);
        boolean stateChange = false;
        if (ret != null) {
            try {
                // A result that isn't a List, or that holds non-Bundle elements, throws
                // ClassCastException and is caught below, dropping the rest of the batch.
                final List<Bundle> list = (List<Bundle>) ret;
                // Wall-clock time, written as the time column of every row touched in this batch.
                final long curTime = System.currentTimeMillis();
                for (Bundle item : list) {
                    if (item == null) {
                        continue;
                    }
                    int EventNo = item.getInt("EventNo", -1);
                    switch (EventNo) {
                    case 0:
                        sLastGetInfoTime = SystemClock.elapsedRealtime();
                        int state = item.getInt("SmartPowerState", -1);
                        // A missing key yields -1, which is stored and makes isEnable return
                        // false; only -2 is ignored.
                        if (state != -2 && state != sState) {
                            sState = state;
                            stateChange = true;
                        }
                        final String NODE[] = {"LCD", "CPU", "Wireless"};
                        int allPercent = 0;
                        int percent;
                        for (String node : NODE) {
                            percent = item.getInt(node, -1);
                            if (percent >= 0 && percent <= 100) {
                                allPercent += percent;
                            }
                        }
                        // Values outside 0 to 100 or missing add nothing, but the sum is still
                        // divided by 3 and then clamped to 1..20. For example, LCD 30, CPU 12 and
                        // Wireless missing give 42/3 = 14; three values of 90 give 90, clamped to
                        // 20; all zero gives 1.
                        percent = allPercent / 3;
                        if (percent < 1) {
                            percent = 1;
                        } else if (percent > 20) {
                            percent = 20;
                        }
                        sSavingPercent = percent;
                        break;
                    case 1:
                        String pkgName = item.getString("PkgName", null);
                        if (!TextUtils.isEmpty(pkgName)) {
                            Cursor cur = null;
                            try {
                                int reason = getEventReason(item.getInt("Reason", -1));
                                SmartPowerSQLiteOpenHelper helper = SmartPowerSQLiteOpenHelper.getInstance();
                                SQLiteDatabase db = helper.getWritableDatabase();
                                // Only the first matching row is read, so the package column
                                // serves as a key by convention.
                                cur = db.query("abnormal_event", null, SMART_DB_COL_PKG + "=?", new String[] { pkgName }, null, null, null);
                                if(cur != null && cur.moveToFirst()) {
                                    int idIndex = cur.getColumnIndex("_id");
                                    int countIndex = cur.getColumnIndex("count");
                                    int reasonIndex = cur.getColumnIndex("reason");
                                    int showIndex = cur.getColumnIndex("show");
                                    int stateIndex = cur.getColumnIndex("state");
                                    int id = cur.getInt(idIndex);
                                    int count = cur.getInt(countIndex);
                                    // Reason bits accumulate: a stored 2 plus a raw reason 0 (bit
                                    // 1) gives 3, and count rises by one.
                                    reason |= cur.getInt(reasonIndex);
                                    count++;
                                    ContentValues values = new ContentValues();
                                    values.put("_id", id);
                                    values.put(SMART_DB_COL_PKG, pkgName);
                                    values.put("count", count);
                                    values.put("time", curTime);
                                    values.put("state", cur.getInt(stateIndex));
                                    values.put("reason", reason);
                                    values.put("show", cur.getInt(showIndex));
                                    // Passing the existing _id makes replace overwrite that row in
                                    // place, carrying state and show over and refreshing time.
                                    helper.replace("abnormal_event", null, values);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put(SMART_DB_COL_PKG, pkgName);
                                    values.put("count", 1);
                                    values.put("time", curTime);
                                    values.put("state", 1);
                                    values.put("reason", reason);
                                    // show starts at Integer.MAX_VALUE, the same value as the
                                    // column default.
                                    values.put("show", Integer.MAX_VALUE);
                                    helper.insert("abnormal_event", null, values);
                                    // Resets mAbnormalPkgNum to -1 only when a package appears for
                                    // the first time.
                                    mAbnormalPkgNum = -1;
                                }
                            }catch (Exception e) {
                                Log.e("SmartBatteryManager", "", e);
                            } finally {
                                if (cur != null) {
                                    cur.close();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }catch (Exception e) {
                Log.e("SmartBatteryManager", "", e);
            }
        }
        // Runs once after the whole batch. updateData won't start another type 0 fetch here,
        // because sState is no longer -2.
        if (stateChange) {
            updateData();
        }
    }
    
    /**
     * Must match the package column created by SmartPowerSQLiteOpenHelper.
     */
    private static final String SMART_DB_COL_PKG = "package";
    
    /**
     * Turns the service's reason code into a bit flag so several reasons can be OR-ed into one
     * row: 0 becomes 1, 1 becomes 2, 3 becomes 4 and 4 becomes 8. Any other code, including a
     * missing -1, maps to 0 and adds no bit.
     */
    private static int getEventReason(int reason) {
        int ret = 0;
        switch (reason) {
        case 1:
            ret = 2;
            break;
        case 3:
            ret = 4;
            break;
        case 0:
            ret = 1;
            break;
        case 4:
            ret = 8;
            break;
        }
        return ret;
    }
    
    public static int getSavingPercent() {
        final long curTime = SystemClock.elapsedRealtime();
        // Refetches when there has been no fetch yet, when the data is older than 60 seconds, or
        // when the clock reads earlier than the stored time. Otherwise it returns the cached
        // value, which lies in 1 to 20 once a type 0 event has arrived and is 0 before that.
        if (sLastGetInfoTime == -1 || curTime > sLastGetInfoTime + 60000 ||
            curTime < sLastGetInfoTime) {
            getDataFromService(0);
        }
        return sSavingPercent;
    }
}
