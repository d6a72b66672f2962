/*
 * One app row of the power use list: the app's icon and name, its share of the total as text and a
 * bar as long as its share of the largest user.
 */
package com.talletia.powersavemode.power;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PowerGaugePreference extends Preference {
    private final BatterySipper mInfo;
    private int mProgress;
    private String mPercentText;

    public PowerGaugePreference(Context context, Drawable icon, BatterySipper info) {
        super(context);
        setWidgetLayoutResource(R.layout.power_gauge);
        setIcon(icon);
        mInfo = info;
    }

    public BatterySipper getInfo() {
        return mInfo;
    }

    public void setPercent(double percentOfMax, double percentOfTotal) {
        mProgress = (int) Math.round(percentOfMax);
        mPercentText = Math.round(percentOfTotal) + getContext().getString(R.string.percent_sign);
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((ProgressBar) view.findViewById(R.id.gauge)).setProgress(mProgress);
        ((TextView) view.findViewById(R.id.percent)).setText(mPercentText);
    }
}
