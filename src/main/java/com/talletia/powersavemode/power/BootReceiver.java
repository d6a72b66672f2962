/*
 * After boot, restores the saved mode from the "powermanager" preferences; any other action is
 * only logged.
 */
package com.talletia.powersavemode.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private SwitchTools mSwitchTools;
	private SharedPreferences sp;
	
	public BootReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("settingsBootReceiver","onReceive :"+intent.getAction());
	    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	    	// restore the user mode that was selected before power off
	    	 sp = context.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
			 mSwitchTools = new SwitchTools(context);			 
			 // A missing id defaults to 3, and only mode 1 is reapplied through switchingMode;
			 // every other stored value leaves the current settings untouched.
			 int CurMode = sp.getInt("current_mode_id", 3);
			 	Log.d("settingsBootReceiver","onReceive CurMode:"+CurMode);
				if(CurMode == 1){
					mSwitchTools.switchingMode(CurMode);
				}
	    }	
	    
	}
}
