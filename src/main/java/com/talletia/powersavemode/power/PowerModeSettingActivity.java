/*
 * Shows the power-mode settings screen and turns two switches into mode changes. onCreate inflates
 * the layout, wires one shared listener to the switches, then opens the "powermanager"
 * preferences; onResume restores the switch states from the stored mode id and a system property.
 * Turning the long-standby switch on or off stores mode id 1 or 4 with a radio position and asks
 * SwitchTools to apply that mode. The intelligent-save switch writes a system property, starts one
 * of two system services and broadcasts a mode-changed intent. Since
 * PowerModeConfig.isBigBaseLine() returns true, the branch that hides five views and wires only
 * these two switches is the one that runs.
 */
package com.talletia.powersavemode.power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.SystemService;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.talletia.powersavemode.common.datatype.P3Switch;

public class PowerModeSettingActivity extends Activity {

	private static final String TAG = "PowerModeSettingActivity";
	
	private SwitchTools mSwitchTools;
	
	/**
	 * Lets the inner listener send its broadcast through this activity.
	 */
	private Activity mActivity;
	
	private View.OnClickListener netSettingListener = null;
	
	private SwitchCheckedChangeListener mSwitchCheckedChangeListener = new SwitchCheckedChangeListener();
	
	/**
	 * Looked up in setEventListener and dereferenced in onResume without a null check, so
	 * setEventListener must run in onCreate first.
	 */
	private P3Switch longStandbySwitchIcon;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private RadioGroup.OnCheckedChangeListener mSimListener = new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup rg, int checkId) {

      }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.power_mode_setting);
		mActivity = this;
		mSwitchTools = new SwitchTools(this);
		setEventListener();
		sp = this.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
		editor = sp.edit();
	}
    
    /**
	 * For onResume status,must show the right switch status
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// With no stored mode the default is 4, so the switch starts off; only mode 1 shows it on.
		int curMode = sp.getInt("current_mode_id",4);
		if(curMode == 1)
		{
			longStandbySwitchIcon.setChecked(true);
		}
		else
		{
			longStandbySwitchIcon.setChecked(false);
		}
		
		// Defaults to 0 when unset; only the value 1, written by the listener below, shows
		// intelligent save as on.
		int CurSaveMode = SystemProperties.getInt("sys.zte.electricity.mode",0);
		P3Switch intelligenceSwitchIcon  = (P3Switch)findViewById(R.id.switch_intel_save);
		if(CurSaveMode == 1)
		{
			if(intelligenceSwitchIcon!=null){
				intelligenceSwitchIcon.setChecked(true);
			}
		}
		else
		{
			if(intelligenceSwitchIcon!=null){
				intelligenceSwitchIcon.setChecked(false);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
    private void setEventListener() {

	    netSettingListener = new SettingListener();

		longStandbySwitchIcon = (P3Switch)findViewById(R.id.switch_long_standby);
		longStandbySwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);

	    if(PowerModeConfig.isBigBaseLine()){
	        P3Switch intelligenceSwitchIcon =(P3Switch)findViewById(R.id.switch_intel_save);
	        intelligenceSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);

			// Five views given by raw resource ids are hidden in this branch, while the other
			// branch hides a different one and wires the home switches and rows instead.
			findViewById(2131623996).setVisibility(View.GONE);
			findViewById(2131623999).setVisibility(View.GONE);
			findViewById(2131624002).setVisibility(View.GONE);
			findViewById(2131624005).setVisibility(View.GONE);
			findViewById(2131624008).setVisibility(View.GONE);
	    }
	    else{
			findViewById(2131623992).setVisibility(View.GONE);
			
			P3Switch feedbackSwitchIcon =(P3Switch)findViewById(R.id.switch_home_feedback);
			feedbackSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
	
			P3Switch bluetoothSwitchIcon =(P3Switch)findViewById(R.id.switch_home_bluetooth);
			bluetoothSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
	
			P3Switch syncSwitchIcon =(P3Switch)findViewById(R.id.switch_home_sync);
			syncSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
	
			P3Switch rotateSwitchIcon =(P3Switch)findViewById(R.id.switch_home_rotate);
			rotateSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
	
			P3Switch brightnessSwitchIcon =(P3Switch)findViewById(R.id.switch_home_brightness);
			brightnessSwitchIcon.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
	
			findViewById(R.id.mode_home_feedback).setOnClickListener(netSettingListener);
			findViewById(R.id.mode_home_bluetooth).setOnClickListener(netSettingListener);
			findViewById(R.id.mode_home_sync).setOnClickListener(netSettingListener);
			findViewById(R.id.mode_home_rotate).setOnClickListener(netSettingListener);
			findViewById(R.id.mode_home_brightness).setOnClickListener(netSettingListener);
		}
	}
    
    /**
     * A single instance serves every switch and tells them apart by view id; ids it does not list
     * are ignored.
     */
    private class SwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			Log.d(TAG, "id=: "+id+",isChecked =: "+isChecked);
			switch(id){
		 	case R.id.switch_long_standby:
		 		if(isChecked){
		 			// On: radio position 0 and mode 1; off: radio position 3 and mode 4. onResume
		 			// reads current_mode_id back to set this switch.
		 			editor.putInt("radio_position",0).commit();
		 			editor.putInt("current_mode_id", 1).commit();
		 			mSwitchTools.switchingMode(1);
		 		}
		 		else
		 		{
		 			editor.putInt("radio_position",3).commit();
		 			editor.putInt("current_mode_id", 4).commit();
		 			mSwitchTools.switchingMode(4);
		 		}
		 		break;
		 	case R.id.switch_intel_save:
				
				Intent intent = null;
				if(isChecked){
					
					// The property is written first, so it already holds the new value when the
					// service starts and the broadcast goes out; onResume reads it back to restore
					// the switch.
					SystemProperties.set("sys.zte.electricity.mode", "1");
					SystemService.start("powersavemode");
				}
				else{
					SystemProperties.set("sys.zte.electricity.mode", "0");
					SystemService.start("performancemode");
				}
				intent = new Intent("android.intent.action.ELECTRICITY_MODE_CHANGED");
				mActivity.sendBroadcast(intent);

				break;
		 	default:
		 		break;
			}
		}
	}
    
    /**
     * Clicks on the rows wired to it in the second layout branch do nothing.
     */
    private class SettingListener implements View.OnClickListener {
  	  @Override
  	  public void onClick(View v) {
      }
    }
}
