/*
 * Re-arms two daily schedules from hour and minute values in the "powermanager" preferences: a
 * timed power-saving window and a night do-not-disturb window. onReceive checks each feature's
 * switch and calls that feature's reset method. Each reset method places today's from and to times
 * against the current time. It then broadcasts the from or to action at once, depending on whether
 * now lies inside the window. Finally it sets two daily repeating RTC_WAKEUP alarms that fire
 * those same actions at the next boundaries.
 */
package com.talletia.powersavemode.power;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/**
 * The only constructor takes a Context, and the preferences, broadcasts and alarms all use that
 * context rather than the one passed to onReceive.
 */
public class TimerReceiver extends BroadcastReceiver
{
	private Context mContext;
	/**
	 * Preferences opened once in the constructor; values are read again on every broadcast, so
	 * preference changes take effect on the next receive.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private String tag = "Timer Receiver";

    public TimerReceiver(Context context) {
        mContext = context;
    	sp = context.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	@Override
    public void onReceive(Context context, Intent intent) {
		Log.w(tag, "TimerReceiver onReceive Enter!");
	    String action = intent.getAction();
	    Log.w(tag, "Action = " + action);

	    boolean SmartLowSwitch = sp.getBoolean("smart_low_switch", SwitchTools.DEF_SLowSwitch);
	    boolean TimingSaveElectricitySwitch = sp.getBoolean("timing_save_electricity_switch",
                SwitchTools.DEF_TimingSaveElectSwitch);
        boolean DoNotDisturbSwitch = sp.getBoolean("do_not_disturb_switch",
                SwitchTools.DEF_DoNotDisturbSwitch);
        boolean SmartLowGoing = sp.getBoolean("smart_low_going", false);
	    Log.w(tag, "SmartLowSwitch = " + SmartLowSwitch + "; TimingSaveElectricitySwitch = " + TimingSaveElectricitySwitch);
	    // The power-saving timer is re-armed only when its switch is on and smart_low_going is
	    // false; otherwise any alarms set earlier stay as they were.
	    if (TimingSaveElectricitySwitch && !SmartLowGoing) {
            Log.w(tag, "Enter if should Reset Timer");
            resetTimingSaveElectricityTimer();
	    }
	    // Checked independently of the power-saving switch, so both timers can be re-armed by one
	    // broadcast.
	    if (DoNotDisturbSwitch) {
	        resetDoNotDisturbTimer();
	    }
    }

    /**
     * With no stored values the window defaults to 23:00 to 07:00.
     */
    private void resetTimingSaveElectricityTimer() {
        Log.w("SmartUtils", "resetTimer Enter");
        int fHour = sp.getInt("timing_save_electricity_from_hour", 23);
        int fMinute = sp.getInt("timing_save_electricity_from_minute", 0);
        int tHour = sp.getInt("timing_save_electricity_to_hour", 7);
        int tMinute = sp.getInt("timing_save_electricity_to_minute", 0);
        Calendar cn = Calendar.getInstance();
        Calendar cf = Calendar.getInstance();
        Calendar ct = Calendar.getInstance();
        Log.e(tag, "test before set: ntime = " + cn.getTimeInMillis() + "; ftime = " + cf.getTimeInMillis() + "; ttime = " + ct.getTimeInMillis());
        // Only hour, minute and second are changed, so cf and ct keep today's date and the current
        // milliseconds; every comparison below is against today's from and to moments.
        cf.set(Calendar.HOUR_OF_DAY, fHour);
        cf.set(Calendar.MINUTE, fMinute);
        ct.set(Calendar.HOUR_OF_DAY, tHour);
        ct.set(Calendar.MINUTE, tMinute);
        cf.set(Calendar.SECOND, 0);
        ct.set(Calendar.SECOND, 0);
        Log.e(tag, "test after set: ntime = " + cn.getTimeInMillis() + "; ftime = " + cf.getTimeInMillis() + "; ttime = " + ct.getTimeInMillis());

        Log.e(tag, "test fhour = " + cf.get(Calendar.HOUR_OF_DAY) + "; fminute = " + cf.get(Calendar.MINUTE));
        Log.e(tag, "test thour = " + ct.get(Calendar.HOUR_OF_DAY) + "; tminute = " + ct.get(Calendar.MINUTE));
        Log.e(tag, "test nhour = " + cn.get(Calendar.HOUR_OF_DAY) + "; nminute = " + cn.get(Calendar.MINUTE));
        long ntime = cn.getTimeInMillis();
        long ftime = cf.getTimeInMillis();
        long ttime = ct.getTimeInMillis();
        // orgttime keeps today's to time, because the overnight branch shifts amttime by a day
        // before the ntime <= orgttime test.
        long orgttime = ttime;
        long amftime = cf.getTimeInMillis();
        long amttime = ct.getTimeInMillis();
        Intent fIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.from");
        // Both PendingIntents use request code 0 but differ by action, so they stay separate; a
        // later setRepeating with the same PendingIntent replaces its earlier alarm instead of
        // adding one.
        PendingIntent pfIntent = PendingIntent.getBroadcast(mContext, 0, fIntent, 0);
        Intent tIntent = new Intent("com.talletia.powermanager.timingsaveelectricity.to");
        PendingIntent ptIntent = PendingIntent.getBroadcast(mContext, 0, tIntent, 0);
        Log.e(tag, "ftime = " + ftime + "; ttime = " + ttime + "; ntime = " + ntime);
        // Same-day window, which includes from equal to to. Example 07:00 to 23:00: at 12:00 from
        // is broadcast, the from alarm moves to tomorrow 07:00 and the to alarm stays at today
        // 23:00. At 06:00 to is broadcast and both alarms stay today. At 23:30 to is broadcast and
        // both move to tomorrow.
        if (ftime <= ttime) {  // 7:00 -- 23:00
            Log.e(tag, "Enter 7:00 --- 23:00 mode");
            if (ntime >= ftime && ntime <= ttime) {
                Log.i(tag, "f<n<t");
                mContext.sendBroadcast(fIntent);
                amftime += AlarmManager.INTERVAL_DAY;
            } else {
                mContext.sendBroadcast(tIntent);
                if (ntime < ftime) {
                    Log.i(tag, "n<f");
                } else if (ntime > ttime) {
                    Log.i(tag, "n>t");
                    amftime += AlarmManager.INTERVAL_DAY;
                    amttime += AlarmManager.INTERVAL_DAY;
                }
            }
        } else {  // 23:00 -- 7:00
            // Overnight window, with from later than to on the same date. Example 23:00 to 07:00:
            // at 02:00 the window opened yesterday is still active, so from is broadcast, the to
            // alarm returns to today 07:00 and from stays at today 23:00. At 12:00 to is
            // broadcast, with alarms at today 23:00 and tomorrow 07:00.
            Log.e(tag, "Enter 23:00 --- 7:00 mode");
            amttime += AlarmManager.INTERVAL_DAY;
            // At or after today's from time the window has just opened, so both alarms first fire
            // tomorrow.
            if (ntime >= ftime) {
                Log.i(tag, "f<n<t++++1");
                mContext.sendBroadcast(fIntent);
                amftime += AlarmManager.INTERVAL_DAY;
            } else if (ntime <= orgttime) {  // use org ttime to avoid amttime wrong set
                Log.i(tag, "n<t");
                amttime -= AlarmManager.INTERVAL_DAY;
                mContext.sendBroadcast(fIntent);  /* On 23:00 -- 7:00 mode, it should enter from mode here */
            } else {
                Log.i(tag, "t<n<f");
                mContext.sendBroadcast(tIntent);
            }
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Each alarm repeats daily from the first time chosen above.
        am.setRepeating(AlarmManager.RTC_WAKEUP, amftime, AlarmManager.INTERVAL_DAY, pfIntent);
        am.setRepeating(AlarmManager.RTC_WAKEUP, amttime, AlarmManager.INTERVAL_DAY, ptIntent);
    }

    /**
     * Applies the same branch logic and alarm scheduling as resetTimingSaveElectricityTimer, using
     * the at_night_do_not_disturb keys and the atnightdonotdisturb actions; defaults are again
     * 23:00 to 07:00.
     */
    private void resetDoNotDisturbTimer() {
        Log.w("SmartUtils", "resetTimer Enter");
        int fHour = sp.getInt("at_night_do_not_disturb_from_hour", 23);
        int fMinute = sp.getInt("at_night_do_not_disturb_from_minute", 0);
        int tHour = sp.getInt("at_night_do_not_disturb_to_hour", 7);
        int tMinute = sp.getInt("at_night_do_not_disturb_to_minute", 0);
        Calendar cn = Calendar.getInstance();
        Calendar cf = Calendar.getInstance();
        Calendar ct = Calendar.getInstance();
        Log.e(tag, "test before set: ntime = " + cn.getTimeInMillis() + "; ftime = " + cf.getTimeInMillis() + "; ttime = " + ct.getTimeInMillis());
        cf.set(Calendar.HOUR_OF_DAY, fHour);
        cf.set(Calendar.MINUTE, fMinute);
        ct.set(Calendar.HOUR_OF_DAY, tHour);
        ct.set(Calendar.MINUTE, tMinute);
        cf.set(Calendar.SECOND, 0);
        ct.set(Calendar.SECOND, 0);
        Log.e(tag, "test after set: ntime = " + cn.getTimeInMillis() + "; ftime = " + cf.getTimeInMillis() + "; ttime = " + ct.getTimeInMillis());

        Log.e(tag, "test fhour = " + cf.get(Calendar.HOUR_OF_DAY) + "; fminute = " + cf.get(Calendar.MINUTE));
        Log.e(tag, "test thour = " + ct.get(Calendar.HOUR_OF_DAY) + "; tminute = " + ct.get(Calendar.MINUTE));
        Log.e(tag, "test nhour = " + cn.get(Calendar.HOUR_OF_DAY) + "; nminute = " + cn.get(Calendar.MINUTE));
        long ntime = cn.getTimeInMillis();
        long ftime = cf.getTimeInMillis();
        long ttime = ct.getTimeInMillis();
        // As above, the unshifted to time is kept for the overnight ntime <= orgttime test.
        long orgttime = ttime;
        long amftime = cf.getTimeInMillis();
        long amttime = ct.getTimeInMillis();
        Intent fIntent = new Intent("com.talletia.powermanager.atnightdonotdisturb.from");
        // These PendingIntents differ from the power-saving ones by action, so the two features'
        // alarms never replace each other.
        PendingIntent pfIntent = PendingIntent.getBroadcast(mContext, 0, fIntent, 0);
        Intent tIntent = new Intent("com.talletia.powermanager.atnightdonotdisturb.to");
        PendingIntent ptIntent = PendingIntent.getBroadcast(mContext, 0, tIntent, 0);
        Log.e(tag, "ftime = " + ftime + "; ttime = " + ttime + "; ntime = " + ntime);
        // Example 09:00 to 18:00: at 20:00 to is broadcast and both alarms move to tomorrow.
        if (ftime <= ttime) {  // 7:00 -- 23:00
            Log.e(tag, "Enter 7:00 --- 23:00 mode");
            if (ntime >= ftime && ntime <= ttime) {
                Log.i(tag, "f<n<t");
                mContext.sendBroadcast(fIntent);
                amftime += AlarmManager.INTERVAL_DAY;
            } else {
                mContext.sendBroadcast(tIntent);
                if (ntime < ftime) {
                    Log.i(tag, "n<f");
                } else if (ntime > ttime) {
                    Log.i(tag, "n>t");
                    amftime += AlarmManager.INTERVAL_DAY;
                    amttime += AlarmManager.INTERVAL_DAY;
                }
            }
        } else {  // 23:00 -- 7:00
            Log.e(tag, "Enter 23:00 --- 7:00 mode");
            // Example 22:00 to 06:00: at 22:30 from is broadcast, and the alarms are set for
            // tomorrow 22:00 and tomorrow 06:00.
            amttime += AlarmManager.INTERVAL_DAY;
            if (ntime >= ftime) {
                Log.i(tag, "f<n<t++++1");
                mContext.sendBroadcast(fIntent);
                amftime += AlarmManager.INTERVAL_DAY;
            } else if (ntime <= orgttime) {  // use org ttime to avoid amttime wrong set
                Log.i(tag, "n<t");
                amttime -= AlarmManager.INTERVAL_DAY;
                mContext.sendBroadcast(fIntent);  /* On 23:00 -- 7:00 mode, it should enter from mode here */
            } else {
                Log.i(tag, "t<n<f");
                mContext.sendBroadcast(tIntent);
            }
        }
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Both alarms repeat every 24 hours and wake the device, as in the power-saving timer.
        am.setRepeating(AlarmManager.RTC_WAKEUP, amftime, AlarmManager.INTERVAL_DAY, pfIntent);
        am.setRepeating(AlarmManager.RTC_WAKEUP, amttime, AlarmManager.INTERVAL_DAY, ptIntent);
    }
}
