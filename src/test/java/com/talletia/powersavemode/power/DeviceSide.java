/*
 * The device's part for the start and the tests: its sticky battery broadcast, its battery
 * statistics and installed apps, and the static state of the app's classes, which outlives one
 * Robolectric application.
 */
package com.talletia.powersavemode.power;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and keeps no state of its own; both test classes call resetStaticState in
 * their set-up before building any activity, so values left by an earlier test in the same JVM do
 * not leak in.
 */
class DeviceSide {

    /**
     * Scale is fixed at 100, so level is the percentage, e.g. 76 reads as 76%. The broadcast is
     * sticky so a receiver registered later still gets it, and idling the main looper runs
     * receivers and posted work before the method returns.
     */
    static void sendBattery(Context context, int level, int status, int plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(context.getMainLooper()).idle();
    }

    /**
     * Robolectric hands a sticky broadcast to a receiver inside registerReceiver, before onCreate
     * has found its views; a device posts it to the main thread. So the battery broadcast is held
     * back until the battery screen is up, then delivered.
     */
    @SuppressWarnings("unchecked")
    static BatteryInfoFragment openBatteryScreen(Context context, Intent content) throws Exception {
        // The sticky intents live in the shadow of the instrumentation, so the shadow is extracted
        // and its private map read by reflection; removing the battery entry means
        // registerReceiver during setup finds nothing to deliver.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field field = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
        field.setAccessible(true);
        Intent battery = ((Map<String, Intent>) field.get(instrumentation))
                .remove(Intent.ACTION_BATTERY_CHANGED);
        // setup drives the activity through create, start and resume, so its views exist before
        // the held-back broadcast goes out.
        BatteryInfoFragment screen = Robolectric.buildActivity(BatteryInfoFragment.class, content)
                .setup().get();
        // With no battery broadcast sent beforehand, nothing is delivered and the screen opens
        // without battery data.
        if (battery != null) {
            context.sendStickyBroadcast(battery);
            shadowOf(context.getMainLooper()).idle();
        }
        return screen;
    }

    /**
     * nonLocalizedLabel gives the app its label without any resources, and uid is what links the
     * app to the power figures a test records for the same uid.
     */
    static void installApp(Context context, String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Texts of the visible views under root, the rows of each list included. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    /**
     * An invisible view drops its whole subtree. Each list row is built fresh with getView(i,
     * null, list) and its texts joined into one entry, so a row showing Mail and 57% gives "Mail |
     * 57%"; a row with no text still adds an empty entry.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // A list's own children are not walked, only its adapter's rows, so rows already laid out
        // are not counted a second time.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> row = new ArrayList<String>();
                collect(list.getAdapter().getView(i, null, (ViewGroup) list), row);
                out.add(String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Puts the app's static state back to what a new process has. */
    static void resetStaticState() throws Exception {
        set(PowerSaveModeActivity.class, "mContext", null);
        // Each flag is a static boolean; Field.set unboxes the Boolean false into it.
        for (String flag : new String[] {"isTimingSaveElectricityStart", "isDonotDisturbStart",
                "isTimingSaveElectricityStartToastShow", "isDonotDisturbStartToastShow",
                "isSmartLowModeStart", "isCharging"}) {
            set(PowerSaveModeActivity.class, flag, false);
        }
        set(RemainingTimeCalculate.class, "instance", null);
        set(LeftChargingTimeCalculator.class, "sReceiver", null);
        set(LeftChargingTimeCalculator.class, "sChargingNextLevelup", false);
        set(LeftChargingTimeCalculator.class, "sLastChargingTime", 0L);
        set(LeftChargingTimeCalculator.class, "sLastChargingType", 0);
        set(LeftChargingTimeCalculator.class, "sLastChargingLevel", -1);
        set(LeftChargingTimeCalculator.class, "sLastBatteryStatus", -1);
        // A fresh stats object, so power and history figures recorded by one test are gone in the
        // next.
        BatteryStats.setDeviceStats(new BatteryStats());
    }

    /**
     * Works on static fields only, since the receiver passed is null, and only on fields declared
     * by cls itself; a renamed field fails with NoSuchFieldException.
     */
    static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
