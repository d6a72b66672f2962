/*
 * Robolectric tests of the power-mode store and what applies its modes: ModeProvider reached
 * through the content resolver, DBHelper's upgrade, SwitchTools writing a mode's settings to the
 * device, the mode screen's switches, and the boot receiver. setUp clears the app's static state
 * and puts the device into a known state before the store first starts, and the store's fourth
 * mode, My mode, matches that state. Tests then read the device back through device(), the store
 * through rows(), and the saved mode id from the powermanager preferences.
 */
package com.talletia.powersavemode.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.talletia.powersavemode.common.datatype.P3Switch;
import com.talletia.powersavemode.common.utils.XmlParseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private static final Uri MODES = Modes.ModeColumns.CONTENT_URI;
    private Application app;
    private ContentResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        DeviceSide.resetStaticState();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        prefs = app.getSharedPreferences("powermanager", Context.MODE_PRIVATE);
        // The device as the user left it, before the modes store first starts.
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        ContentResolver.setMasterSyncAutomatically(true);
        telephony().setDataEnabled(true);
        Settings.Secure.putInt(resolver, "mobile_data", 1);
        // Robolectric keeps this setting, moved to Global, apart in System, where the code reads it.
        Settings.System.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0);
        // These values are what the fourth mode, My mode, holds after the store starts, e.g. a
        // 60000 timeout against 15000 for Work mode.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 150);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Wi-Fi, Bluetooth, sync, mobile data, GPS, feedback, timeout, brightness, its mode, rotation. */
    private List<Object> device() {
        // The order is fixed and matches the list above, because tests compare whole lists; a
        // missing System setting reads as -1.
        return Arrays.asList(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled(),
                BluetoothAdapter.getDefaultAdapter().isEnabled(),
                ContentResolver.getMasterSyncAutomatically(), telephony().isDataEnabled(),
                Settings.Secure.isLocationProviderEnabled(resolver, "gps"),
                setting(Settings.System.HAPTIC_FEEDBACK_ENABLED), setting(Settings.System.SCREEN_OFF_TIMEOUT),
                setting(Settings.System.SCREEN_BRIGHTNESS), setting(Settings.System.SCREEN_BRIGHTNESS_MODE),
                setting(Settings.System.ACCELEROMETER_ROTATION));
    }

    private int setting(String name) {
        return Settings.System.getInt(resolver, name, -1);
    }

    /**
     * Only an ACTION_UP at time 0 is sent, with no down; the tests rely on this alone toggling the
     * switch and running its listener.
     */
    private static void tap(P3Switch view) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Keeps the last match of all recorded broadcasts, so a later broadcast of the same action
     * wins; null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void longStandbyAppliesModeOneAndOffAppliesTheUsersOwnMode() {
        // Taken before the screen opens, so it records the device as set up, which mode 4 must
        // restore.
        List<Object> usersOwn = device();
        ActivityController<PowerModeSettingActivity> controller =
                Robolectric.buildActivity(PowerModeSettingActivity.class).setup();
        P3Switch longStandby = (P3Switch) controller.get().findViewById(R.id.switch_long_standby);
        assertFalse(longStandby.isChecked());

        // Mode 1 turns off Wi-Fi, Bluetooth, sync, data and GPS, sets feedback 0, timeout 15000,
        // brightness 20 in manual mode and rotation off, and broadcasts the airplane switch with
        // enable false.
        tap(longStandby);
        assertEquals(1, prefs.getInt("current_mode_id", 0));
        assertEquals(Arrays.<Object>asList(false, false, false, false, false, 0, 15000, 20, 0, 0), device());
        assertFalse(lastBroadcast("android.intent.action.AIRPLANEMODE_SWITCH").getBooleanExtra("enable", true));
        controller.pause().resume();
        assertTrue(longStandby.isChecked());

        tap(longStandby);
        // Turning long standby off saves mode 4 and brings back every value captured before the
        // first tap.
        assertEquals(4, prefs.getInt("current_mode_id", 0));
        assertEquals(usersOwn, device());
        controller.pause().resume();
        assertFalse(longStandby.isChecked());
    }

    @Test
    public void intelligentSavingSetsThePropertyStartsTheServiceAndTellsTheSystem() {
        ActivityController<PowerModeSettingActivity> controller =
                Robolectric.buildActivity(PowerModeSettingActivity.class).setup();
        P3Switch intelligent = (P3Switch) controller.get().findViewById(R.id.switch_intel_save);
        // Turning intelligent saving on sets the system property to 1, requests the powersavemode
        // service through ctl.start and broadcasts the mode change; turning it off sets 0 and
        // requests performancemode.
        tap(intelligent);
        assertEquals("1", SystemProperties.get("sys.zte.electricity.mode"));
        assertEquals("powersavemode", SystemProperties.get("ctl.start"));
        assertTrue(lastBroadcast("android.intent.action.ELECTRICITY_MODE_CHANGED") != null);
        controller.pause().resume();
        assertTrue(intelligent.isChecked());

        tap(intelligent);
        assertEquals("0", SystemProperties.get("sys.zte.electricity.mode"));
        assertEquals("performancemode", SystemProperties.get("ctl.start"));
        controller.pause().resume();
        assertFalse(intelligent.isChecked());
    }

    /**
     * Reads one column of every row as text, in the order the store returns them;
     * try-with-resources closes the cursor.
     */
    private List<String> rows(Uri uri, String column) {
        List<String> values = new ArrayList<String>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void storeCreatesTheFourModesOnItsFirstStartOnly() {
        // Columns are read as text, so numeric values compare as strings such as "15000".
        assertEquals(Arrays.asList("Work mode", "Casual mode", "Alarm mode", "My mode"), rows(MODES, "mode_name"));
        assertEquals(Arrays.asList("15000", "30000", "15000", "60000"), rows(MODES, "timeout"));
        assertEquals(Arrays.asList("1", "1", "0", "1"), rows(MODES, "base_net"));
        assertEquals(Arrays.asList("0", "2", "0", "1"), rows(MODES, "net_data"));
        assertEquals(Arrays.asList("0", "0", "0", "1"), rows(MODES, "wifi"));

        // Deleting Casual mode and starting a second provider instance checks that the defaults
        // are made only once: had they been made again, Casual mode would be back.
        resolver.delete(Uri.withAppendedPath(MODES, "2"), null, null);
        Robolectric.setupContentProvider(ModeProvider.class, "com.talletia.powersavemode.power.provider");
        assertEquals(Arrays.asList("Work mode", "Alarm mode", "My mode"), rows(MODES, "mode_name"));
    }

    @Test
    public void storeAnswersEachOperationOnTheModesAndOnOneMode() {
        // Sorting by _id DESC puts My mode first, so it holds the highest of the default ids.
        try (Cursor cursor = resolver.query(MODES, null, null, null, "_id DESC")) {
            cursor.moveToFirst();
            assertEquals("My mode", cursor.getString(cursor.getColumnIndexOrThrow("mode_name")));
        }
        ContentValues values = new ContentValues();
        values.put("mode_name", "Night");
        values.put("timeout", 5000);
        // The new row is given id 5, one past the defaults, and the returned uri ends in that id.
        Uri night = resolver.insert(MODES, values);
        assertEquals(Uri.withAppendedPath(MODES, "5"), night);
        assertEquals(Arrays.asList("Night"), rows(night, "mode_name"));

        values.put("timeout", 7000);
        // Updating through the single-mode uri and through the collection uri with a selection
        // each report one changed row.
        assertEquals(1, resolver.update(night, values, null, null));
        assertEquals(Arrays.asList("7000"), rows(night, "timeout"));
        values.put("timeout", 8000);
        assertEquals(1, resolver.update(MODES, values, "mode_name=?", new String[] {"Night"}));
        assertEquals(Arrays.asList("8000"), rows(night, "timeout"));

        assertEquals(1, resolver.delete(night, null, null));
        // Deleting by selection on the collection uri removes Work mode, which therefore has id 1.
        assertEquals(1, resolver.delete(MODES, "_id=?", new String[] {"1"}));
        assertEquals(Arrays.asList("Casual mode", "Alarm mode", "My mode"), rows(MODES, "mode_name"));

        // A path the provider does not match is refused with IllegalArgumentException for both
        // query and delete.
        Uri unknown = Uri.parse("content://com.talletia.powersavemode.power.provider/other");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("an unknown uri is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail("an unknown uri is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Robolectric leaves manifest receivers to the system: the boot goes to each one declared. */
    private void boot() throws Exception {
        // The manifest must declare exactly one boot receiver; each is made with its no-argument
        // constructor by reflection and its onReceive called directly.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app, boot);
        }
    }

    @Test
    public void bootReappliesLongStandbyOnly() throws Exception {
        // With mode 1 saved, boot applies its 15000 timeout; with mode 2 saved, the 99 set by hand
        // stays, so boot acts for long standby only.
        prefs.edit().putInt("current_mode_id", 1).commit();
        boot();
        assertEquals(15000, setting(Settings.System.SCREEN_OFF_TIMEOUT));

        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 99);
        prefs.edit().putInt("current_mode_id", 2).commit();
        boot();
        assertEquals(99, setting(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void mobileDataAndBluetoothActOnlyOnTheirValues() throws Exception {
        SwitchTools tools = new SwitchTools(app);
        // Value 2 leaves data on as set up, 0 turns it off and 1 on again; Bluetooth follows the
        // same values.
        tools.setNetData(2);
        assertTrue(telephony().isDataEnabled());
        tools.setNetData(0);
        assertFalse(telephony().isDataEnabled());
        tools.setNetData(1);
        assertTrue(telephony().isDataEnabled());

        tools.setBluetooth(2);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tools.setBluetooth(0);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        tools.setBluetooth(1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void securityTestVersionKeepsMobileData() throws Exception {
        // The config path is saved, pointed at a file declaring security_test true, and restored
        // in finally, where the static security_test field is also cleared so the value read here
        // does not reach later tests.
        Object path = DeviceSide.get(XmlParseUtils.class, "CONFIG_PATH");
        File file = new File(app.getFilesDir(), "hs_customize.xml");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<config security_test=\"true\"/>");
        }
        DeviceSide.set(XmlParseUtils.class, "CONFIG_PATH", file.getPath());
        try {
            new SwitchTools(app).setNetData(0);
            assertTrue(telephony().isDataEnabled());
        } finally {
            DeviceSide.set(XmlParseUtils.class, "CONFIG_PATH", path);
            DeviceSide.set(XmlParseUtils.class, "security_test", null);
        }
    }

    @Test
    public void brightnessModeIsNormalised() {
        SwitchTools tools = new SwitchTools(app);
        // Each pair is the stored brightness_auto and the expected SCREEN_BRIGHTNESS_MODE: 5 gives
        // 0, 1 gives 1, 0 gives 0, so 5 falls back to manual; brightness 90 is applied each time.
        for (int[] mode : new int[][] {{5, 0}, {1, 1}, {0, 0}}) {
            ContentValues values = new ContentValues();
            values.put("brightness_auto", mode[0]);
            values.put("brightness", 90);
            Uri uri = resolver.insert(MODES, values);
            // The new mode's id is the last segment of the uri insert returns.
            tools.switchingMode(Integer.parseInt(uri.getLastPathSegment()));
            assertEquals(mode[1], setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
            assertEquals(90, setting(Settings.System.SCREEN_BRIGHTNESS));
        }
    }

    @Test
    public void positionsFollowTheStoreOrder() {
        SwitchTools tools = new SwitchTools(app);
        // After Casual mode (id 2) is deleted, the order is ids 1, 3, 4: id 1 is at 0, id 4 at 2,
        // and the unknown id 9 gives 3; position 1 names Alarm mode.
        resolver.delete(Uri.withAppendedPath(MODES, "2"), null, null);
        assertEquals(0, tools.getPosition(1));
        assertEquals(2, tools.getPosition(4));
        assertEquals(3, tools.getPosition(9));
        assertEquals("Alarm mode", tools.convertPositionToName(1));
        assertEquals("My mode", tools.convertPositionToName(tools.getPosition(4)));
    }

    @Test
    public void upgradeFromVersionOneKeepsTheModesAndAddsTheNewColumns() {
        // A version 1 database without the rotate and intelligent columns is written by hand;
        // opening it through DBHelper upgrades it, keeping the row and filling rotate with 0 and
        // intelligent with 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mode.db"), null);
        old.execSQL("CREATE TABLE modelist (_id INTEGER PRIMARY KEY, mode_name TEXT, base_net TEXT,"
                + " net_data TEXT, wifi TEXT, gps TEXT, brightness_auto TEXT, brightness INTEGER,"
                + " timeout INTEGER, feedback TEXT, bluetooth TEXT, sync TEXT)");
        old.execSQL("INSERT INTO modelist (mode_name, timeout) VALUES ('Old', 12000)");
        old.setVersion(1);
        old.close();

        try (Cursor cursor = new DBHelper(app).getReadableDatabase()
                .rawQuery("SELECT mode_name, timeout, rotate, intelligent FROM modelist", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Old", cursor.getString(0));
            assertEquals(12000, cursor.getInt(1));
            assertEquals(0, cursor.getInt(2));
            assertEquals(1, cursor.getInt(3));
        }
    }
}
