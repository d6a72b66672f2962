/*
 * Applies stored power-saving modes to the device's airplane, data, Wi-Fi, GPS, Bluetooth, sync,
 * feedback, screen and rotation settings, and schedules daily on/off windows for them.
 * switchingMode reads one row from the Modes provider by id and passes its columns to
 * switchingEverything, which calls each setter in a fixed order. The getCurrent* methods read the
 * same settings back, mostly as 0/1. Smart-low and timed saving are coordinated through static
 * flags on PowerSaveModeActivity: opening smart-low cancels the timed window, and shutting it
 * re-applies the saved current mode and re-arms the timer if its preference is on. Preferences
 * live in the private "powermanager" SharedPreferences file, which every instance shares.
 */
package com.talletia.powersavemode.power;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.talletia.powersavemode.common.porting.PortContext;
import com.talletia.powersavemode.common.porting.PortSetting;
import com.talletia.powersavemode.common.utils.XmlParseUtils;

import java.util.Calendar;

public class SwitchTools {

  /**
   * Fallback values for preference lookups; in this class ShutSmartLow reads
   * DEF_TimingSaveElectSwitch when "timing_save_electricity_switch" has never been written.
   */
  public static boolean DEF_SLowSwitch = false;
  public static boolean DEF_TimingSaveElectSwitch = false;
  public static boolean DEF_DoNotDisturbSwitch = false;
  public static boolean DEF_SLowBasenet = true;
  public static boolean DEF_STimeBasenet = true;
  public static int DEF_AutoCheckDay = 2;
  public static int DEF_AutoVirusScanDay = 2;
  public static int DEF_AutoNetTrafficAdjustDay = 2;

  private Context mContext;
  private ContentResolver mContentResolver;
  private SharedPreferences sp;
  /**
   * The row order of an unfiltered query on this provider defines the "position" that getPosition
   * and convertPositionToName translate between.
   */
  private Uri MODE_BASE_URI = Modes.ModeColumns.CONTENT_URI;
  private boolean gps_break = false;
  private boolean netdata_break = false;
  private WifiManager wifiManager;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Single editor reused for writes; ShutTimingSaveElectricity commits through it synchronously.
   */
  private SharedPreferences.Editor editor;
  /**
   * Assigned only by getCurrentFeedBackState when profile mode is on; setFeedback updates whatever
   * profile this points at, so the profile write depends on an earlier read.
   */
  private Uri modifyUri;
  private Uri profileUri = Uri.parse("content://settings/profile");
  /**
   * Static, so the last id passed to switchingMode is shared by every SwitchTools instance.
   */
  private static int sCurMode = -1;

  /**
   * Holds the application context rather than the caller's, so a long-lived instance does not keep
   * an activity alive.
   */
  public SwitchTools(Context context) {
    mContext = context.getApplicationContext();
    mContentResolver = mContext.getContentResolver();
    sp = mContext.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
    editor = sp.edit();
    wifiManager = (WifiManager) (mContext.getSystemService(Context.WIFI_SERVICE));
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Pads picker values to two digits, e.g. 7 becomes "07" and 12 stays "12".
   */
  public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
    final StringBuilder mBuilder = new StringBuilder();
    final java.util.Formatter mFmt = new java.util.Formatter(mBuilder);
    final Object[] mArgs = new Object[1];
    public String format(int value) {
      mArgs[0] = value;
      // One StringBuilder is shared across calls, so it must be cleared; without this, formatting
      // 7 and then 12 would return "0712".
      mBuilder.delete(0, mBuilder.length());
      mFmt.format("%02d", mArgs);
      return mFmt.toString();
    }
  };

  /**
   * Records the id before querying, so sCurMode changes even when no row has that id; in that case
   * moveToFirst fails and no setting is touched.
   */
  public void switchingMode(int id) {
    sCurMode = id;
    Cursor cr = null;
    try {
      cr = mContentResolver.query(Modes.ModeColumns.CONTENT_URI, null, "_id=?", new String[] {String.valueOf(id)},
          null);
      if (cr != null) {
        if (cr.moveToFirst()) {
          int basenet = cr.getInt(cr.getColumnIndexOrThrow("base_net"));
          int netdata = cr.getInt(cr.getColumnIndexOrThrow("net_data"));
          int wifi = cr.getInt(cr.getColumnIndexOrThrow("wifi"));
          int gps = cr.getInt(cr.getColumnIndexOrThrow("gps"));
          int timeout = cr.getInt(cr.getColumnIndexOrThrow("timeout"));
          int brightness = cr.getInt(cr.getColumnIndexOrThrow("brightness"));
          int brightnessAutomatic = cr.getInt(cr.getColumnIndexOrThrow("brightness_auto"));
          int feedback = cr.getInt(cr.getColumnIndexOrThrow("feedback"));
          int bluetooth = cr.getInt(cr.getColumnIndexOrThrow("bluetooth"));
          int sync = cr.getInt(cr.getColumnIndexOrThrow("sync"));
          int rotate = cr.getInt(cr.getColumnIndexOrThrow("rotate"));

          // Argument order follows switchingEverything's parameter list, not the order the columns
          // were read above.
          switchingEverything(basenet, netdata, wifi, gps, bluetooth, sync, feedback, brightness,
              brightnessAutomatic, timeout, rotate);

        }

      }

    } finally {
      if (cr != null) {
        cr.close();
      }

    }

  }

  /**
   * Returns the mode_name of the row at the given index of the unfiltered mode query; position
   * must be a valid row index in that cursor.
   */
  public String convertPositionToName(int position) {
    Log.w("SwitchTools", "converetPositionToId Enter: position = " + position);
    Cursor cr = mContentResolver.query(MODE_BASE_URI, null, null, null, null);
    cr.moveToPosition(position);
    String name = cr.getString(cr.getColumnIndexOrThrow("mode_name"));
    cr.close();
    return name;
  }

  /**
   * Linear scan over all mode ids in provider order; e.g. ids 1,2,4,5 with id 4 give 2. An id that
   * is absent, or a null cursor, yields the fallback 3.
   */
  public int getPosition(int id) {
    int position = 3;
    Cursor cr = mContentResolver.query(MODE_BASE_URI, new String[] {"_id"}, null, null,
        null);
    if (cr != null) {
      for (int i = 0; i < cr.getCount(); i++) {
        if (cr.moveToNext()) {
          if (id == cr.getInt(cr.getColumnIndexOrThrow("_id"))) {
            position = i;
            break;
          }
        }
      }
      cr.close();
    }
    return position;
  }

  
  /**
   * Does nothing unless canStartSmartLowMode allows it. On the first entry it stops timed saving
   * before raising the smart-low flag, then applies the low mode. Because the flag is still false
   * at that point, ShutTimingSaveElectricity may re-apply the current mode first, which the low
   * mode then overwrites.
   */
  public void OpenSmartLow() {
      if (true == PowerSaveModeActivity.canStartSmartLowMode()) {
        //don't change the order !, canStartSmartLowMode != isSmartLowModeStart
        if (!PowerSaveModeActivity.isSmartLowModeStart()) {
            ShutTimingSaveElectricity();
            PowerSaveModeActivity.setSmartLowModeStart(true);  
        }
        // Runs on every allowed call, even when smart-low was already on, so the low mode is
        // re-applied each time.
        executeChooseModeLow();
      }
    
  }
 
  public void ShutSmartLow() {
    
    // The flag is cleared before re-applying the current mode and re-arming the timer, because
    // OpenTimerOfTimingSaveElectricity may immediately broadcast the window start if now is inside
    // it.
    if (true == PowerSaveModeActivity.isSmartLowModeStart()) {
      PowerSaveModeActivity.setSmartLowModeStart(false);
      //Execute current selected mode while shutting the smart mode
      executeCurrentMode();
      //SamrtLow has higer priority, requires start this timer after shutting SmartLow
      boolean sTimeSwitch = sp.getBoolean("timing_save_electricity_switch", DEF_TimingSaveElectSwitch);
      if (true == sTimeSwitch) {
        OpenTimerOfTimingSaveElectricity();  
      }

    }
  }

  /**
   * Re-arms the window without announcing its end when now is outside it.
   */
  public void OpenTimerOfTimingSaveElectricity() {
    OpenTimerOfTimingSaveElectricity(false);
  }

  /**
   * Builds today's start and end times from preferences (default 23:00 to 07:00) and compares them
   * with now. If now is inside the window, it broadcasts the start action at once and pushes the
   * next start alarm a day ahead. Both alarms then repeat every 24 hours. Example for 23:00-07:00
   * at 02:00: start is broadcast, the start alarm stays at today 23:00 and the end alarm at today
   * 07:00. At 12:00 nothing is sent unless asked, with the start alarm at today 23:00 and the end
   * alarm at tomorrow 07:00.
   */
  public void OpenTimerOfTimingSaveElectricity(boolean needSendIntent) {
    Log.w("SwitchTools", "OpenSmartTime Enter");
    int fHour = sp.getInt("timing_save_electricity_from_hour", 23);
    int fMinute = sp.getInt("timing_save_electricity_from_minute", 0);

    int tHour = sp.getInt("timing_save_electricity_to_hour", 7);
    int tMinute = sp.getInt("timing_save_electricity_to_minute", 0);

    Calendar cn = Calendar.getInstance();
    Calendar cf = Calendar.getInstance();
    Calendar ct = Calendar.getInstance();

    cf.set(Calendar.HOUR_OF_DAY, fHour);
    cf.set(Calendar.MINUTE, fMinute);
    ct.set(Calendar.HOUR_OF_DAY, tHour);
    ct.set(Calendar.MINUTE, tMinute);
    cf.set(Calendar.SECOND, 0);
    ct.set(Calendar.SECOND, 0);

    long ntime = cn.getTimeInMillis();
    long ftime = cf.getTimeInMillis();
    long ttime = ct.getTimeInMillis();
    long orgttime = ttime;
    long amftime = cf.getTimeInMillis();
    long amttime = ct.getTimeInMillis();
    Intent fIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.from");
    // Both PendingIntents use request code 0 and flags 0 and differ only by action, so
    // ShutTimingSaveElectricity can rebuild equal ones and cancel these alarms.
    PendingIntent pfIntent = PendingIntent.getBroadcast(mContext, 0, fIntent, 0);
    Intent tIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.to");
    PendingIntent ptIntent = PendingIntent.getBroadcast(mContext, 0, tIntent, 0);

    // A start time no later than the end time means the window lies within one day, e.g.
    // 07:00-23:00.
    if (ftime <= ttime) {
      Log.e("test", "Enter 7:00 --- 23:00 mode");
      if (ntime >= ftime && ntime <= ttime) {
        Log.i("test", "f<n<t");
        mContext.sendBroadcast(fIntent);
        // The start was just delivered by hand, so the start alarm's first run moves to tomorrow
        // while the end alarm stays at today's end time.
        amftime += AlarmManager.INTERVAL_DAY;
      } else {
        // Outside the window, the end action is broadcast only on request, so a receiver can undo
        // an active window.
        if(true == needSendIntent) {
          mContext.sendBroadcast(tIntent);
        }
        if (ntime < ftime) {
          Log.i("test", "n<f");
        } else if (ntime > ttime) {
          Log.i("test", "n>t");
          // Both times of today have already passed, so both first alarms move to tomorrow; before
          // the start, both stay today.
          amftime += AlarmManager.INTERVAL_DAY;
          amttime += AlarmManager.INTERVAL_DAY;
        }

      }
    } else {
      Log.e("test", "Enter 23:00 --- 7:00 mode");
      // Overnight window: the end belongs to the following day, e.g. 23:00 today to 07:00
      // tomorrow.
      amttime += AlarmManager.INTERVAL_DAY;
      // After today's start, e.g. 23:30, the window is active: the start is sent and the next
      // start alarm moves to tomorrow 23:00, leaving the end at tomorrow 07:00.
      if (ntime >= ftime) {
        Log.i("test", "f<n<t++++1");
        mContext.sendBroadcast(fIntent);
        amftime += AlarmManager.INTERVAL_DAY;

      }  else if (ntime <= orgttime) {
        Log.i("test", "n<t");
        // Before today's end, e.g. 02:00, we are in the tail of last night's window, so the end
        // alarm returns to today 07:00.
        amttime -= AlarmManager.INTERVAL_DAY;
        mContext.sendBroadcast(fIntent);

      } else {
        Log.i("test", "t<n<f");
        if(true == needSendIntent) {
          mContext.sendBroadcast(tIntent);
        }
      }
    }
    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    // Clears existing alarms for both actions before arming the new first-run times.
    am.cancel(pfIntent);
    am.cancel(ptIntent);
    am.setRepeating(AlarmManager.RTC_WAKEUP, amftime, AlarmManager.INTERVAL_DAY, pfIntent);
    am.setRepeating(AlarmManager.RTC_WAKEUP, amttime,  AlarmManager.INTERVAL_DAY, ptIntent);

  }

  /**
   * Always clears smart_time_going and cancels both window alarms. The current mode is re-applied
   * silently only when smart-low is not running, since smart-low then owns the settings, and only
   * if timed saving had been marked started. The shutdown notice toast appears only while its flag
   * is set, and the flag is cleared so it shows once.
   */
  public void ShutTimingSaveElectricity() {
    editor.putBoolean("smart_time_going", false).commit();
    AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    Intent fIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.from");
    Intent tIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.to");
    PendingIntent pfIntent = PendingIntent.getBroadcast(mContext, 0, fIntent, 0);
    PendingIntent ptIntent = PendingIntent.getBroadcast(mContext, 0, tIntent, 0);
    am.cancel(pfIntent);
    am.cancel(ptIntent);

    if (!PowerSaveModeActivity.isSmartLowModeStart()) {
      if (true == PowerSaveModeActivity.isTimingSaveElectricityStart()) {
        PowerSaveModeActivity.setTimingSaveElectricityStart(false);
        //Execute current selected mode while shutting the smart mode, no Toast prompt  
        executeCurrentModeWithoutToast();
        if (true == PowerSaveModeActivity.isTimingSaveElectricityStartToastShow()) {
          PowerSaveModeActivity.setTimingSaveElectricityStartToastShow(false);
          Toast.makeText(mContext, R.string.power_mode_smart_switch_bar_shut_notice,
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  
  /**
   * Same window arithmetic as OpenTimerOfTimingSaveElectricity, using the do-not-disturb
   * preference keys and actions. There is no explicit cancel; setRepeating with an equal
   * PendingIntent replaces the alarm already scheduled for it.
   */
  public void OpenTimerOfDoNotDisturb(boolean needSendIntent) {
      Log.w("SwitchTools", "OpenSmartTime Enter");
      int fHour = sp.getInt("at_night_do_not_disturb_from_hour", 23);
      int fMinute = sp.getInt("at_night_do_not_disturb_from_minute", 0);

      int tHour = sp.getInt("at_night_do_not_disturb_to_hour", 7);
      int tMinute = sp.getInt("at_night_do_not_disturb_to_minute", 0);

      Calendar cn = Calendar.getInstance();
      Calendar cf = Calendar.getInstance();
      Calendar ct = Calendar.getInstance();

      cf.set(Calendar.HOUR_OF_DAY, fHour);
      cf.set(Calendar.MINUTE, fMinute);
      ct.set(Calendar.HOUR_OF_DAY, tHour);
      ct.set(Calendar.MINUTE, tMinute);
      cf.set(Calendar.SECOND, 0);
      ct.set(Calendar.SECOND, 0);

      long ntime = cn.getTimeInMillis();
      long ftime = cf.getTimeInMillis();
      long ttime = ct.getTimeInMillis();
      long orgttime = ttime;
      long amftime = cf.getTimeInMillis();
      long amttime = ct.getTimeInMillis();
      Intent fIntent = new Intent("com.talletia.powermanager.atnightdonotdisturb.from");
      PendingIntent pfIntent = PendingIntent.getBroadcast(mContext, 0, fIntent, 0);
      Intent tIntent = new Intent("com.talletia.powermanager.atnightdonotdisturb.to");
      PendingIntent ptIntent = PendingIntent.getBroadcast(mContext, 0, tIntent, 0);

      if (ftime <= ttime) {
        Log.e("test", "Enter 7:00 --- 23:00 mode");
        if (ntime >= ftime && ntime <= ttime) {
          Log.i("test", "f<n<t");
          mContext.sendBroadcast(fIntent);
          amftime += AlarmManager.INTERVAL_DAY;
        } else {
          if(true == needSendIntent) {
            mContext.sendBroadcast(tIntent);
          }
          if (ntime < ftime) {
            Log.i("test", "n<f");
          } else if (ntime > ttime) {
            Log.i("test", "n>t");
            amftime += AlarmManager.INTERVAL_DAY;
            amttime += AlarmManager.INTERVAL_DAY;
          }

        }
      } else {
        Log.e("test", "Enter 23:00 --- 7:00 mode");
        amttime += AlarmManager.INTERVAL_DAY;
        if (ntime >= ftime) {
          Log.i("test", "f<n<t++++1");
          mContext.sendBroadcast(fIntent);
          amftime += AlarmManager.INTERVAL_DAY;

        }  else if (ntime <= orgttime) {
          Log.i("test", "n<t");
          amttime -= AlarmManager.INTERVAL_DAY;
          mContext.sendBroadcast(fIntent);

        } else {
          Log.i("test", "t<n<f");
          if(true == needSendIntent) {
            mContext.sendBroadcast(tIntent);
          }
        }
      }
      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      am.setRepeating(AlarmManager.RTC_WAKEUP, amftime, AlarmManager.INTERVAL_DAY, pfIntent);
      am.setRepeating(AlarmManager.RTC_WAKEUP, amttime,  AlarmManager.INTERVAL_DAY, ptIntent);

    }

  
  /**
   * Returns 1 when airplane mode is off and 0 when it is on; a missing setting counts as airplane
   * mode on, so 0.
   */
  public int getCurrentBaseNetState() {
    int basenet_state = 1;
    int airplane_mode_on;
    try {
      airplane_mode_on = Settings.System.getInt(mContentResolver, Settings.Global.AIRPLANE_MODE_ON);
    } catch (Settings.SettingNotFoundException e) {
      Log.w("SwitchTools", "Settings: AirPlaneMode Setting Not Found Exception");
      airplane_mode_on = 1;
    }
    if (airplane_mode_on == 1) {
      basenet_state = 0;
    }
    Log.w("SwitchTools", "getCurrentBaseNetState: BASENET STATE = " + basenet_state);
    return basenet_state;
  }

  /**
   * Returns the raw "mobile_data" value, or 1 when the setting does not exist.
   */
  public int getCurrentNetDataState() {
    int netdata_state = 1;
    try {
      netdata_state = Settings.Secure.getInt(mContentResolver, "mobile_data");
    } catch (Settings.SettingNotFoundException e) {
      Log.w("SwitchTools", "netData Exception: SettingNotFound");
      e.printStackTrace();
    }
    Log.w("SwitchTools", "getCurrentNetDataState: NETDATA STATE = " + netdata_state);
    return netdata_state;
  }

  public int getCurrentWifiState() {
    int wifi_state;
    // isWifiEnabled is true only in the fully enabled state, so enabling or disabling reports 0.
    if (wifiManager.isWifiEnabled()) {
      wifi_state = 1;
    } else {
      wifi_state = 0;
    }
    Log.w("SwitchTools", "getCurrentWifiState: WIFI STATE = " + wifi_state);
    return wifi_state;
  }

  /*
   * Reports 1 only when "gps" is the sole allowed location provider.
   */
  public int getCurrentGpsState() {
    int gps_state = 0;
    String gps = Settings.Secure.getString(mContentResolver,
        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    // Exact string match, so a list such as "gps,network" gives 0.
    if (gps.equals("gps")) {
      gps_state = 1;
      Log.w("SwitchTools", "getCurrentGPSState: GPS STATE = 1");
    } else {
      Log.w("SwitchTools", "getCurrentGPSState: GPS STATE = 0");
    }
    return gps_state;
  }

  /**
   * Screen-off timeout in milliseconds as stored, or -1 when unset.
   */
  public int getCurrentTimeout() {
    int timeout = Settings.System.getInt(mContentResolver,
        Settings.System.SCREEN_OFF_TIMEOUT, -1);
    Log.w("SwitchTools", "getCurrentTimeout: TIMEOUT = " + timeout);
    return timeout;

  }

  /**
   * Raw brightness value, or -1 when unset.
   */
  public int getCurrentBrightnessValue() {
    int brightness_value = Settings.System.getInt(mContentResolver,
        Settings.System.SCREEN_BRIGHTNESS, -1);
    Log.w("SwitchTools", "getCurrentBrightnessValue: BRIGHTNESS VALUE = " + brightness_value);

    return brightness_value;
  }

  /**
   * Brightness mode as stored, or -1 when unset.
   */
  public int getCurrentBrightnessAutomatic() {
    int brightness_automatic = Settings.System.getInt(mContentResolver,
        Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    Log.w("SwitchTools",
        "getCurrentBrightnessAutomatic: BRIGHTNESS AUTOMATIC = " + brightness_automatic);
    return brightness_automatic;
  }

  public int getCurrentBluetoothState() {
    int bluetooth_state = 0;
    try {
      // Any exception, such as a null adapter on a device without Bluetooth, leaves the result at
      // 0.
      bluetooth_state = bluetoothAdapter.isEnabled() ? 1 : 0;
    } catch (Exception e) {
      e.printStackTrace();
    }

    Log.w("SwitchTools", "getCurrentBluetoothState: BlUETOOTH STATE = " + bluetooth_state);

    return bluetooth_state;
  }

  public int getCurrentSyncState() {
    int sync_state = 0;
    // Reflects the global auto-sync switch, not any single account.
    boolean sync = ContentResolver.getMasterSyncAutomatically();
    if (sync) {
      sync_state = 1;
      Log.w("SwitchTools", "getCurrentSyncState: SYNC STATE = 1");
    } else {
      Log.w("SwitchTools", "getCurrentSyncState: SYNC STATE = 0");
    }
    return sync_state;
  }

  public int getCurrentRotateState() {
    int rotate_state;
    // Any non-zero rotation value counts as 1.
    if ((Settings.System.getInt(mContentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)) == 0) {
      rotate_state = 0;
    } else {
      rotate_state = 1;
    }
    return rotate_state;
  }

  /**
   * In profile mode the value comes from the "hapticfeedback" column of the active profile's row,
   * whose id is the "current_profile" system setting (default 0). Otherwise it is the system
   * haptic setting, or -1 when unset.
   */
  public int getCurrentFeedBackState() {
    int feedback_state;
    boolean profileStart = sp.getBoolean("is_use_profile_mode", false);
    if (profileStart) {
      Cursor cr = mContentResolver.query(Settings.System.CONTENT_URI, null, null, null, null);
      cr.moveToNext();
      int profileId = Settings.System.getInt(mContentResolver,
          "current_profile", 0);

      Log.e("SwitchTools", "getCurrentFeedbackState!!!!!!!!!!: Current ProfileId = " + profileId);
      // Side effect: this is the row setFeedback later updates; e.g. profile 2 appends "2" to
      // profileUri.
      modifyUri = Uri.withAppendedPath(profileUri, String.valueOf(profileId));
      cr.close();
      cr = mContentResolver.query(modifyUri, null, null, null, null);
      cr.moveToNext();
      feedback_state = cr.getInt(cr.getColumnIndexOrThrow("hapticfeedback"));
      cr.close();
    } else {
      feedback_state = Settings.System.getInt(mContentResolver,
          Settings.System.HAPTIC_FEEDBACK_ENABLED,
          -1);
    }
    Log.w("SwitchTools", "getCurrentFeedBackState = " + feedback_state);
    return feedback_state;
  }

  public void executeCurrentMode() {
    // Falls back to mode id 4 when no current mode has been saved.
    int currentId = sp.getInt("current_mode_id", 4);
    Log.w("SwitchTools", "After Shut SmartTime executeCurrentMode: currentId = " + currentId);
    switchingMode(currentId);
    // The toast name is found by mapping id to row position to name; an id absent from the
    // provider maps to position 3, and that row's name is shown.
    Toast.makeText(mContext, convertPositionToName(getPosition(currentId)),
        Toast.LENGTH_SHORT).show();
  }

  public void executeCurrentModeWithoutToast() {
    int currentId = sp.getInt("current_mode_id", 4);
    switchingMode(currentId);
  }
  
  /*
   * 1: airplane mode off, otherwise airplane mode on
   */
  private void setBaseNet(int BaseNet) {
    // On API 18 and above a switch request is broadcast with enable=true meaning airplane on, i.e.
    // BaseNet other than 1. Below that the setting is written before the standard change
    // broadcast, so receivers read the new value.
    if (Build.VERSION.SDK_INT >= 18)
    {
      try {
        Intent intent = new Intent("android.intent.action.AIRPLANEMODE_SWITCH");
        intent.putExtra("enable", BaseNet != 1 ? true : false);
        mContext.sendBroadcast(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else
    {
      try {
        PortSetting.Global.putInt(mContentResolver, Settings.Global.AIRPLANE_MODE_ON, BaseNet == 1 ? 0
            : 1);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", BaseNet != 1 ? true : false);
        PortContext.sendBroadcastAsUser(mContext, intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /*
   * 2: leave unchanged, 1: enable, otherwise disable
   */

  public void setNetData(int NetData) {
    // Mobile data is left untouched both for the value 2 and whenever isSecurityTestVersion
    // reports true.
    if (NetData != 2 && !XmlParseUtils.isSecurityTestVersion()) {
      setRelNetData(NetData);
    }

  }

  public void setRelNetData(int netData) {
    try {
      TelephonyManager tm = (TelephonyManager) mContext
          .getSystemService(Context.TELEPHONY_SERVICE);
      // Any value other than 1, e.g. 0 or 3, disables mobile data.
      tm.setDataEnabled(netData == 1 ? true : false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void setWifi(int Wifi) {
    try {
      // Any value other than 1 turns Wi-Fi off.
      wifiManager.setWifiEnabled(Wifi == 1 ? true : false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setGps(int Gps) {
    try {
      // Only the "gps" provider is toggled; other location providers keep their state.
      Settings.Secure.setLocationProviderEnabled(mContentResolver, "gps", Gps == 1 ? true : false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*
   * 1: enable, 0: disable, other values leave it unchanged
   */

  public void setBluetooth(int Bluetooth) {
    try {
      if (Bluetooth == 1) {
        bluetoothAdapter.enable();
      } else if (Bluetooth == 0) {
        bluetoothAdapter.disable();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void setSync(int Sync) {
    try {
      // Any value other than 1 turns global auto-sync off.
      ContentResolver.setMasterSyncAutomatically(Sync == 1 ? true : false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
    /**
     * Writes the active profile's row first and then the system setting, in separate try blocks,
     * so a failed profile update still lets the system value be written. Any value other than 1 is
     * stored as 0.
     */
    private void setFeedback(int Feedback) {
    try{	    	
      ContentValues cv = new ContentValues();
      cv.put("hapticfeedback", Feedback == 1 ? 1 : 0);
      mContentResolver.update(modifyUri, cv, null, null);
    }catch (Exception e) {
        e.printStackTrace();
      }
    try{
      Settings.System.putInt(mContentResolver,Settings.System.HAPTIC_FEEDBACK_ENABLED,
              Feedback == 1 ? 1 : 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    
    /**
     * Brightness is written as given, while the mode is normalized to 1 or 0. The explicit change
     * notification on the brightness URI runs after both writes, so observers read the new pair.
     */
    private void setBrightness(int Brightness,int BrightnessAutomatic) {
      /*
       * int BrightnessAutomatic 1->automatic, otherwise manual
       */
      int bright_automatic = BrightnessAutomatic == 1 ? 1 : 0;
      try{
        Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, Brightness);
        Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            bright_automatic);
        mContentResolver.notifyChange(
            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Stores the mode's timeout unchanged, in the milliseconds the setting uses.
     */
    private void setTimeout(int Timeout) {
      try{
        Settings.System.putInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT, Timeout);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Stores the mode's value unchanged, so only 0 disables auto-rotation.
     */
    private void setRotate(int Rotate) {
      try{
        Settings.System.putInt(mContentResolver, Settings.System.ACCELEROMETER_ROTATION, Rotate);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  /**
   * Applies every setting of a mode in a fixed order. Each setter catches its own exceptions, so
   * one failure does not stop the ones after it. Brightness needs two columns because value and
   * mode are written together.
   */
  private void switchingEverything(int BaseNet, int NetData, int Wifi,
      int Gps, int Bluetooth, int Sync, int Feedback, int Brightness,
      int BrightnessAutomatic, int Timeout, int Rotate) {
    setBaseNet(BaseNet);
    setNetData(NetData);
    setWifi(Wifi);
    setGps(Gps);
    setBluetooth(Bluetooth);
    setSync(Sync);
    setFeedback(Feedback);
    setTimeout(Timeout);
    setBrightness(Brightness,BrightnessAutomatic);
    setRotate(Rotate);
  }

  public void executeChooseMode() {
    // The stored value is offset by one to form a mode id; with nothing stored, 0 gives id 1.
    switchingMode(this.sp.getInt("choosemode", 0) + 1);
  }
  
  public void executeChooseModeLow() {
    // Same offset as executeChooseMode but for the smart-low choice; with nothing stored this
    // applies id 1.
    switchingMode(this.sp.getInt("choosemodeLow", 0) + 1);
  }

  public void executeChooseInterceptMode() {
    switch(this.sp.getInt("donotdisturbsetting", 0)) {
    }
  }

  public void executeCurrentInterceptMode() {
    
  }
}
