/*
 * Robolectric tests of the battery-use screens: PowerUsageSummary ranks installed apps by the
 * power recorded in BatteryStats, draws the level history and opens BatteryHistoryDetail or
 * PowerUsageDetail, and its static helpers turn a battery intent into text. setUp clears static
 * state, moves the clock ten hours on, installs a fresh BatteryStats as the device's stats, sends
 * a 76% discharging broadcast and starts PowerSaveModeActivity. Each test then records history and
 * per-uid power into stats before opening the summary, so the screen is built from those figures.
 */
package com.talletia.powersavemode.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath.Point;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PowerUseTest {
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    private PowerSaveModeActivity main;
    private BatteryStats stats;

    @Before
    public void setUp() throws Exception {
        DeviceSide.resetStaticState();
        app = RuntimeEnvironment.getApplication();
        // Ten hours on the test clock let tests place history up to five hours back without going
        // below zero.
        SystemClock.sleep(10 * HOUR);
        stats = new BatteryStats();
        BatteryStats.setDeviceStats(stats);
        DeviceSide.sendBattery(app, 76, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        main = Robolectric.buildActivity(PowerSaveModeActivity.class).setup().get();
    }

    private void addApp(int uid, String label, double power) {
        // The package name is built from uid, and the same uid ties the recorded power to the
        // app's label.
        DeviceSide.installApp(app, "com.example.app" + uid, label, uid);
        stats.addUidPower(uid, power);
    }

    private PowerUsageSummary openSummary() {
        PowerUsageSummary summary = Robolectric.buildActivity(PowerUsageSummary.class).setup().get();
        // Idling runs whatever the screen posted to the main thread during setup before the test
        // reads it.
        shadowOf(app.getMainLooper()).idle();
        return summary;
    }

    private static PreferenceGroup appList(PowerUsageSummary summary) {
        return (PreferenceGroup) summary.findPreference("app_list");
    }

    @Test
    public void ranksAppsByPowerAndRefreshRebuildsTheList() {
        long now = SystemClock.elapsedRealtime();
        // Only the sample five hours back is flagged true; the later ones at 99% and 76% are
        // false, and the on-battery time of 3h 0m 0s runs from the first false sample, three hours
        // back.
        stats.addHistory(now - 5 * HOUR, 100, true);
        stats.addHistory(now - 3 * HOUR, 99, false);
        stats.addHistory(now, 76, false);
        addApp(10001, "Maps", 95);
        addApp(10002, "Mail", 180);
        addApp(10003, "Music", 40);
        PowerUsageSummary summary = openSummary();

        assertEquals("76% - Discharging",
                ((TextView) summary.findViewById(R.id.battery_status)).getText().toString());
        assertEquals("3h 0m 0s on battery",
                ((TextView) summary.findViewById(R.id.battery_hours)).getText().toString());
        PreferenceGroup list = appList(summary);
        assertEquals(3, list.getPreferenceCount());
        // Power sums to 315: Mail's 180/315 is 57.1%, shown as 57% with a full gauge as the
        // largest; Music's 40/315 is 12.7%, shown as 13%, and its gauge is 40/180 of Mail's, 22.
        String[] order = {"Mail", "Maps", "Music"};
        for (int i = 0; i < 3; i++) {
            PowerGaugePreference row = (PowerGaugePreference) list.getPreference(i);
            assertEquals(order[i], row.getTitle().toString());
            assertNotNull(row.getIcon());
        }
        assertTrue(shadowOf(summary).getReportFullyDrawn());
        View top = list.getPreference(0).getView(null, summary.getListView());
        assertEquals("57%", ((TextView) top.findViewById(R.id.percent)).getText().toString());
        assertEquals(100, ((ProgressBar) top.findViewById(R.id.gauge)).getProgress());
        View last = list.getPreference(2).getView(null, summary.getListView());
        assertEquals("13%", ((TextView) last.findViewById(R.id.percent)).getText().toString());
        assertEquals(22, ((ProgressBar) last.findViewById(R.id.gauge)).getProgress());

        // Camera's 300 tops the list only after the refresh button rebuilds it.
        addApp(10004, "Camera", 300);
        summary.findViewById(R.id.refresh).performClick();
        assertEquals(4, list.getPreferenceCount());
        assertEquals("Camera", list.getPreference(0).getTitle().toString());
    }

    @Test
    public void rowsUnderFiveOrUnderOnePercentAreLeftOutAndTwelveAtMostShown() {
        // Total power is 865.9: Tiny's 4.9 is under 5 and Small share's 6 is 0.7%, both left out;
        // the fifteen apps of 50 to 64 pass, but only the twelve largest are kept, 64 down to 53.
        addApp(10001, "Tiny", 4.9);
        addApp(10002, "Small share", 6);
        for (int uid = 10100; uid < 10115; uid++) {
            addApp(uid, "App " + uid, 50 + uid - 10100);
        }
        PreferenceGroup list = appList(openSummary());
        assertEquals(12, list.getPreferenceCount());
        assertEquals("App 10114", list.getPreference(0).getTitle().toString());
        assertEquals("App 10103", list.getPreference(11).getTitle().toString());

        // Clearing the per-uid map leaves only the three apps added next.
        stats.getUidStats().clear();
        addApp(10001, "Tiny", 4.9);
        addApp(10002, "Small share", 6);
        // Total 710.9: Small share's 6 is 0.84%, under one percent though above 5, so only Big
        // remains.
        addApp(10003, "Big", 700);
        PowerUsageSummary summary = Robolectric.buildActivity(PowerUsageSummary.class).setup().get();
        list = appList(summary);
        assertEquals(1, list.getPreferenceCount());
        assertEquals("Big", list.getPreference(0).getTitle().toString());
    }

    /** Lays the chart out at 200 by 100 and draws it on a recording canvas. */
    private static Canvas drawn(View chart) {
        // Laying out gives the chart its 200 by 100 size to scale the history to; Robolectric's
        // canvas records the paths drawn.
        chart.layout(0, 0, 200, 100);
        Canvas canvas = new Canvas();
        chart.draw(canvas);
        return canvas;
    }

    /** A parcel put back in the pool, so the next one taken from the pool is this one. */
    private static Parcel pooledParcel() {
        // Relies on the pool handing back the parcel recycled last, so assertSame later shows the
        // code under test recycled the parcel it took.
        Parcel pooled = Parcel.obtain();
        pooled.recycle();
        return pooled;
    }

    @Test
    public void chartButtonDrawsTheLevelHistory() {
        long now = SystemClock.elapsedRealtime();
        // Over two hours the x axis spans 0 to 200, so samples land at 0, 100 and 200; y is the
        // drop from 100% on a height of 100, so levels 100, 80 and 20 give 0, 20 and 80.
        stats.addHistory(now - 2 * HOUR, 100, false);
        stats.addHistory(now - HOUR, 80, false);
        stats.addHistory(now, 20, false);
        PowerUsageSummary summary = openSummary();
        Parcel pooled = pooledParcel();
        summary.findViewById(R.id.button_chart).performClick();
        // The click takes the pooled parcel and hands it back once the stats are marshalled.
        assertSame(pooled, Parcel.obtain());
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(BatteryHistoryDetail.class.getName(), intent.getComponent().getClassName());

        BatteryHistoryDetail detail = Robolectric.buildActivity(BatteryHistoryDetail.class, intent)
                .setup().get();
        // The chart is the first child of the detail screen's content view.
        View chart = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        Canvas canvas = drawn(chart);
        assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());
        ShadowLegacyPath path = Shadow.extract(shadowOf(canvas).getDrawnPath(0));
        assertEquals(Arrays.asList(new Point(0, 0, Point.Type.MOVE_TO),
                new Point(100, 20, Point.Type.LINE_TO), new Point(200, 80, Point.Type.LINE_TO)),
                path.getPoints());
    }

    @Test
    public void historyRowDrawsItsStatsAndOpensTheHistory() {
        long now = SystemClock.elapsedRealtime();
        stats.addHistory(now - HOUR, 90, false);
        stats.addHistory(now, 60, false);
        PowerUsageSummary summary = openSummary();
        // The row is built straight from the summary and stats; its chart, drawn at the same size,
        // makes one path.
        BatteryHistoryPreference row = new BatteryHistoryPreference(summary, stats);
        View chart = row.getView(null, summary.getListView()).findViewById(R.id.battery_history_chart);
        Canvas canvas = drawn(chart);
        assertEquals(1, shadowOf(canvas).getPathPaintHistoryCount());

        Parcel pooled = pooledParcel();
        // A click on the history row goes the same way as the chart button: through a pooled
        // parcel to BatteryHistoryDetail.
        summary.onPreferenceTreeClick(summary.getPreferenceScreen(), row);
        assertSame(pooled, Parcel.obtain());
        assertEquals(BatteryHistoryDetail.class.getName(),
                shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnAppRowOpensItsFigures() {
        addApp(10001, "Mail", 180);
        addApp(10002, "Maps", 95);
        PowerUsageSummary summary = openSummary();
        ListView listView = summary.getListView();
        // Row 0 is the list's heading, row 1 the largest user.
        listView.performItemClick(null, 1, 1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PowerUsageDetail.class.getName(), intent.getComponent().getClassName());
        // The detail screen is asked for as a PreferenceActivity fragment named by
        // PowerUsageDetail's class.
        assertEquals(PowerUsageDetail.class.getName(),
                intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        PowerUsageDetail detail = Robolectric.buildActivity(PowerUsageDetail.class, intent)
                .setup().get();
        String shown = ((TextView) ((ViewGroup) detail.findViewById(android.R.id.content))
                .getChildAt(0)).getText().toString();
        // Mail's share is 180/275, 65.45%, shown with one decimal as 65.5%, followed by its power
        // with one decimal in mAh.
        assertEquals("Mail\n65.5% of battery use\n180.0 mAh", shown);
    }

    @Test
    public void batteryPercentageTruncatesAndDefaults() {
        // 57 of scale 200 is 28.5%, truncated to 28%; an intent with no level or scale gives 0%.
        assertEquals("28%", PowerUsageSummary.getBatteryPercentage(
                new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 200)));
        assertEquals("0%", PowerUsageSummary.getBatteryPercentage(new Intent()));
    }

    @Test
    public void batteryStatusNamesEachStatusAndPlug() {
        // Each case is status, plug and expected text: the plug is named only when charging, so
        // Full on AC is just Full, and status 99 falls to Unknown as does a missing status.
        Object[][] cases = {
                {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, "Charging (AC)"},
                {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, "Charging (USB)"},
                {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_WIRELESS, "Charging (wireless)"},
                {BatteryManager.BATTERY_STATUS_CHARGING, 0, "Charging"},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0, "Discharging"},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0, "Not charging"},
                {BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, "Full"},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, 0, "Unknown"},
                {99, 0, "Unknown"}};
        for (Object[] c : cases) {
            Intent intent = new Intent().putExtra(BatteryManager.EXTRA_STATUS, (int) c[0])
                    .putExtra(BatteryManager.EXTRA_PLUGGED, (int) c[1]);
            assertEquals(c[2], PowerUsageSummary.getBatteryStatus(app.getResources(), intent));
        }
        assertEquals("Unknown", PowerUsageSummary.getBatteryStatus(app.getResources(), new Intent()));
    }
}
