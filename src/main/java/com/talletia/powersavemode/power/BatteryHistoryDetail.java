/*
 * Shows the battery level history of the statistics that PowerUsageSummary marshalled into the
 * "stats" argument.
 */
package com.talletia.powersavemode.power;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceActivity;

public class BatteryHistoryDetail extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The stats come as a marshalled Parcel in the "stats" byte array of the
        // fragment-arguments bundle.
        Bundle args = getIntent().getBundleExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS);
        byte[] data = args.getByteArray("stats");
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // Unmarshalling leaves the read position at the end, so it is rewound before
        // createFromParcel reads.
        parcel.setDataPosition(0);
        BatteryHistoryChart chart = new BatteryHistoryChart(this);
        chart.setStats(BatteryStats.createFromParcel(parcel));
        // The parcel is recycled only after createFromParcel has read the stats out of it.
        parcel.recycle();
        setContentView(chart);
    }
}
