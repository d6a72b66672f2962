/*
 * Dialog preference for a screen brightness level with an automatic option. The seek bar covers
 * progress 0..235 and is stored as progress+20, so brightness runs 20..255. Each seek bar or
 * checkbox change is forwarded to an OnBrightnessChangedListener for a live preview. When the
 * dialog binds, the current system brightness and mode are recorded. On close, a positive result
 * saves the choice in the "brightness_preference" file and updates the summary, and either result
 * then restores the recorded system values through the listener.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class BrightnessPreference extends DialogPreference implements
		android.widget.CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	private SharedPreferences.Editor editor;

	private int mOldBrightness;
	private int mOldAutomatic;
	
	private Context mContext;
	public SeekBar mSeekBar;
	public TextView mProgressPercentText;
	public CheckBox mCheckBox;
	private int mUnitsText;
	private int mMessageText;
	private int mZeroText;
	
	private SharedPreferences sp;
	private OnBrightnessChangedListener mListener;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.w("BrightnessPreference","CheckBox onCheckedChanged Enter: boolean params = " + isChecked);
		setMode(isChecked);	
		// Manual mode sends progress+20 (progress 0 gives 20, 235 gives 255); automatic mode sends
		// the fixed value 100.
		if (!isChecked) {
			mListener.onCheckBoxClicked(false);
			mListener.setBrightness(mSeekBar.getProgress() + 20);
		} else {
			mListener.onCheckBoxClicked(true);
			mListener.setBrightness(100);
		}
	}

	/**
	 * Callbacks for previewing and finishing a brightness change; onProgressChanged receives raw
	 * progress 0..235, while setBrightness receives an already offset value.
	 */
	public interface OnBrightnessChangedListener {
		public int onProgressChanged(int progress);

		public int setBrightness(int brightness);

		public void onCheckBoxClicked(boolean isAuto);

		public void onPositiveClosed();

		public void onNegativeClosed();

	}

	public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.w("BrightnessPreference","BrightnessPreference Enter: seekbar onProgress change");	
		mListener.onProgressChanged(progress);
		setProgressPercent();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public BrightnessPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mZeroText = attrs.getAttributeResourceValue(null, "zeroText",
				R.string.brightness_preference_zero_text);
		mUnitsText = attrs.getAttributeResourceValue(null, "unitsText",
				R.string.brightness_preference_units_text);
		mMessageText = attrs.getAttributeResourceValue(null, "dialogMessage",
				R.string.brightness_preference_message_text);
		setDialogLayoutResource(R.layout.brightness_bar_content);
		sp = context.getSharedPreferences("brightness_preference",
				Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	@Override
	protected void onBindDialogView(View view) {
		Log.w("BrightnessPreference","onBindDialongView Enter");	
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_brightness);
		// brightness range 20..255 mapped onto progress 0..235
		 mSeekBar.setMax(235);
		mProgressPercentText = (TextView) view
				.findViewById(R.id.brightness_percent);
		mCheckBox = (CheckBox) view.findViewById(R.id.checkbox_auto);
		
		// Listeners are attached before InitialSeekBar, so restoring the saved progress also fires
		// onProgressChanged, and restoring the checkbox fires onCheckedChanged if its state
		// changes.
		mCheckBox.setOnCheckedChangeListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		InitialSeekBar();
		
		// The system values are read after the preview setup and become the target of
		// restoreOldBrightness; if either setting is missing, mOldBrightness becomes 255 and
		// mOldAutomatic keeps its previous value.
		try {
			mOldBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			mOldAutomatic = Settings.System.getInt(getContext().getContentResolver(), "screen_brightness_mode");
		} catch (Settings.SettingNotFoundException e) {
			Log.e("BrightnessPreferences","onBindDialogView SettingNotFoundException set---mOldBrightness MAX_VALUE"); 
			mOldBrightness = 255;
		}
	}

	private void setMode(boolean isAuto) {
		Log.w("BrightnessPreference","setMode Enter");	
		if (isAuto) {
			mSeekBar.setVisibility(View.GONE);
			mProgressPercentText.setVisibility(View.GONE);
		} else {
			mSeekBar.setVisibility(View.VISIBLE);
			mProgressPercentText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Log.w("BrightnessPreference","positive result");
			// Saved brightness is progress+20, the inverse of the offset InitialSeekBar subtracts.
			editor.putInt("brightness_preference_brightness", mSeekBar.getProgress() + 20).commit();
			editor.putBoolean("brightness_preference_automatic",
					mCheckBox.isChecked()).commit();
			
			UpdateBrightnessSummary(mSeekBar.getProgress() + 20,mCheckBox.isChecked());
			
			mListener.onPositiveClosed();
		} else {
			Log.w("BrightnessPreference","negative result");
			mListener.onNegativeClosed();
		}
		// Runs on both results, so the system brightness always goes back to the values read when
		// the dialog bound.
		restoreOldBrightness();
	}

	private void restoreOldBrightness() {

		try {
	        // Mode 1 is automatic: the mode is written back and observers of the brightness URI
	        // are notified; otherwise the recorded manual level is sent. Any failure is printed
	        // and ignored.
	        if (mOldAutomatic == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
	            Settings.System.putInt(mContext.getContentResolver(),
	                    Settings.System.SCREEN_BRIGHTNESS_MODE,
	                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	            mContext.getContentResolver().notifyChange(
	                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
	            mListener.setBrightness(100);
	        } else {
	        	mListener.setBrightness(mOldBrightness);
	        }
	        Log.w("restoreOldBrightness","mOldBrightness = "+mOldBrightness);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	/**
	 * Percent of the seek bar range, not of 255: progress 117 of max 235 gives 100*117/235 = 49%.
	 * Out-of-range progress leaves the text unchanged.
	 */
	private void setProgressPercent() {
		if (mProgressPercentText == null || mSeekBar == null)
			return;
		int max = mSeekBar.getMax();
		int percent = 0;
		if (max > 0) {
			int value = mSeekBar.getProgress();
			if (value >= 0 && value <= max)
				percent = 100 * value / max;
			else
				return;
			StringBuilder sb = new StringBuilder();
			sb.append(percent).append("%");
			mProgressPercentText.setText(sb.toString());
		}
	}

	private void InitialSeekBar() {
		Log.w("BrightnessPreference","initialSeekBar Enter");
		// With nothing saved, 255-20 gives progress 235, shown as 100%.
		mSeekBar.setProgress(sp.getInt("brightness_preference_brightness",255) - 20);
		setProgressPercent();
		mCheckBox.setChecked(sp.getBoolean("brightness_preference_automatic",false));
	}
	
	private void UpdateBrightnessSummary(int first,boolean isAutomatic){
		if(isAutomatic){
			setSummary(R.string.summary_brightness_preference_automatic);
		}else{
			// 20 is the lowest level and gets its own text; other levels show a percent of 255,
			// e.g. 128 gives 100*128/255 = 50.
			if(first == 20){
				setSummary(R.string.summary_brightness_preference_min_brightness);
			}else{				
			   setSummary(mContext.getResources().getString(R.string.summary_brightness_preference,(100*first)/255));
			}
		}
	}
	@Override
	protected void onBindView(View view) {
		// After the default binding, title and summary get fixed text sizes and a 15-pixel left
		// padding.
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);  
		summary.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		summary.setPadding(15, 0, 0, 0);
		title.setPadding(15, 0, 0, 0);
	}
	
	
}
