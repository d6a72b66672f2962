/*
 * Takes the device's battery statistics and turns the power each uid used into BatterySippers,
 * ordered by power, named and iconed from the package manager. Each sipper that got both a name and
 * an icon goes to the handler as message 1; once all are named, message 2 reports the list drawn.
 * startBatteryDetailPage opens one app's figures.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatteryStatsHelper {
    private final Context mContext;
    private final Handler mHandler;
    private BatteryStats mStats;
    private final List<BatterySipper> mUsageList = new ArrayList<BatterySipper>();
    private double mTotalPower;
    private double mMaxPower;

    public BatteryStatsHelper(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void create(Bundle icicle) {
        getStats();
    }

    public BatteryStats getStats() {
        if (mStats == null) {
            mStats = BatteryStats.getDeviceStats();
        }
        return mStats;
    }

    public void clearStats() {
        mStats = null;
    }

    /**
     * Rebuilds the usage list from the statistics held, or from newly taken ones when forceUpdate
     * is set.
     */
    public void refreshStats(boolean forceUpdate) {
        if (forceUpdate) {
            clearStats();
        }
        mUsageList.clear();
        mTotalPower = 0;
        mMaxPower = 0;
        for (BatteryStats.Uid uid : getStats().getUidStats()) {
            double power = uid.getPower();
            if (power > 0) {
                mUsageList.add(new BatterySipper(uid));
                mTotalPower += power;
                mMaxPower = Math.max(mMaxPower, power);
            }
        }
        Collections.sort(mUsageList);

        PackageManager pm = mContext.getPackageManager();
        for (BatterySipper sipper : mUsageList) {
            String[] packages = pm.getPackagesForUid(sipper.uidObj.getUid());
            if (packages == null) {
                continue;
            }
            try {
                ApplicationInfo info = pm.getApplicationInfo(packages[0], 0);
                sipper.name = info.loadLabel(pm).toString();
                sipper.icon = info.loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            mHandler.sendMessage(mHandler.obtainMessage(1, sipper));
        }
        mHandler.sendEmptyMessage(2);
    }

    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }

    public double getTotalPower() {
        return mTotalPower;
    }

    public double getMaxPower() {
        return mMaxPower;
    }

    /** Names and icons load within refreshStats, so no background work is left to stop. */
    public void pause() {
    }

    public void destroy() {
        clearStats();
        mUsageList.clear();
    }

    /**
     * Opens PowerUsageDetail with the app's name, share and power. The flag is the caller's; this
     * page has no optional parts.
     */
    public void startBatteryDetailPage(Context context, BatterySipper sipper, boolean showOptions) {
        Bundle args = new Bundle();
        args.putString(PowerUsageDetail.EXTRA_TITLE, sipper.name);
        args.putDouble(PowerUsageDetail.EXTRA_PERCENT, sipper.percent);
        args.putDouble(PowerUsageDetail.EXTRA_POWER, sipper.getSortValue());
        PowerSaveModeActivity.startPreferencePanel(PowerUsageDetail.class.getName(), args, 0, null,
                null, 0);
    }
}
