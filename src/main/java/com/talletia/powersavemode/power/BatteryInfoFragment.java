/*
 * Activity that shows the battery level, the charging state, the current power-saving mode labels
 * and estimated usage times for five activities. onCreate registers for battery-changed
 * broadcasts, inflates the layout and seeds the five list rows. Each broadcast then refreshes the
 * charging text and, when the level changes, the icon, the percentage and the time estimates.
 * onResume redraws the mode labels from shared preferences and a system property, then recomputes
 * the estimates from the last level seen. tempLevel, mCurMode and mRootView are shared with the
 * dialog listener SmartPowerToggleListener, and onDestroy undoes the receiver registration.
 */
package com.talletia.powersavemode.power;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.powersavemode.common.datatype.CommonListAdapter;
import com.talletia.powersavemode.common.datatype.CommonListItem;

import java.util.ArrayList;
import java.util.List;

public class BatteryInfoFragment extends Activity implements CommonListAdapter.ListViewCallBacks {
	private LayoutInflater listInflator;
	private CommonListAdapter adapter;
	private ListView mListView;
	private List<CommonListItem> listItems;
	private BatyListItem batyListItem;
	TextView mCurMode;
	private TextView mLeftChargingTime, mBatteryValue, mBatteryVext, mChargingIcon;
	private TextView mCurIntelligenceMode;
	private ImageView mBatteryIcon;
	private TextView remainingTime;
	private Activity mActivity;
	private levelReceiver mReceiver;
	private int BatteryLevel;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Last battery level handled, -1 until the first broadcast; it gates both the refresh in
	 * onReceive and the one in onResume.
	 */
	int tempLevel = -1;

	private class levelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.w("BatteryInfoFragment", "onReceive");
			String action = intent.getAction();
			Log.e("BatteryInfoFragment", "action = " + action);
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// A broadcast without a level extra gives -1; while tempLevel is also -1, the
				// level refresh below is skipped.
				int level = intent.getIntExtra("level", -1);
				// Get the battery status.
				int statusInfo = intent.getIntExtra("status", 0);
				Log.w("BatteryInfoFragment", "Hearty Battery On Receive statusInfo = " + statusInfo);
				// Determine if the phone is charging.
				boolean charging = false;
				// A full battery counts as charging, so it also shows the charging icon.
				if ((statusInfo == BatteryManager.BATTERY_STATUS_CHARGING)||(statusInfo == BatteryManager.BATTERY_STATUS_FULL)) {
					charging = true;
				}

				// Set time left until charged or drained.
				if (charging==false) {
					Log.e("BatteryInfoFragment", "Enter not show Icon");
					mChargingIcon.setVisibility(View.GONE);
					mBatteryValue.setVisibility(View.VISIBLE);
					mLeftChargingTime.setText(getResources().getString(2131429103));
					mBatteryVext.setVisibility(View.VISIBLE);
					mBatteryVext.setText(level + getResources().getString(2131427573));
				} else {
					Log.e("BatteryInfoFragment", "Enter show Icon");
	    			mChargingIcon.setVisibility(View.VISIBLE);
					int plugType = intent.getIntExtra("plugged", 0);
					String leftChargingTime = LeftChargingTimeCalculator.getLeftChargingTime(context, plugType, level);
					// At full charge the time label is replaced and the estimate text is hidden;
					// otherwise the text shows the time from LeftChargingTimeCalculator.
					if (statusInfo == BatteryManager.BATTERY_STATUS_FULL) {
						mLeftChargingTime.setText(getResources().getString(2131429107));
						mBatteryVext.setVisibility(View.GONE);
					} else {
						mLeftChargingTime.setText(getResources().getString(2131429103));
						mBatteryVext.setVisibility(View.VISIBLE);
						mBatteryVext.setText(leftChargingTime);
					}
				}
				
				// Icon, value and estimates are redone only when the level moves, because a
				// broadcast may repeat the same level.
				if (level != tempLevel) {
					tempLevel = level;
					UpdateBatteryIcon(level);
					UpdateBatteryValue(level);
					UpdateRemainingTime(level);
				}
			}
		}
	}

	private Integer[] baseMode = { 2131429099,
			2131428625, 2131428626, 
			2131428627, 2131429101,
			};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = this;
		
    	// Battery-changed is a sticky broadcast, so a current reading arrives soon after
    	// registering; onReceive runs on the main thread, so it only runs after onCreate has found
    	// the views below.
    	IntentFilter localIntentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		mReceiver = new levelReceiver();
    	mActivity.registerReceiver(mReceiver, localIntentFilter);
        mSwitchTools = new SwitchTools(mActivity);
        
    	
		Log.e("BatteryInfoFragment", "onCreateView Enter...");
    	sp = getSharedPreferences("powermanager", Context.MODE_PRIVATE);
    	editor = sp.edit();
		// Stored level read under the key battery_level, defaulting to -1; here it is only logged.
		BatteryLevel = sp.getInt("battery_level", -1);
		Log.w("BatteryInfoFragment", "onCreateView Enter: Battery Level = "
				+ BatteryLevel);
		
		listInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = listInflator.inflate(2130968582, null);
		setContentView(mRootView);

		mBatteryIcon = (ImageView)findViewById(2131623950);
		mChargingIcon = (TextView)findViewById(2131623952);
		mBatteryValue = (TextView)findViewById(2131623951);
		mBatteryVext = (TextView)findViewById(2131623958);
		mLeftChargingTime = (TextView)findViewById(2131623957);
		remainingTime = (TextView) mRootView.findViewById(2131623960);

		listItems = new ArrayList<CommonListItem>();
		initBatyListItem();
		// CommonListAdapter only stores its context, so null is accepted.
		adapter = new CommonListAdapter(null);
		adapter.setListViewCallBacks(this);
		mListView = (ListView) findViewById(2131623961);
		mListView.setAdapter(adapter);

		mCurMode = (TextView) findViewById(2131623954);
		mCurIntelligenceMode = (TextView) findViewById(2131623955);
		// The mode label asks before toggling smart power saving; OK names the state it switches to.
		mCurMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mActivity)
						.setMessage(SmartPowerManager.isEnable() ? 2131428647 : 2131428646)
						.setPositiveButton(android.R.string.ok, new SmartPowerToggleListener(BatteryInfoFragment.this))
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	@Override  
	public void onResume() {
		super.onResume();
		Log.w("BatteryInfoFragment", "onResume Enter...");
		// With nothing stored, mode 4 is shown, the same mode UpdateRemainingTime estimates for.
		int CurMode = sp.getInt("current_mode_id", 4);
		int CurSaveMode = SystemProperties.getInt("sys.zte.electricity.mode", 0);
		if (CurMode == 1) {
			mCurMode.setVisibility(View.VISIBLE);
			mCurMode.setText(2131429099);
		} else {
			mCurMode.setVisibility(View.GONE);
		}

		if (CurSaveMode == 1) {
			mCurIntelligenceMode.setVisibility(View.VISIBLE);
			mCurIntelligenceMode.setText(2131429101);
		} else {
			mCurIntelligenceMode.setVisibility(View.GONE);
		}
		// When neither mode is on, mCurMode is reused for a third label, and if both are on, both
		// labels show; for example, CurMode 2 with property 0 shows only mCurMode with the third
		// text.
		if (CurMode != 1 && CurSaveMode != 1) {
			mCurMode.setVisibility(View.VISIBLE);
			mCurMode.setText(2131428627);
			mCurIntelligenceMode.setVisibility(View.GONE);
		}
		
		setModeDetail(mRootView, CurMode, null);
		
		// Skipped until a broadcast has supplied a level.
		if (tempLevel>=0) {
			UpdateRemainingTime(tempLevel);
		}
	}

	/**
	 * Shows the smart power saving detail under the mode labels, or hides it when str is null.
	 */
	public static void setModeDetail(View rootView,int CurMode, String str) {
		TextView detail = (TextView) rootView.findViewById(R.id.mode_detail);
		detail.setText(str);
		detail.setVisibility(str == null ? View.GONE : View.VISIBLE);
	}
	
	View mRootView;
	private SwitchTools mSwitchTools;

	/**
	 * Row order matters because UpdateRemainingTime writes estimates by index: call to row 0,
	 * music to 1, internet to 2, video to 3 and idle to 4. Comments start empty.
	 */
	private void initBatyListItem() {
		listItems.add(new BatyListItem(getString(2131427663),
				getResources().getDrawable(2130838141), ""));
		listItems.add(new BatyListItem(getString(2131427664),
				getResources().getDrawable(2130837787), ""));
		listItems.add(new BatyListItem(getString(2131427665),
				getResources().getDrawable(2130837727), ""));
		listItems.add(new BatyListItem(getString(2131427666),
				getResources().getDrawable(2130837833), ""));
		listItems.add(new BatyListItem(getString(2131427667),
				getResources().getDrawable(2130837823), ""));
	}

	private void UpdateBatteryIcon(int level) {
		if (level < 0) {
			level = 0;
		} else if (level > 100) {
			level = 100;		
		}
		// Clamps to 0 to 100 and inverts onto the 0 to 10000 drawable level range: level 80 gives
		// 2000, level 100 gives 0 and level 0 gives 10000.
		mBatteryIcon.setImageLevel(10000-level*100);
	}

	private void UpdateBatteryValue(int level) {
		mBatteryValue.setText(level + getResources().getString(2131427573));
	}

	/**
	 * Converts each estimate from fractional hours to hours and minutes by truncation: 2.75 hours
	 * gives hour 2 and minute 45, and 1.999 gives 1 and 59.
	 */
	final void UpdateRemainingTime(int level) {
		RemainingTimeCalculate remainingTimeCalculate = RemainingTimeCalculate
				.getInstance(mActivity);
		int mode = sp.getInt("current_mode_id", 4);
		remainingTimeCalculate.setPowerMode(mode);

		double time = 0.0;
		int hour = 0;
		int minute = 0;

		time = remainingTimeCalculate
				.getOperationTime(level, RemainingTimeCalculate.OPERATION_CALL);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);
		((BatyListItem) listItems.get(0))
				.setComment(getString(2131427668, hour, minute));

		time = remainingTimeCalculate.getOperationTime(level,
				RemainingTimeCalculate.OPERATION_MUSIC);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);
		((BatyListItem) listItems.get(1))
				.setComment(getString(2131427668, hour, minute));

		time = remainingTimeCalculate.getOperationTime(level,
				RemainingTimeCalculate.OPERATION_VIDEO);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);
		((BatyListItem) listItems.get(3))
				.setComment(getString(2131427668, hour, minute));

		time = remainingTimeCalculate.getOperationTime(level,
				RemainingTimeCalculate.OPERATION_INTERNET);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);
		((BatyListItem) listItems.get(2))
				.setComment(getString(2131427668, hour, minute));

		time = remainingTimeCalculate.getOperationTime(level,
				RemainingTimeCalculate.OPERATION_IDLE);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);
		((BatyListItem) listItems.get(4))
				.setComment(getString(2131427668, hour, minute));

		// Passes the same list back so the rows refresh; the list object itself never changes.
		adapter.setItems(listItems);
		time = remainingTimeCalculate.getRemainingTime(level);
		hour = (int) time;
		minute = (int) ((time - hour) * 60);

		remainingTime.setText(getResources().getString(2131427668, hour, minute));
		
		if (SmartPowerManager.isEnable()) {
			int savePercent = SmartPowerManager.getSavingPercent();
			// Saved time is that share of the remaining time; for example, 10 hours at 15 percent
			// gives 1.5 hours.
			double time2 = remainingTimeCalculate.getRemainingTime(level) * savePercent/100.0;
			if(time2 < 0) time2 = 0.0;
			String saveTime;
			// One hour or more shows whole hours, so 1.5 shows as 1; below an hour shows minutes,
			// so 0.5 shows as 30.
			if (time2 >= 1) 
				saveTime = (int) time2
					+ getString(2131428634);
			else
				saveTime = ((int) (time2 * 60))
					+ getString(2131428635);
			setModeDetail(mRootView, -1,
				getString(2131428648,
						savePercent, saveTime));
		}
	}

	@Override
	public View updateViewInfo(CommonListItem listItem, int position,
			View convertView, ViewGroup parent) {
		
		// This field is rewritten on every call, so after layout it holds whichever row was bound
		// last.
		batyListItem = (BatyListItem) listItem;
		// Reuses a recycled row view when the list offers one and inflates a new one otherwise.
		if (convertView == null) {
			convertView = listInflator.inflate(2130968581, parent,
					false);
		}
		TextView itemName = (TextView) convertView.findViewById(2131623947);
		itemName.setText(batyListItem.getRefName());

		TextView itemComment = (TextView) convertView
				.findViewById(2131623948);
		itemComment.setText(batyListItem.getComment());

		ImageView imageView = (ImageView) convertView.findViewById(2131623946);
		imageView.setImageDrawable(batyListItem.getDrawable());

		return convertView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so the receiver does not outlive the activity.
		mActivity.unregisterReceiver(mReceiver);
	}

	/**
	 * Dialog button listener bound to one BatteryInfoFragment; it reaches that activity's
	 * package-private fields and methods directly.
	 */
	static class SmartPowerToggleListener implements DialogInterface.OnClickListener {
		BatteryInfoFragment fragment;
		SmartPowerToggleListener(BatteryInfoFragment fragment) { this.fragment = fragment; }
		// Toggles smart power saving and refreshes the mode text and detail.
		public void onClick(DialogInterface dialog, int which) {
			SmartPowerManager.setEnable(!SmartPowerManager.isEnable());
			if (SmartPowerManager.isEnable()) {
				fragment.mCurMode.setText(2131428646);
				// tempLevel is -1 if no broadcast has arrived yet, and unlike onResume this call does
				// not check for that.
				fragment.UpdateRemainingTime(fragment.tempLevel);
			} else {
				fragment.mCurMode.setText(2131428647);
				BatteryInfoFragment.setModeDetail(fragment.mRootView, -1, null);
			}

		}
	}
}
