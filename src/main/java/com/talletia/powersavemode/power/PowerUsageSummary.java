/*
 * Shows battery state and per-app power use in a preference screen. onResume registers for
 * battery-changed broadcasts and rebuilds the list. Each broadcast updates the status text, clears
 * the helper's stats and rebuilds again. refreshStats asks BatteryStatsHelper for its usage list
 * and adds up to twelve PowerGaugePreference rows, keyed by uid so mHandler can later set icons
 * and names as the helper loads them. The chart button and the history row marshal the stats into
 * bytes and open BatteryHistoryDetail; an app row opens the helper's detail page.
 */
package com.talletia.powersavemode.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

public class PowerUsageSummary extends PreferenceActivity {


    /**
     * Passed to computeBatteryRealtime in refreshStats, so the reported period counts from the
     * last charge.
     */
    private int mStatsType = BatteryStats.STATS_SINCE_CHARGED;
    /**
     * The activity itself, set in onCreate and used as the Context for the helper, intents and
     * strings.
     */
    private PowerUsageSummary mContext;
    /**
     * The "app_list" group, emptied and refilled on every refreshStats.
     */
    private PreferenceGroup mAppListGroup;
    private TextView mBatteryStatusPref;
    /**
     * Shows the formatted battery-on time computed in refreshStats.
     */
    private TextView mBatteryUsedPref;
    /**
     * Created in onCreate with mHandler, whose messages 1 and 2 this activity handles. Paused in
     * onPause and destroyed in onDestroy.
     */
    private BatteryStatsHelper mStatsHelper;

    /**
     * Integer division truncates the percentage: level 57 of scale 200 gives 5700/200 = 28, shown
     * as "28%". Missing extras fall back to level 0 and scale 100.
     */
    public static String getBatteryPercentage(Intent batteryChangedIntent) {
        int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

        int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return String.valueOf((level * 100) / scale) + "%";
    }

    /**
     * Only the charging case appends a second string for the plug type, picked as AC, USB or any
     * other positive plug value. Statuses outside the four handled ones, including the unknown
     * default, use the fallback string.
     */
    public static String getBatteryStatus(Resources res, Intent batteryChangedIntent) {
        String statusString;
        int plugType = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int status = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            statusString = res.getString(2131429056);
            if (plugType > 0) {
                int resId;
                if (plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                    resId = 2131429057;
                } else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                    resId = 2131429058;
                } else {
                    resId = 2131429059;
                }
                statusString = statusString + " " + res.getString(resId);
            }
        } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            statusString = res.getString(2131429060);
        } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            statusString = res.getString(2131429061);
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            statusString = res.getString(2131429062);
        } else {
            statusString = res.getString(2131429055);
        }
        return statusString;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = this;
        // The helper must exist and be created from the saved state before any listener or
        // refreshStats reads from it.
        mStatsHelper = new BatteryStatsHelper(mContext, mHandler);
        mStatsHelper.create(icicle);
        setContentView(2130968608);

        addPreferencesFromResource(2131099648);
        // The key must match the group in the preference XML.
        mAppListGroup = (PreferenceGroup) findPreference("app_list");
        mBatteryStatusPref = (TextView) findViewById(R.id.battery_status);
        mBatteryUsedPref = (TextView) findViewById(R.id.battery_hours);
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The helper's stats are cleared before the list is rebuilt.
                mStatsHelper.clearStats();
                refreshStats();
            }
        });

        findViewById(R.id.button_chart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stats are written without per-uid data into a byte array stored under "stats"
                // and passed as fragment arguments to BatteryHistoryDetail. These are the same
                // steps the history row takes in onPreferenceTreeClick.
                final Parcel parcel = Parcel.obtain();
                mStatsHelper.getStats().writeToParcelWithoutUids(parcel, 0);
                byte[] statsBuffer = parcel.marshall();
                parcel.recycle();
                Bundle args = new Bundle();
                args.putByteArray("stats", statsBuffer);
                // Open the battery history detail screen
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(mContext, BatteryHistoryDetail.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The battery-changed broadcast is sticky, so registering delivers the current state at
        // once and the status line fills in without waiting for a change.
        mContext.registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // This rebuild runs first; the receiver rebuilds again when the broadcast is delivered.
        refreshStats();
    }

    @Override
    public void onPause() {
        mStatsHelper.pause();
        // Drops pending icon and name updates so none land after pause. The unregister call pairs
        // with the registration in onResume.
        mHandler.removeMessages(1);
        mContext.unregisterReceiver(mBatteryInfoReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStatsHelper.destroy();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        boolean ret = false;
        if (preference instanceof BatteryHistoryPreference) {
            final Parcel parcel = Parcel.obtain();
            mStatsHelper.getStats().writeToParcelWithoutUids(parcel, 0);
            byte[] statsBuffer = parcel.marshall();
            parcel.recycle();
            Bundle args = new Bundle();
            args.putByteArray("stats", statsBuffer);
            // Open the battery history detail screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(mContext, BatteryHistoryDetail.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            mContext.startActivity(intent);
            ret = super.onPreferenceTreeClick(screen, preference);
        } else if (preference instanceof PowerGaugePreference) {
            PowerGaugePreference pgp = (PowerGaugePreference) preference;
            // The row carries the BatterySipper it was built from in refreshStats.
            BatterySipper sipper = pgp.getInfo();
            mStatsHelper.startBatteryDetailPage(mContext, sipper, true);
            ret = super.onPreferenceTreeClick(screen, preference);
        }
        return ret;
    }

    /**
     * Active only between onResume and onPause.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                String batteryLevel = getBatteryPercentage(intent);
                String batteryStatus = getBatteryStatus(getResources(),intent);
                // Percentage and status are filled into one formatted string with two arguments.
                String charging_text = context.getResources().getString(2131428982,batteryLevel,batteryStatus);
                mBatteryStatusPref.setText(charging_text);

                // Every battery change clears the helper's stats and rebuilds the app list.
                mStatsHelper.clearStats();
                refreshStats();
            }
        }
    };

    /**
     * Bound to the main looper because it is created as an activity field. Message 1 carries a
     * BatterySipper whose name and icon are ready; message 2 reports the screen fully drawn.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Name and icon of an app have been loaded
                    BatterySipper sipper = (BatterySipper) msg.obj;
                    // Looks up the row by the uid key set in refreshStats. A sipper whose row was
                    // dropped by the thresholds or the cap yields null and is skipped.
                    PowerGaugePreference pgp =
                            (PowerGaugePreference) findPreference(Integer.toString(sipper.uidObj.getUid()));
                    if (pgp != null) {
                        pgp.setIcon(sipper.icon);
                        pgp.setTitle(sipper.name);
                    }
                    break;
                case 2:
                    if (mContext != null) {
                        mContext.reportFullyDrawn();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds the list from scratch: first the battery-on time text, then the rows ordered by
     * power.
     */
    private void refreshStats() {
        mAppListGroup.removeAll();
        // Rows sort by the order value set below rather than by insertion order.
        mAppListGroup.setOrderingAsAdded(false);

        final long statsPeriod;
        // The millisecond clock is scaled to microseconds for computeBatteryRealtime, and the
        // result is divided by 1000 before formatting. For example, 7,200,000,000 becomes
        // 7,200,000.
        final long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        statsPeriod = mStatsHelper.getStats().computeBatteryRealtime(elapsedRealtimeUs,
                mStatsType);
        String statsPeriodString = Utils.formatElapsedTime(mContext,
                statsPeriod / 1000, true);

        String batteryUsedString = mContext.getString(2131428985, statsPeriodString);
        mBatteryUsedPref.setText(batteryUsedString);

        // Reloads the usage list. This must run before getUsageList, getTotalPower and getMaxPower
        // are read.
        mStatsHelper.refreshStats(false);

        for (BatterySipper sipper : mStatsHelper.getUsageList()) {
            // Entries with a sort value under 5 are skipped, then those under 1% of total power.
            // With a total of 1500, a value of 30 is 2% and kept, while 12 is 0.8% and dropped.
            if (sipper.getSortValue() < 5) continue;
            final double percentOfTotal =
                    ((sipper.getSortValue() / mStatsHelper.getTotalPower()) * 100);

            if (percentOfTotal < 1) continue;
            PowerGaugePreference pref = new PowerGaugePreference(mContext, null, sipper);
            // Bar length is relative to the largest entry: value 300 with max 600 gives 50.
            final double percentOfMax =
                    (sipper.getSortValue() * 100) / mStatsHelper.getMaxPower();

            sipper.percent = percentOfTotal;
            pref.setTitle(sipper.name);
            // Higher power gives a lower order and so sits higher. Values are truncated to int, so
            // 300.9 and 300.1 tie.
            pref.setOrder(Integer.MAX_VALUE - (int) sipper.getSortValue());
            pref.setPercent(percentOfMax, percentOfTotal);
            if (sipper.uidObj != null) {
                // The uid key lets message 1 in mHandler find this row later.
                pref.setKey(Integer.toString(sipper.uidObj.getUid()));
            }
            mAppListGroup.addPreference(pref);

            // Stops once the group holds 12 rows, since removeAll emptied it at the start.
            if (mAppListGroup.getPreferenceCount() > 11) {
                break;
            }
        }
    }

}
