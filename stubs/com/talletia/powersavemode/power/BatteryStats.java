/*
 * Stand-in for the device's battery statistics service and its android.os.BatteryStats, which this
 * host can't give. It holds what the device records: the battery level history (elapsed realtime in
 * milliseconds, level, plugged) and the power each uid used, in mAh. The device side (the start and
 * the tests) records them and hands them in through setDeviceStats; the app reads them as it would
 * read the platform's statistics.
 */
package com.talletia.powersavemode.power;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class BatteryStats {
    /** The only period this stand-in records: everything since the last charge. */
    public static final int STATS_SINCE_CHARGED = 0;

    private static BatteryStats sDeviceStats = new BatteryStats();

    public static class HistoryItem {
        public final long time;
        public final int level;
        public final boolean plugged;

        HistoryItem(long time, int level, boolean plugged) {
            this.time = time;
            this.level = level;
            this.plugged = plugged;
        }
    }

    public static class Uid {
        private final int mUid;
        private final double mPower;

        Uid(int uid, double power) {
            mUid = uid;
            mPower = power;
        }

        public int getUid() {
            return mUid;
        }

        public double getPower() {
            return mPower;
        }
    }

    private final List<HistoryItem> mHistory = new ArrayList<HistoryItem>();
    private final List<Uid> mUidStats = new ArrayList<Uid>();

    public static BatteryStats getDeviceStats() {
        return sDeviceStats;
    }

    public static void setDeviceStats(BatteryStats stats) {
        sDeviceStats = stats;
    }

    public void addHistory(long time, int level, boolean plugged) {
        mHistory.add(new HistoryItem(time, level, plugged));
    }

    public void addUidPower(int uid, double power) {
        mUidStats.add(new Uid(uid, power));
    }

    public List<HistoryItem> getHistory() {
        return mHistory;
    }

    public List<Uid> getUidStats() {
        return mUidStats;
    }

    /**
     * Microseconds on battery from the first unplugged record after the last plugged one up to
     * nowUs; 0 while the latest record is plugged or nothing is recorded.
     */
    public long computeBatteryRealtime(long nowUs, int which) {
        HistoryItem unplugged = null;
        for (HistoryItem item : mHistory) {
            if (item.plugged) {
                unplugged = null;
            } else if (unplugged == null) {
                unplugged = item;
            }
        }
        return unplugged == null ? 0 : nowUs - unplugged.time * 1000;
    }

    /** Writes the level history alone; the per-uid power stays behind. */
    public void writeToParcelWithoutUids(Parcel out, int flags) {
        out.writeInt(mHistory.size());
        for (HistoryItem item : mHistory) {
            out.writeLong(item.time);
            out.writeInt(item.level);
            out.writeInt(item.plugged ? 1 : 0);
        }
    }

    public static BatteryStats createFromParcel(Parcel in) {
        BatteryStats stats = new BatteryStats();
        for (int count = in.readInt(); count > 0; count--) {
            stats.addHistory(in.readLong(), in.readInt(), in.readInt() != 0);
        }
        return stats;
    }
}
