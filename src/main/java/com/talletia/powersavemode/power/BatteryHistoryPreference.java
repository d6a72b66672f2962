/*
 * Preference row that, when bound, finds a BatteryHistoryChart in its view and passes it the
 * BatteryStats held in mStats.
 */
package com.talletia.powersavemode.power;

import android.preference.Preference;
import android.view.View;

public class BatteryHistoryPreference extends Preference {
	
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The cast fails if the view under that id is not a BatteryHistoryChart.
        BatteryHistoryChart chart = (BatteryHistoryChart)
                view.findViewById(android.R.attr.theme);
        chart.setStats(mStats);
    }

    protected BatteryHistoryPreference() {
        super(null);
    }



    private BatteryStats mStats;

}
