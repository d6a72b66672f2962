/*
 * Estimates the remaining charging time from a learned average of seconds per battery percent,
 * kept per charger type in the "charging_per_level_time" preferences. getLeftChargingTime reads
 * that average. While fewer than 10000 samples exist, it lazily registers one static
 * ChargingReceiver. That receiver times each percent step and folds the result into the average.
 * The static fields carry the measurement state from one broadcast to the next.
 */
package com.talletia.powersavemode.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.util.Log;

public class LeftChargingTimeCalculator {
	private static final String TAG = "LeftChargingTimeCalculator";
	private static final String DEFAULT_NAME = "charging_per_level_time";
	
	private static boolean sChargingNextLevelup = false;
	private static long sLastChargingTime = 0;
	private static int sLastChargingType = 0;
	private static int sLastChargingLevel = -1;
	private static int sLastBatteryStatus = -1;
	
	private static ChargingReceiver sReceiver = null;


	private static void startLeftChargingTimeCalculator(){
		// sReceiver guards against registering twice; registration goes to
		// PowerSaveModeActivity.getDefault(), not to the caller's context.
		if(sReceiver == null){
			sReceiver = new ChargingReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			PowerSaveModeActivity.getDefault().registerReceiver(sReceiver, filter);
		}
	}
	
	
	
	//returns the remaining charging time as hours and minutes, or null if it is not known yet
	public static String getLeftChargingTime(Context context, int type, int level){
		// Null is also returned when level is outside 0..99.
		String retTime = null;

		SharedPreferences sp = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
		// Keys are the EXTRA_PLUGGED value as a string, with a "statistics" suffix for the sample
		// count.
		int chargingPerLevelTime = sp.getInt(String.valueOf(type), -1);
		if(chargingPerLevelTime <= 0){
			startLeftChargingTimeCalculator();
		}else{   //if count of samples is not large enough, we start snapshot mode
			int statisticsCount = sp.getInt(String.valueOf(type)+"statistics", 0);
			if(statisticsCount < 10000){   // 10000 samples is enough
				startLeftChargingTimeCalculator();
			}
			if(level >= 0 && level < 100){
				Resources resources = context.getResources();	
				int leftTimes = (100 - level)* chargingPerLevelTime;
				// Minutes round up by one, and anything up to 60 s shows as 1 minute: 90 s per
				// level at level 40 gives 60*90 = 5400 s, then 5400/60+1 = 91 minutes, split into
				// 1 hour 31 minutes.
				int minutes = (leftTimes > 60) ? (leftTimes/60 + 1) : 1;
				int hours = 0;
				if(minutes >= 60){
					hours = minutes/60;
					minutes = minutes%60;
				}						
				StringBuilder timeBuilder = new StringBuilder();
				if(hours > 0){
					timeBuilder.append(String.valueOf(hours)).append(resources.getString(R.string.time_format_of_hour));
					if(minutes > 0){
						timeBuilder.append(String.valueOf(minutes)).append(resources.getString(R.string.time_format_of_minute));
					}
					
				}else if(minutes > 0){
					timeBuilder.append(String.valueOf(minutes)).append(resources.getString(R.string.time_format_of_minute));
				}
				retTime = timeBuilder.toString();								
			}
		}
		return retTime;
	}
	
	private static class ChargingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) { 
				Log.i(TAG, "onReceive: intent == null");
			}else{
				final String action = intent.getAction();
				Log.i(TAG, "onReceive: action:" + action);
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)){
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					// Leaving the charging state, or an invalid level, cancels the pending
					// measurement.
					if(status != BatteryManager.BATTERY_STATUS_CHARGING || level < 0 || level > 100){
						sChargingNextLevelup = false;
					}else{
						int type = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
						long curTime = SystemClock.elapsedRealtime();
						SharedPreferences sp = context.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
						// Continuing the same charge needs the previous broadcast to be charging
						// on the same charger type with a level that did not drop; anything else
						// starts a fresh snapshot below.
						if(sLastBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING 
								&& sLastChargingLevel <= level && sLastChargingType == type){
							if(sLastChargingLevel < level){								
								// The first step after a snapshot starts is discarded because
								// charging began partway through that percent; only intervals
								// between two step-ups are timed.
								if(sChargingNextLevelup){   //means we have a valid level up from last one.
									// Elapsed time is split evenly over the levels gained: 240000
									// ms across 2 levels gives 120 s per level.
									int timeInsecond = (int) ((curTime - sLastChargingTime)/(level - sLastChargingLevel)/1000);
									if(timeInsecond > 0 && timeInsecond < 2000){  //valid value(< 33 minutes)							
										int statisticsCount = sp.getInt(String.valueOf(type)+"statistics", 0);
										int oldTimeInSecond = sp.getInt(String.valueOf(type), -1);
										int newTimeInSecond;
										if(oldTimeInSecond > 0 && statisticsCount > 0){
											// Running average weighted by the sample count: an old
											// 100 s over 4 samples plus a new 120 s gives
											// (120+400)/5 = 104 s and count 5.
											newTimeInSecond = (timeInsecond + oldTimeInSecond*statisticsCount)/(statisticsCount+1);
											statisticsCount++;
										}else{
											newTimeInSecond = timeInsecond;
											statisticsCount = 1;
										}							
										//commit new sample to shared preference
										sp.edit().putInt(String.valueOf(type), newTimeInSecond).commit();
										sp.edit().putInt(String.valueOf(type)+"statistics", statisticsCount).commit();
									}
								}
								
								//start a new snapshot
								sChargingNextLevelup = true;
								sLastChargingTime = curTime;
								sLastChargingLevel = level;
							}							
						}else{ //occupy the new charging scenario, begin a snapshot
							sLastChargingTime = curTime;
							sLastChargingType = type;
							sLastChargingLevel = level;
							sChargingNextLevelup = false;
						}
					}	
					// Recorded for every battery broadcast, so the next one can tell whether
					// charging continued.
					sLastBatteryStatus = status;					
				}
			}
		}
	}
}
