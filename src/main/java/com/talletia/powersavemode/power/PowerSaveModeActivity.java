/*
 * Hosts three tabs, a battery information page, a power usage summary and the mode settings, each
 * run as its own activity, and keeps app-wide state in static fields. onCreate stores this
 * instance in mContext, which getDefault returns, and registers a BatteryReceiver for battery
 * changes and several custom mode and timing actions plus a TimerReceiver for time and timezone
 * changes; onDestroy unregisters both. Static flags with plain setters and getters record whether
 * smart low mode, charging, timing save and do-not-disturb are active and whether their toasts
 * were shown. canStartSmartLowMode combines stored preferences with the charging flag, and
 * startPreferencePanel opens a fragment inside PowerUsageDetail through the stored instance.
 */
package com.talletia.powersavemode.power;

import android.app.Fragment;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class PowerSaveModeActivity extends TabActivity {


	/**
	 * Set in onCreate; getDefault, canStartSmartLowMode and startPreferencePanel rely on it, so
	 * they need this activity to have been created.
	 */
	private static PowerSaveModeActivity mContext = null;
	private BatteryReceiver mReceiver;
	private TimerReceiver mTReceiver;
	/**
	 * These flags are static, so they outlive any one activity instance and keep their values
	 * until the process ends; all start false.
	 */
	private static boolean isTimingSaveElectricityStart = false;
	private static boolean isDonotDisturbStart = false;
	private static boolean isTimingSaveElectricityStartToastShow = false;
    private static boolean isDonotDisturbStartToastShow = false;
    private Uri MODE_BASE_URI = Modes.ModeColumns.CONTENT_URI;
    private static PowerSaveModeActivity sPowerSaveModeActivity = null;
    
    private static boolean isSmartLowModeStart;
    private static boolean isCharging;
    
    
    private TabHost mTabHost;

	public static boolean isVirusDBEngineInited = false;
    
    @Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.main);
		mContext = this;
		// The receivers are registered before the tabs are built and stay registered until
		// onDestroy.
		registerRec();
		mTabHost = getTabHost();
	    mTabHost.addTab(PowerSaveModeActivity.createTab(this, mTabHost,getString(R.string.boost),
	    		R.string.boost, new Intent(this, BatteryInfoFragment.class)));
	    mTabHost.addTab(PowerSaveModeActivity.createTab(this, mTabHost,getString(R.string.use_power),
	    		R.string.use_power, new Intent(this, PowerUsageSummary.class)));
	    mTabHost.addTab(PowerSaveModeActivity.createTab(this, mTabHost,getString(R.string.menu_mode),
	    		R.string.menu_mode, new Intent(this, PowerModeSettingActivity.class)));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerRec in onCreate; both receivers are unregistered together.
		unregisterReceiver(mReceiver);
	    unregisterReceiver(mTReceiver);
	}
	/**
	 * Registers the battery and time receivers.
	 */
    protected void registerRec(){
		mReceiver = new BatteryReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// BatteryReceiver handles the battery broadcast and each of these custom actions through
		// one filter.
		filter.addAction("com.talletia.powermanager.timingsaveelectricity.from");
		filter.addAction("com.talletia.powermanager.timingsaveelectricity.to");
		filter.addAction("com.talletia.powermanager.atnightdonotdisturb.from");
		filter.addAction("com.talletia.powermanager.atnightdonotdisturb.to");
		filter.addAction("zte.com.powermanager.SWITCH_MODE");
		filter.addAction("talletia.com.cn.powermanager.SAVE_SMART_LOW");
	    filter.addAction("talletia.com.cn.powermanager.SaveTimingSaveElectricity");
	    filter.addAction("talletia.com.cn.powermanager.DoNotDisturb");
		registerReceiver(mReceiver,filter);
		// time and timezone changes
		mTReceiver = new TimerReceiver(this);
		IntentFilter tFilter = new IntentFilter();
		tFilter.addAction(Intent.ACTION_TIME_CHANGED);
		tFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mTReceiver,tFilter);
	}
    /**
     * Helper method for creating a tab
     */
    public static TabHost.TabSpec createTab(Context context,TabHost tabHost, String tag, int labelId, Intent content) {
        // The indicator view is inflated without a parent and shows only the label text.
        View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_label, null);

        TextView textView = (TextView) tabIndicator.findViewById(R.id.text_label);
        // Set from the resource id; the tag string passed alongside is only the tab's identifier.
        textView.setText(labelId);
        return tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(content);
    }
    
    public static void startPreferencePanel(String fragmentClass, Bundle args, int titleRes,CharSequence titleText, Fragment resultTo, int resultRequestCode) {

        // If either is null the panel is not opened and only a log line is written; mContext stays
        // null until the first onCreate.
        if (fragmentClass == null || mContext == null) {
            Log.d("PowerSaveModeActivity", "fragmentClass is null");
        }else {
        
        	// Start the power usage
        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	intent.setClass(mContext, PowerUsageDetail.class);
            // These are the standard PreferenceActivity extras naming the fragment, its arguments
            // and its title; EXTRA_NO_HEADERS asks for that fragment alone without the header
            // list.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, titleRes);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_SHORT_TITLE, 0);
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            mContext.startActivity(intent);
        }
    }

    public static void setSmartLowModeStart(boolean isSmartLowModeStarted){
		isSmartLowModeStart = isSmartLowModeStarted;
	}
	
	public static boolean isSmartLowModeStart(){
		return isSmartLowModeStart;
	}
	
	/**
	 *低电模式是否符合启动条件
	 */
	public static boolean canStartSmartLowMode(){
		SharedPreferences sp= getDefault().getSharedPreferences("powermanager", Context.MODE_PRIVATE);
		// Defaults: switch state SwitchTools.DEF_SLowSwitch, battery level 0 and threshold 10.
		boolean isSmartLowChecked = sp.getBoolean("smart_low_switch", SwitchTools.DEF_SLowSwitch);
		int batteryLevel = sp.getInt("battery_level", 0);
		int deltaVol = sp.getInt("smart_low_value", 10);
		// E.g. level 8, threshold 10, switch on and not charging gives true; level 15 or charging
		// gives false. A level never stored reads 0 and passes the level test.
		return(batteryLevel <= deltaVol && isSmartLowChecked == true && !isCharging());
	}
	
	public static void setCharging(boolean charged){
		isCharging = charged;
	}
	
	public static boolean isCharging(){
		return isCharging;
	}
	
	public static void setTimingSaveElectricityStart(boolean isAlarmStart) {
		isTimingSaveElectricityStart = isAlarmStart;
	}
	
	public static boolean isTimingSaveElectricityStart(){
		return isTimingSaveElectricityStart;
	}
	
	public static void setTimingSaveElectricityStartToastShow(boolean isToastShow){
		isTimingSaveElectricityStartToastShow = isToastShow;
	}
	
	public static boolean isTimingSaveElectricityStartToastShow(){
		return isTimingSaveElectricityStartToastShow;
	}


	public static void setDonotDisturbStart(boolean isAlarmStart) {
		isDonotDisturbStart = isAlarmStart;
	}
	
	public static boolean isDonotDisturbStart(){
		return isDonotDisturbStart;
	}
	
	public static void setDonotDisturbStartToastShow(boolean isToastShow){
		isDonotDisturbStartToastShow = isToastShow;
	}
	
	public static boolean isDonotDisturbStartToastShow(){
		return isDonotDisturbStartToastShow;
	}

	public static PowerSaveModeActivity getDefault(){
    	return mContext;
    }

}
