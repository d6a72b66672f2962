/*
 * Reacts to battery and scheduling broadcasts and turns them into mode changes through a
 * SwitchTools instance. The constructor takes a one-time snapshot of the battery level. onReceive
 * then dispatches on the action. Battery updates refresh the charging flag in
 * PowerSaveModeActivity and, when the level changes, store it and open or shut smart low mode. The
 * timing-save and night do-not-disturb start/end actions flip paired static flags in
 * PowerSaveModeActivity, so each toast and mode switch happens once per transition. The level and
 * switch settings live in the "powermanager" preferences file.
 */
package com.talletia.powersavemode.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Toast;

public class BatteryReceiver extends BroadcastReceiver {
	private SwitchTools mSwitchTools;
	private Intent batteryIntent = null;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Last level seen; it stays -1 until a level is read, so the first broadcast with any level
	 * counts as a change.
	 */
	private int tempLevel = -1;
	private int level;
	
	 public BatteryReceiver(Context context){
		 mSwitchTools = new SwitchTools(context);
		 sp = context.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
		 editor = sp.edit();

		// read the sticky battery broadcast once to get the current level
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);		
		 // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent at
		 // once; the receiver is unregistered right after, leaving only this snapshot.
		 batteryIntent = context.registerReceiver(this, filter);
		Log.e("jdoe","batteryIntent:"+batteryIntent);
		if (batteryIntent != null){
			level = batteryIntent.getIntExtra("level", 0);
			tempLevel = level;
			editor.putInt("battery_level", level).commit();
		}
		 context.unregisterReceiver(this);
	 }
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("BatteryReceiver", "onReceive");
		
		String action = intent.getAction();
		Log.w("BatteryReceiver","action = "+action);
		
		// Both switches are read on every broadcast, so preference changes take effect without
		// rebuilding the receiver.
		boolean isTimingSaveElectricityEnabled = sp.getBoolean("timing_save_electricity_switch", SwitchTools.DEF_TimingSaveElectSwitch);
		boolean isDoNotDisturbEnabled = sp.getBoolean("do_not_disturb_switch", SwitchTools.DEF_DoNotDisturbSwitch);
		
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			int status;
			level = intent.getIntExtra("level", 0);
			status = intent.getIntExtra("status", 0);
			Log.w("BatteryReceiver","Hearty Battery On Receive statusInfo = "+status);
			// Only BATTERY_STATUS_CHARGING counts; a full or discharging battery reports false.
			boolean isInCharge = status == BatteryManager.BATTERY_STATUS_CHARGING ? true : false;
			PowerSaveModeActivity.setCharging(isInCharge);	
			
			// Broadcasts that repeat the same level only refresh the charging flag, so the
			// preference write and the smart low decision run once per percent step.
			if (level != tempLevel) {
				tempLevel = level;
				editor.putInt("battery_level", level).commit();

				// open smart low mode
				if(true == PowerSaveModeActivity.canStartSmartLowMode()){
					mSwitchTools.OpenSmartLow();
				}else{
					mSwitchTools.ShutSmartLow();
				}

			}
		} else if (action.equals("talletia.com.cn.powermanager.SaveTimingSaveElectricity")) {
				if (true == isTimingSaveElectricityEnabled) {
					mSwitchTools.OpenTimerOfTimingSaveElectricity(true);
				}
		} else if(action.equals("talletia.com.cn.powermanager.DoNotDisturb")){						
				if (true == isDoNotDisturbEnabled) {
					mSwitchTools.OpenTimerOfDoNotDisturb(true);
				}									
		} else if(action.equals("talletia.com.cn.powermanager.SAVE_SMART_LOW")){
				mSwitchTools.OpenSmartLow();
		} else if(action.equals("zte.com.powermanager.SWITCH_MODE")){
			int mode_id = intent.getIntExtra("switch_id",-1);			
			mSwitchTools.switchingMode(mode_id);
			
		} else if(action.equals("com.talletia.powermanager.timingsaveelectricity.from")){
				// While smart low mode runs, the timing window start does nothing, neither toast
				// nor mode change.
				if( !PowerSaveModeActivity.isSmartLowModeStart()){		
					if(!PowerSaveModeActivity.isTimingSaveElectricityStartToastShow()){
						PowerSaveModeActivity.setTimingSaveElectricityStartToastShow(true);
						Toast.makeText(context, R.string.text_timing_save_electricity_start,Toast.LENGTH_SHORT).show();					
					}
					// The start flag keeps executeChooseMode from running again if the start
					// action repeats; only the end action clears it.
					if(!PowerSaveModeActivity.isTimingSaveElectricityStart()){
						PowerSaveModeActivity.setTimingSaveElectricityStart(true);					
						mSwitchTools.executeChooseMode();
					}					
					
				}
		}else if(action.equals("com.talletia.powermanager.timingsaveelectricity.to")){
			if( !PowerSaveModeActivity.isSmartLowModeStart()){

				if(true == PowerSaveModeActivity.isTimingSaveElectricityStartToastShow()){
					PowerSaveModeActivity.setTimingSaveElectricityStartToastShow(false);
					Toast.makeText(context, R.string.text_timing_save_electricity_end,Toast.LENGTH_SHORT).show();					
				}
				// Switching back runs only if the start branch set the flag, so an end without a
				// matching start changes nothing.
				if( true == PowerSaveModeActivity.isTimingSaveElectricityStart()){
					PowerSaveModeActivity.setTimingSaveElectricityStart(false);					
					mSwitchTools.executeCurrentModeWithoutToast();
				}
			}	
			
		}
		else if(action.equals("com.talletia.powermanager.atnightdonotdisturb.from")){
		
			// Same once-per-transition pattern as the timing window, but without the smart low
			// check.
			if(!PowerSaveModeActivity.isDonotDisturbStartToastShow()){
				PowerSaveModeActivity.setDonotDisturbStartToastShow(true);
				Toast.makeText(context, R.string.text_dnd_start,Toast.LENGTH_SHORT).show();					
			}
			if(!PowerSaveModeActivity.isDonotDisturbStart()){
				PowerSaveModeActivity.setDonotDisturbStart(true);					
				mSwitchTools.executeChooseInterceptMode();
			}
			
		}else if(action.equals("com.talletia.powermanager.atnightdonotdisturb.to")){

			if(true == PowerSaveModeActivity.isDonotDisturbStartToastShow()){
				PowerSaveModeActivity.setDonotDisturbStartToastShow(false);
				Toast.makeText(context, R.string.text_dnd_end,Toast.LENGTH_SHORT).show();					
			}
			if( true == PowerSaveModeActivity.isDonotDisturbStart()){
				PowerSaveModeActivity.setDonotDisturbStart(false);					
				mSwitchTools.executeCurrentInterceptMode();
			}
		
		}
		
	}
}
