/*
 * The start: Robolectric is the host. It gives the device's battery broadcast, battery statistics
 * and apps, launches PowerSaveModeActivity as the launcher does and prints what each screen shows.
 * Robolectric's TabHost does not run the tabs' activities, so each tab's activity is opened here.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.talletia.powersavemode.power;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSide.resetStaticState();
        // Settings a device has, which the modes store reads at its first start.
        Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 1);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Advances the Robolectric clock five hours, so the earliest record below (now minus four
        // hours) is still a positive elapsed time.
        SystemClock.sleep(5 * 3600 * 1000L);
        long now = SystemClock.elapsedRealtime();
        BatteryStats stats = new BatteryStats();
        // Five hourly records take the level from 100 down to 76, the same level the broadcast
        // below reports.
        stats.addHistory(now - 4 * 3600 * 1000L, 100, true);
        stats.addHistory(now - 3 * 3600 * 1000L, 97, false);
        stats.addHistory(now - 2 * 3600 * 1000L, 90, false);
        stats.addHistory(now - 3600 * 1000L, 82, false);
        stats.addHistory(now, 76, false);
        // Each row holds a package, its label, its uid and its power. The same uid goes to
        // installApp and addUidPower, so the power-use list can put a name and icon on each
        // figure. The powers 180, 95, 40 and 3 total 318, with Mail the largest.
        String[][] apps = {{"com.example.mail", "Mail", "10001", "180"},
                {"com.example.maps", "Maps", "10002", "95"},
                {"com.example.music", "Music player", "10003", "40"},
                {"com.example.clock", "Clock", "10004", "3"}};
        for (String[] a : apps) {
            DeviceSide.installApp(app, a[0], a[1], Integer.parseInt(a[2]));
            stats.addUidPower(Integer.parseInt(a[2]), Double.parseDouble(a[3]));
        }
        // Set before any activity is built, so every screen created below starts from these
        // figures.
        BatteryStats.setDeviceStats(stats);
        DeviceSide.sendBattery(app, 76, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);

        // The same MAIN / LAUNCHER intent the launcher sends, aimed at PowerSaveModeActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, PowerSaveModeActivity.class.getName());
        PowerSaveModeActivity main = Robolectric.buildActivity(PowerSaveModeActivity.class, launcher)
                .setup().get();
        print("Main screen", main);
        TabHost tabs = main.getTabHost();
        ShadowTabHost shadowTabs = shadowOf(tabs);
        // The tab tags are the tab labels, so the same strings look up each spec.
        String[] tags = new String[] {main.getString(R.string.boost),
                main.getString(R.string.use_power), main.getString(R.string.menu_mode)};
        for (String tag : tags) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowTabs.getSpecByTag(tag));
            // Prints every text found in the tab's indicator view.
            System.out.println("   tab: " + DeviceSide.texts(spec.getIndicatorAsView()));
        }
        for (String tag : tags) {
            Intent content = shadowOf(shadowTabs.getSpecByTag(tag)).getContentAsIntent();
            Class<? extends Activity> cls = Class.forName(content.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The battery tab opens through DeviceSide.openBatteryScreen. The other tabs are built
            // directly from their content intent, so they see its extras.
            print("Tab " + tag, cls == BatteryInfoFragment.class
                    ? DeviceSide.openBatteryScreen(app, content)
                    : Robolectric.buildActivity(cls, content).setup().get());
        }
    }

    private static void print(String title, Activity activity) {
        // Runs posted work, such as handler messages, so the texts printed are the ones the screen
        // ends up showing.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : DeviceSide.texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
