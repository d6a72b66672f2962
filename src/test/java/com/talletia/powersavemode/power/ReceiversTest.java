/*
 * Drives the power-saving receivers under Robolectric and checks what they change: the screen-off
 * timeout and brightness settings, the toasts shown, the broadcasts sent and the daily alarms
 * armed. Tests pin the local clock by swapping the JVM default time zone, then express each
 * expected alarm with at() in that same zone, so setLocalTime must run before at() or launchMain.
 * setUp gives every test a 60000 ms timeout as a baseline, and a later value shows which mode row
 * was applied.
 */
package com.talletia.powersavemode.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String TIMED_FROM = "com.talletia.powermanager.timingsaveelectricity.from";
    private static final String TIMED_TO = "com.talletia.powermanager.timingsaveelectricity.to";
    private static final String DND_FROM = "com.talletia.powermanager.atnightdonotdisturb.from";
    private static final String DND_TO = "com.talletia.powermanager.atnightdonotdisturb.to";
    private static final long DAY = 86400000L;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Default zone from before the test. setLocalTime replaces the JVM-wide default, so tearDown
     * puts this one back to keep it from leaking into other tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        DeviceSide.resetStaticState();
        zone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
        // Baseline timeout. A test that still reads 60000 after an event knows that no mode was
        // applied.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone, in whole minutes, so that the local time now is hour:minute. */
    private static void setLocalTime(int hour, int minute) {
        // Offset in minutes is the target minute of the day minus the current UTC minute of the
        // day. For example, for 12:00 at 20:00 UTC it is 720 - 1200 = -480.
        long offset = (hour * 60 + minute) - Math.round((System.currentTimeMillis() % DAY) / 60000.0);
        // Wraps the offset into ±720 minutes so the zone stays a plausible one. For example, for
        // 23:30 at 01:00 UTC, 1410 - 60 = 1350 becomes -90, which is 23:30 on the previous UTC
        // day.
        offset = 60000L * (offset > 720 ? offset - 1440 : offset < -720 ? offset + 1440 : offset);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** Local hour:minute:00, dayOffset days from today, in seconds. */
    private static long at(int dayOffset, int hour, int minute) {
        // Uses the default zone, so the result follows whatever setLocalTime chose. The
        // milliseconds are not cleared, but the division by 1000 drops them.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // Adding whole days is exact here because SimpleTimeZone with a fixed offset has no
        // daylight-saving shift.
        return (calendar.getTimeInMillis() + dayOffset * DAY) / 1000;
    }

    private void launchMain() {
        Robolectric.buildActivity(PowerSaveModeActivity.class).setup();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the caller checks any settings or
        // toasts.
        shadowOf(app.getMainLooper()).idle();
    }

    private int timeout() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private void setTimeout(int value) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, value);
    }

    /** First alarm times, in seconds, by the action each alarm broadcasts. */
    private Map<String, Long> alarms() {
        Map<String, Long> times = new HashMap<String, Long>();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Each armed alarm must repeat every day. A second alarm with the same action
            // overwrites the first in the map.
            assertEquals(DAY, alarm.interval);
            times.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm.triggerAtTime / 1000);
        }
        return times;
    }

    private List<String> broadcastsSince(int count) {
        List<String> actions = new ArrayList<String>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Callers record the list size before an action, so only the broadcasts that action caused
        // are returned.
        for (Intent intent : sent.subList(count, sent.size())) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void switchModeBroadcastAppliesThatModesRow() {
        launchMain();
        // Mode row 3 should give a 15 s timeout and brightness 20, and its airplane-mode request
        // must be the last broadcast sent.
        send(new Intent("zte.com.powermanager.SWITCH_MODE").putExtra("switch_id", 3));
        assertEquals(15000, timeout());
        assertEquals(20, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent airplane = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.AIRPLANEMODE_SWITCH", airplane.getAction());
        assertTrue(airplane.getBooleanExtra("enable", false));
    }

    @Test
    public void smartLowBatteryAppliesTheLowModeAndBringsTheCurrentModeBack() {
        setLocalTime(12, 0);
        prefs.edit().putBoolean("smart_low_switch", true).putInt("smart_low_value", 20)
                .putInt("choosemodeLow", 2).putInt("current_mode_id", 2)
                .putBoolean("timing_save_electricity_switch", true).commit();
        launchMain();
        DeviceSide.sendBattery(app, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // At 50%, above the threshold of 20, nothing is applied and the baseline timeout stays.
        assertEquals(60000, timeout());

        DeviceSide.sendBattery(app, 15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(15000, timeout());
        assertTrue(PowerSaveModeActivity.isSmartLowModeStart());
        // Corrupting the timeout shows that SAVE_SMART_LOW applies the low mode again rather than
        // relying on the earlier change.
        setTimeout(99);
        send(new Intent("talletia.com.cn.powermanager.SAVE_SMART_LOW"));
        assertEquals(15000, timeout());

        DeviceSide.sendBattery(app, 30, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // Rising above the threshold ends smart-low and restores the current mode's 30 s timeout.
        assertEquals(30000, timeout());
        assertFalse(PowerSaveModeActivity.isSmartLowModeStart());
        assertEquals("Casual mode", ShadowToast.getTextOfLatestToast());
        // With the timed window at 23:00–07:00 and the clock at noon, the start fires tonight and
        // the end fires tomorrow morning.
        assertEquals(at(0, 23, 0), (long) alarms().get(TIMED_FROM));
        assertEquals(at(1, 7, 0), (long) alarms().get(TIMED_TO));
    }

    @Test
    public void timedSavingAppliesTheChosenModeInsideTheWindowAndTheCurrentOneAfter() {
        setLocalTime(12, 0);
        prefs.edit().putBoolean("timing_save_electricity_switch", true)
                .putInt("timing_save_electricity_from_hour", 11).putInt("timing_save_electricity_to_hour", 13)
                .putInt("choosemode", 0).putInt("current_mode_id", 2).commit();
        launchMain();
        send(new Intent("talletia.com.cn.powermanager.SaveTimingSaveElectricity"));
        assertEquals("Timed power saving started", ShadowToast.getTextOfLatestToast());
        assertEquals(15000, timeout());
        // The clock is at 12:00 inside the 11–13 window, so today's 11:00 has passed and the start
        // is armed for tomorrow while the end is still today.
        assertEquals(at(1, 11, 0), (long) alarms().get(TIMED_FROM));
        assertEquals(at(0, 13, 0), (long) alarms().get(TIMED_TO));

        send(new Intent(TIMED_TO));
        assertEquals("Timed power saving ended", ShadowToast.getTextOfLatestToast());
        assertEquals(30000, timeout());
    }

    @Test
    public void nightDoNotDisturbToastsAtItsStartAndEnd() {
        setLocalTime(23, 30);
        prefs.edit().putBoolean("do_not_disturb_switch", true).commit();
        launchMain();
        send(new Intent("talletia.com.cn.powermanager.DoNotDisturb"));
        assertEquals("Night do not disturb started", ShadowToast.getTextOfLatestToast());
        // The clock is at 23:30, so 23:00 has passed and both boundaries are armed for tomorrow.
        assertEquals(at(1, 23, 0), (long) alarms().get(DND_FROM));
        assertEquals(at(1, 7, 0), (long) alarms().get(DND_TO));

        send(new Intent(DND_TO));
        assertEquals("Night do not disturb ended", ShadowToast.getTextOfLatestToast());
        // Exactly one toast for the start and one for the end.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void timeChangeRearmsBothWindows() {
        setLocalTime(12, 0);
        prefs.edit().putBoolean("timing_save_electricity_switch", true)
                .putBoolean("do_not_disturb_switch", true)
                .putInt("at_night_do_not_disturb_from_hour", 22).commit();
        launchMain();
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        Map<String, Long> alarms = alarms();
        // All four alarms are rearmed: the start and end of both windows.
        assertEquals(4, alarms.size());
        assertEquals(at(0, 23, 0), (long) alarms.get(TIMED_FROM));
        assertEquals(at(1, 7, 0), (long) alarms.get(TIMED_TO));
        // Only the start of do-not-disturb was moved, to 22:00. Its end and the timed window keep
        // 23:00 and 07:00.
        assertEquals(at(0, 22, 0), (long) alarms.get(DND_FROM));
        assertEquals(at(1, 7, 0), (long) alarms.get(DND_TO));
    }

    @Test
    public void windowsSendTheRightBroadcastAndArmTheNextBoundaries() {
        // from, to, now; the broadcast; the first from and to alarms as day offset, hour.
        int[][] cases = {
                {7, 23, 6, 1, 0, 7, 0, 23}, {7, 23, 12, 0, 1, 7, 0, 23}, {7, 23, 23, 1, 1, 7, 1, 23},
                {23, 7, 2, 0, 0, 23, 0, 7}, {23, 7, 12, 1, 0, 23, 1, 7}, {23, 7, 23, 0, 1, 23, 1, 7}};
        prefs.edit().putBoolean("timing_save_electricity_switch", true).commit();
        // Each case pins the clock to half past the given hour. For example, {23, 7, 2, ...} is
        // 02:30 inside an overnight window, so the start is broadcast and both alarms fall today
        // at 23:00 and 07:00. In {7, 23, 23, ...}, 23:30 is after the end, so the end is broadcast
        // and both alarms move to tomorrow.
        for (int[] c : cases) {
            setLocalTime(c[2], 30);
            prefs.edit().putInt("timing_save_electricity_from_hour", c[0])
                    .putInt("timing_save_electricity_to_hour", c[1]).commit();
            String expected = c[3] == 0 ? TIMED_FROM : TIMED_TO;
            String label = Arrays.toString(c);

            int sent = shadowOf(app).getBroadcastIntents().size();
            // Each case runs twice, once through the switch tool with true and once through a time
            // change. Both paths must send the same single broadcast and arm the same alarms.
            new SwitchTools(app).OpenTimerOfTimingSaveElectricity(true);
            assertEquals(label, Arrays.asList(expected), broadcastsSince(sent));
            assertEquals(label, at(c[4], c[5], 0), (long) alarms().get(TIMED_FROM));
            assertEquals(label, at(c[6], c[7], 0), (long) alarms().get(TIMED_TO));

            sent = shadowOf(app).getBroadcastIntents().size();
            new TimerReceiver(app).onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
            assertEquals(label, Arrays.asList(expected), broadcastsSince(sent));
            assertEquals(label, at(c[4], c[5], 0), (long) alarms().get(TIMED_FROM));
            assertEquals(label, at(c[6], c[7], 0), (long) alarms().get(TIMED_TO));
        }
        // Outside the window the end goes out only when asked for.
        setLocalTime(12, 30);
        // The loop leaves the window at 23:00–07:00, so 12:30 is outside it.
        int sent = shadowOf(app).getBroadcastIntents().size();
        new SwitchTools(app).OpenTimerOfTimingSaveElectricity();
        assertEquals(new ArrayList<String>(), broadcastsSince(sent));
    }

    @Test
    public void eachTransitionToastsAndSwitchesOnce() {
        prefs.edit().putInt("choosemode", 0).putInt("current_mode_id", 2).commit();
        launchMain();
        send(new Intent(TIMED_FROM));
        assertEquals(15000, timeout());
        setTimeout(99);
        // A repeated start leaves the timeout at 99 and adds no toast, so a start takes effect
        // only once per transition.
        send(new Intent(TIMED_FROM));
        assertEquals(99, timeout());
        assertEquals(1, ShadowToast.shownToastCount());

        send(new Intent(TIMED_TO));
        assertEquals(30000, timeout());
        setTimeout(99);
        send(new Intent(TIMED_TO));
        assertEquals(99, timeout());
        assertEquals(2, ShadowToast.shownToastCount());

        // While smart-low is active, a timed start neither changes the timeout nor toasts.
        PowerSaveModeActivity.setSmartLowModeStart(true);
        send(new Intent(TIMED_FROM));
        assertEquals(99, timeout());
        assertEquals(2, ShadowToast.shownToastCount());

        send(new Intent(DND_FROM));
        // Duplicate do-not-disturb events each add a toast only once.
        send(new Intent(DND_FROM));
        assertEquals(3, ShadowToast.shownToastCount());
        send(new Intent(DND_TO));
        send(new Intent(DND_TO));
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Night do not disturb ended", ShadowToast.getTextOfLatestToast());
    }
}
