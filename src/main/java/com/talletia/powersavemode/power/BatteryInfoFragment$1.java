/*
 * Dialog button listener bound to one BatteryInfoFragment; it reaches that activity's
 * package-private fields and methods directly.
 */
package com.talletia.powersavemode.power;

import android.content.DialogInterface;

class BatteryInfoFragment$1 implements DialogInterface.OnClickListener {
BatteryInfoFragment fragment;
BatteryInfoFragment$1(BatteryInfoFragment fragment) { this.fragment = fragment; }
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
