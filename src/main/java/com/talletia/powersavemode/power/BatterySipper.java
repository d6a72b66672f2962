/*
 * One app's share of the battery: the uid it was recorded under, the power it used, and the name,
 * icon and percent of the total that BatteryStatsHelper and PowerUsageSummary fill in. Sorting puts
 * the largest user first.
 */
package com.talletia.powersavemode.power;

import android.graphics.drawable.Drawable;

public class BatterySipper implements Comparable<BatterySipper> {
    public String name;
    public Drawable icon;
    public double percent;
    public BatteryStats.Uid uidObj;

    BatterySipper(BatteryStats.Uid uidObj) {
        this.uidObj = uidObj;
    }

    public double getSortValue() {
        return uidObj.getPower();
    }

    @Override
    public int compareTo(BatterySipper other) {
        return Double.compare(other.getSortValue(), getSortValue());
    }
}
