/*
 * Checks, under Robolectric, the main screen's tabs and receivers, the battery tab's response to
 * battery broadcasts, and the battery-life and charging-time estimates. Before each test, setUp
 * resets DeviceSide's static state and builds PowerSaveModeActivity. Tests send broadcasts through
 * DeviceSide.sendBattery and read the screen's texts, visibility and icon level back. The estimate
 * tests choose a mode row, and one of them swaps in a customised consumption file. Tests that
 * change static fields, files or system properties put the defaults back in finally blocks, so
 * later tests start from the same figures.
 */
package com.talletia.powersavemode.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.powersavemode.common.utils.XmlParseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryScreenTest {
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private Application app;
    private PowerSaveModeActivity main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        DeviceSide.resetStaticState();
        app = RuntimeEnvironment.getApplication();
        // The "powermanager" preferences hold current_mode_id. Tests write it before opening the
        // battery screen so the screen reads that mode.
        prefs = app.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
        main = Robolectric.buildActivity(PowerSaveModeActivity.class).setup().get();
    }

    private BatteryInfoFragment openScreen() {
        return Robolectric.buildActivity(BatteryInfoFragment.class).setup().get();
    }

    private static String text(BatteryInfoFragment screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(BatteryInfoFragment screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void mainScreenShowsThreeTabsAndRegistersItsReceivers() {
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        // Each row pairs a tab's tag, which is also its shown label, with the activity class its
        // content intent must name.
        String[][] expected = {{"Battery", BatteryInfoFragment.class.getName()},
                {"Power use", PowerUsageSummary.class.getName()},
                {"Modes", PowerModeSettingActivity.class.getName()}};
        for (String[] tab : expected) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tab[0]));
            assertEquals(tab[0], ((TextView) spec.getIndicatorAsView().findViewById(R.id.text_label))
                    .getText().toString());
            assertEquals(tab[1], spec.getContentAsIntent().getComponent().getClassName());
        }
        List<String> battery = new ArrayList<String>();
        List<String> timer = new ArrayList<String>();
        // Actions are sorted by receiver type, and receivers of any other type are ignored.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            for (int i = 0; i < filter.countActions(); i++) {
                if (wrapper.getBroadcastReceiver() instanceof BatteryReceiver) {
                    battery.add(filter.getAction(i));
                } else if (wrapper.getBroadcastReceiver() instanceof TimerReceiver) {
                    timer.add(filter.getAction(i));
                }
            }
        }
        // containsAll lets the battery receiver listen for more actions than these. The timer
        // receiver must listen for exactly the two time-change actions.
        assertTrue(battery.containsAll(Arrays.asList(Intent.ACTION_BATTERY_CHANGED,
                "zte.com.powermanager.SWITCH_MODE", "talletia.com.cn.powermanager.SAVE_SMART_LOW",
                "talletia.com.cn.powermanager.SaveTimingSaveElectricity",
                "talletia.com.cn.powermanager.DoNotDisturb",
                "com.talletia.powermanager.timingsaveelectricity.from",
                "com.talletia.powermanager.atnightdonotdisturb.to")));
        assertEquals(new HashSet<String>(Arrays.asList(Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED)), new HashSet<String>(timer));
    }

    @Test
    public void dischargingBroadcastShowsLevelAndEstimatesOfTheCurrentMode() {
        // Committed before the screen is built, so the screen reads mode 3 as it starts.
        prefs.edit().putInt("current_mode_id", 3).commit();
        ActivityController<BatteryInfoFragment> controller =
                Robolectric.buildActivity(BatteryInfoFragment.class).setup();
        BatteryInfoFragment screen = controller.get();
        // Level 40, discharging, plug value 0.
        DeviceSide.sendBattery(app, 40, DISCHARGING, 0);

        assertEquals("40%", text(screen, R.id.battery_value));
        // The expected icon levels fit (100 − percent) × 100, held within 0..10000. Here 40 gives
        // 6000; in the clamp test 120 gives 0 and −5 gives 10000.
        assertEquals(6000, ((ImageView) screen.findViewById(R.id.battery_icon)).getDrawable().getLevel());
        assertEquals(false, shown(screen, R.id.charging_label));
        assertEquals("Battery:", text(screen, R.id.battery_time_label));
        // While discharging, the time label reads "Battery:" and the time field repeats the level.
        assertEquals("40%", text(screen, R.id.battery_time));
        assertEquals("Normal mode", text(screen, R.id.current_mode));
        assertEquals(false, shown(screen, R.id.intelligent_mode));
        assertEquals(false, shown(screen, R.id.mode_detail));
        // Alarm mode's row: no radios, brightness 20 by hand, 15 s screen timeout.
        assertEquals("15 h 34 min", text(screen, R.id.remaining_time));
        ListView estimates = (ListView) screen.findViewById(R.id.estimate_list);
        assertEquals(Arrays.asList("Calls | 3 h 28 min", "Music | 14 h 13 min",
                "Internet | 2 h 50 min", "Video | 2 h 28 min", "Standby | 94 h 14 min"),
                DeviceSide.texts(estimates));

        // Turns wifi on in mode row 3 through the content provider. The pause and resume make the
        // screen read the row again, and the estimate drops from 15 h 34 min to 11 h 45 min.
        ContentValues wifiOn = new ContentValues();
        wifiOn.put("wifi", 1);
        app.getContentResolver().update(Modes.ModeColumns.CONTENT_URI, wifiOn, "_id=?", new String[] {"3"});
        controller.pause().resume();
        assertEquals("11 h 45 min", text(screen, R.id.remaining_time));
    }

    @Test
    public void chargingShowsTheTimeToFullOnceLearnedAndItsOwnLabelWhenFull() {
        BatteryInfoFragment screen = openScreen();
        // At 50% on AC the time field stays empty until a time per percent has been learned.
        DeviceSide.sendBattery(app, 50, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(shown(screen, R.id.charging_label));
        assertEquals("", text(screen, R.id.battery_time));
        for (int level = 51; level <= 52; level++) {
            // Advancing the clock 100 s between level steps is what gets timed as the charge rate.
            shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(100));
            DeviceSide.sendBattery(app, level, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        }
        DeviceSide.sendBattery(app, 52, CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // 100 s a percent, 48 percent to go: 4800 s, shown as 81 minutes.
        assertEquals("1h 21min", text(screen, R.id.battery_time));
        assertEquals("52%", text(screen, R.id.battery_value));

        // Full status replaces the time with the "Fully charged" label and hides the time field,
        // while the charging label stays shown.
        DeviceSide.sendBattery(app, 100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("Fully charged", text(screen, R.id.battery_time_label));
        assertEquals(false, shown(screen, R.id.battery_time));
        assertTrue(shown(screen, R.id.charging_label));
    }

    @Test
    public void modeLabelOpensTheSmartPowerSavingDialog() {
        BatteryInfoFragment screen = openScreen();
        DeviceSide.sendBattery(app, 40, DISCHARGING, 0);
        screen.findViewById(R.id.current_mode).performClick();
        // Clicking the mode label shows a confirmation dialog, which is read back as the latest
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Smart power saving on", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        // This host's PowerManager has no smart power saving, so it answers off.
        assertEquals("Smart power saving off", text(screen, R.id.current_mode));
        assertEquals(false, shown(screen, R.id.mode_detail));
    }

    @Test
    public void modeLabelsFollowTheStoredModeAndTheProperty() {
        prefs.edit().putInt("current_mode_id", 1).commit();
        // Set on the host before the screen opens. The finally block sets it back to "0" so later
        // tests see the default.
        SystemProperties.set("sys.zte.electricity.mode", "1");
        try {
            BatteryInfoFragment screen = openScreen();
            assertEquals("Long standby mode", text(screen, R.id.current_mode));
            // Stored mode 1 shows "Long standby mode". Property value "1" adds the visible
            // "Intelligent power saving" label.
            assertEquals("Intelligent power saving", text(screen, R.id.intelligent_mode));
            assertTrue(shown(screen, R.id.intelligent_mode));
        } finally {
            SystemProperties.set("sys.zte.electricity.mode", "0");
        }
    }

    @Test
    public void batteryIconLevelIsClamped() {
        BatteryInfoFragment screen = openScreen();
        ImageView icon = (ImageView) screen.findViewById(R.id.battery_icon);
        DeviceSide.sendBattery(app, 120, DISCHARGING, 0);
        assertEquals(0, icon.getDrawable().getLevel());
        DeviceSide.sendBattery(app, -5, DISCHARGING, 0);
        assertEquals(10000, icon.getDrawable().getLevel());
    }

    @Test
    public void remainingTimeDrawsFromTheModeRow() {
        // setPowerMode picks which mode row getConsumption reads.
        RemainingTimeCalculate calc = RemainingTimeCalculate.getInstance(app);
        // Work mode: network on, brightness 20 by hand, 15 s timeout.
        calc.setPowerMode(1);
        assertEquals(13.6394, calc.getConsumption(), 1e-4);
        // Casual mode: network, automatic brightness, 30 s timeout, feedback; mobile data 2 adds nothing.
        calc.setPowerMode(2);
        assertEquals(28.9444, calc.getConsumption(), 1e-4);
        // At level 40 the expectation is 720 divided by the mode's consumption plus 43. The value
        // 43 is the second figure of the default list written back in the test below.
        assertEquals(720 / (28.9444 + 43), calc.getOperationTime(40, RemainingTimeCalculate.OPERATION_MUSIC), 1e-3);
    }

    @Test
    public void remainingTimeTakesTheCustomisedFigures() throws Exception {
        // Saved so the finally block can point the parser back at its original file.
        Object path = DeviceSide.get(XmlParseUtils.class, "CONFIG_PATH");
        try {
            // Here the first figure is 100, which the call estimate adds, and the sixteenth is
            // 0.1, which the remaining-time estimate multiplies by 590. Mode 3's consumption
            // becomes 11.6394.
            useCustomisedFigures("100;40;200;250;10;5;10;15;15;30;400;1;5;15;10;0.1;0.3");
            RemainingTimeCalculate calc = RemainingTimeCalculate.getInstance(app);
            calc.setPowerMode(3);
            assertEquals(11.6394, calc.getConsumption(), 1e-4);
            assertEquals(720 / (100 + 11.6394), calc.getOperationTime(40, RemainingTimeCalculate.OPERATION_CALL), 1e-3);
            assertEquals(720 / (11.6394 + 590 * 0.1), calc.getRemainingTime(40), 1e-3);
        } finally {
            // The default figures are written back and read once. Then the saved path is restored
            // and both statics are cleared, so the next getInstance starts fresh.
            useCustomisedFigures("200;43;246;283;6;6;10;15;15;30;400;1;5;15;10;0.05;0.3");
            RemainingTimeCalculate.getInstance(app);
            DeviceSide.set(XmlParseUtils.class, "CONFIG_PATH", path);
            DeviceSide.set(RemainingTimeCalculate.class, "consumptionValues", null);
            DeviceSide.set(RemainingTimeCalculate.class, "instance", null);
        }
    }

    private void useCustomisedFigures(String figures) throws Exception {
        // The file goes in the app's files directory and holds one config element whose attribute
        // is the semicolon-separated list.
        File file = new File(app.getFilesDir(), "hs_customize.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<config powersaving_consumption=\"" + figures + "\"/>");
        }
        DeviceSide.set(XmlParseUtils.class, "CONFIG_PATH", file.getPath());
        // Clearing the cached figures and the singleton makes the next getInstance read the file
        // at the new path.
        DeviceSide.set(RemainingTimeCalculate.class, "consumptionValues", null);
        DeviceSide.set(RemainingTimeCalculate.class, "instance", null);
    }

    @Test
    public void chargingTimeAveragesEachTimedStep() {
        // Entries are keyed by plug type. "1" holds the average seconds per percent and
        // "1statistics" holds how many samples that average covers.
        SharedPreferences learned = app.getSharedPreferences("charging_per_level_time", Context.MODE_PRIVATE);
        learned.edit().putInt("1", 100).putInt("1statistics", 4).commit();
        LeftChargingTimeCalculator.getLeftChargingTime(app, 1, 50);
        int[] levels = {50, 51, 52, 54};
        for (int level : levels) {
            // The step to 54 takes 240 s over two percents. The final (120 + 5 × 104) / 6 = 106,
            // with the count going from 5 to 6, shows it is counted as one sample of 120 s per
            // percent.
            shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(120 * (level == 54 ? 2 : 1)));
            DeviceSide.sendBattery(app, level, CHARGING, 1);
            if (level == 52) {
                // The step into 51 began mid-percent and is not timed; 51 to 52 took 120 s.
                assertEquals((120 + 4 * 100) / 5, learned.getInt("1", 0));
                assertEquals(5, learned.getInt("1statistics", 0));
            }
        }
        assertEquals((120 + 5 * 104) / 6, learned.getInt("1", 0));
        assertEquals(6, learned.getInt("1statistics", 0));
    }

    @Test
    public void chargingTimeTextInHoursAndMinutes() {
        SharedPreferences learned = app.getSharedPreferences("charging_per_level_time", Context.MODE_PRIVATE);
        // 90 s per percent with a large sample count, so the reads below see a fixed rate.
        learned.edit().putInt("2", 90).putInt("2statistics", 10000).commit();
        assertEquals("1h 31min", LeftChargingTimeCalculator.getLeftChargingTime(app, 2, 40));
        assertEquals("2min", LeftChargingTimeCalculator.getLeftChargingTime(app, 2, 99));
        // At 100% there is nothing left to charge, and plug type 4 has no learned entry; both give
        // null.
        assertNull(LeftChargingTimeCalculator.getLeftChargingTime(app, 2, 100));
        assertNull(LeftChargingTimeCalculator.getLeftChargingTime(app, 4, 50));
        learned.edit().putInt("2", 60).commit();
        // A whole number of hours prints hours only, trailing space included.
        assertEquals("1h ", LeftChargingTimeCalculator.getLeftChargingTime(app, 2, 41));
        assertEquals("1min", LeftChargingTimeCalculator.getLeftChargingTime(app, 2, 99));
    }
}
