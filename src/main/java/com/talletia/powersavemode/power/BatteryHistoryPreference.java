/*
 * Preference row that, when bound, finds a BatteryHistoryChart in its view and passes it the
 * BatteryStats it was built with.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

public class BatteryHistoryPreference extends Preference {
	
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The cast fails if the view under that id is not a BatteryHistoryChart.
        BatteryHistoryChart chart = (BatteryHistoryChart)
                view.findViewById(R.id.battery_history_chart);
        chart.setStats(mStats);
    }

    protected BatteryHistoryPreference(Context context, BatteryStats stats) {
        super(context);
        setLayoutResource(R.layout.preference_batteryhistory);
        mStats = stats;
    }



    private BatteryStats mStats;

}
