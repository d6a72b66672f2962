/*
 * Shows one app's power use: its name, its share of the total and the power it used, handed in by
 * BatteryStatsHelper.startBatteryDetailPage through PowerSaveModeActivity.startPreferencePanel.
 */
package com.talletia.powersavemode.power;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.TextView;

public class PowerUsageDetail extends Activity {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_PERCENT = "percent";
    static final String EXTRA_POWER = "power";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Bundle args = getIntent().getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.usage_detail, args.getString(EXTRA_TITLE),
                args.getDouble(EXTRA_PERCENT), args.getDouble(EXTRA_POWER)));
        setContentView(text);
    }
}
