/*
 * Checks, under Robolectric, BrightnessPreference's dialog and CommonListAdapter's loading task.
 * The brightness tests put the preference on a real PreferenceActivity screen and open its dialog
 * by clicking the list row. They then move the seek bar or check box, close with OK or Cancel, and
 * compare the percent text, the saved shared preferences, the summary and the order of listener
 * callbacks recorded in calls. The adapter tests wait for a load task to finish, then idle the
 * main looper so its main-thread results land before the items and empty-flag reports are checked.
 */
package com.talletia.powersavemode.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;

import com.talletia.powersavemode.common.datatype.CommonListAdapter;
import com.talletia.powersavemode.common.datatype.CommonListItem;
import com.talletia.powersavemode.power.BrightnessPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {
    private Application app;
    /**
     * Each listener callback appends one line such as "progress 100". Tests clear the list right
     * before the steps whose calls they compare.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        // Each test starts at system brightness 200 in manual mode (mode 0). Both tests expect
        // "brightness 200" to reach the listener when the dialog closes, whether by OK or Cancel.
        app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    /** The caller's preference screen, which is not part of this code. */
    public static class SettingsScreen extends PreferenceActivity {
    }

    /** A preference screen holding the brightness preference, as its caller builds one. */
    private BrightnessPreference brightnessOnAScreen() {
        // setup() takes the activity through create, start and resume, so it has a list view that
        // can be clicked.
        PreferenceActivity activity = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        BrightnessPreference preference =
                new BrightnessPreference(activity, Robolectric.buildAttributeSet().build());
        preference.setTitle("Brightness");
        // Each callback returns its argument unchanged, so the preference gets back exactly the
        // value it passed.
        preference.setOnBrightnessChangedListener(new BrightnessPreference.OnBrightnessChangedListener() {
            public int onProgressChanged(int progress) {
                calls.add("progress " + progress);
                return progress;
            }

            public int setBrightness(int brightness) {
                calls.add("brightness " + brightness);
                return brightness;
            }

            public void onCheckBoxClicked(boolean isAuto) {
                calls.add("automatic " + isAuto);
            }

            public void onPositiveClosed() {
                calls.add("ok");
            }

            public void onNegativeClosed() {
                calls.add("cancel");
            }
        });
        screen.addPreference(preference);
        activity.setPreferenceScreen(screen);
        // Runs the posted work so the list view is bound to the new screen before row 0 is
        // clicked.
        shadowOf(activity.getMainLooper()).idle();
        return preference;
    }

    private static AlertDialog open(BrightnessPreference preference, PreferenceActivity activity) {
        // Row 0 is the screen's only preference, so clicking it opens the brightness dialog.
        // Idling lets the dialog show before getDialog() reads it back.
        activity.getListView().performItemClick(null, 0, 0);
        shadowOf(activity.getMainLooper()).idle();
        return (AlertDialog) preference.getDialog();
    }

    private void close(BrightnessPreference preference, int button) {
        ((AlertDialog) preference.getDialog()).getButton(button).performClick();
        // Idles the main looper so the work posted by the button click has run before the caller
        // asserts.
        shadowOf(app.getMainLooper()).idle();
    }

    private static PreferenceActivity activityOf(BrightnessPreference preference) {
        // The preference was built with the activity as its context, so this cast recovers the
        // screen that shows it.
        return (PreferenceActivity) preference.getContext();
    }

    @Test
    public void brightnessDialogPreviewsSavesOnOkAndRestoresTheOldBrightness() {
        BrightnessPreference preference = brightnessOnAScreen();
        open(preference, activityOf(preference));
        // On opening at system brightness 200 the dialog shows "100%". Moving the seek bar to 100
        // must then read "42%".
        assertEquals("100%", preference.mProgressPercentText.getText().toString());
        calls.clear();
        // setProgress fires the preference's change handling, which shows up as "progress 100" in
        // calls.
        preference.mSeekBar.setProgress(100);
        assertEquals("42%", preference.mProgressPercentText.getText().toString());
        close(preference, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences saved = app.getSharedPreferences("brightness_preference", Context.MODE_PRIVATE);
        // OK stores 120 with automatic off, and the summary expects 47% for that stored value.
        assertEquals(120, saved.getInt("brightness_preference_brightness", 0));
        assertFalse(saved.getBoolean("brightness_preference_automatic", true));
        assertEquals("47% brightness", preference.getSummary().toString());
        // The expected order is the preview first, then "ok", then "brightness 200" as the dialog
        // closes.
        assertEquals(Arrays.asList("progress 100", "ok", "brightness 200"), calls);

        open(preference, activityOf(preference));
        // Reopening starts from the saved position 100, not from the system's 200.
        assertEquals(100, preference.mSeekBar.getProgress());
        calls.clear();
        preference.mSeekBar.setProgress(10);
        // Cancel leaves the stored 120 and the summary as they were, yet the listener still gets
        // "brightness 200" after "cancel".
        close(preference, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(120, saved.getInt("brightness_preference_brightness", 0));
        assertEquals("47% brightness", preference.getSummary().toString());
        assertEquals(Arrays.asList("progress 10", "cancel", "brightness 200"), calls);
    }

    @Test
    public void brightnessSummaryForAutomaticAndLowest() {
        BrightnessPreference preference = brightnessOnAScreen();
        open(preference, activityOf(preference));
        calls.clear();
        // Checking automatic hides the seek bar and reports "automatic true", then "brightness
        // 100".
        preference.mCheckBox.setChecked(true);
        assertEquals(View.GONE, preference.mSeekBar.getVisibility());
        assertEquals(Arrays.asList("automatic true", "brightness 100"), calls);
        close(preference, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Automatic brightness", preference.getSummary().toString());

        open(preference, activityOf(preference));
        preference.mCheckBox.setChecked(false);
        assertEquals(View.VISIBLE, preference.mSeekBar.getVisibility());
        preference.mSeekBar.setProgress(0);
        assertEquals("0%", preference.mProgressPercentText.getText().toString());
        close(preference, AlertDialog.BUTTON_POSITIVE);
        // With progress 0 the summary reads "Lowest brightness" rather than "0% brightness". With
        // automatic on it read "Automatic brightness" instead of a percent.
        assertEquals("Lowest brightness", preference.getSummary().toString());
    }

    /** Publishes one item a name from the background and records what the task reports. */
    private static class Loader implements CommonListAdapter.LoadDataTaskCallBacks {
        final List<String> names;
        final List<Boolean> reports = new ArrayList<Boolean>();
        int started;

        Loader(String... names) {
            this.names = Arrays.asList(names);
        }

        public void onPreExecute() {
            started++;
        }

        public Boolean doInBackground(CommonListAdapter.LoadDataTask task, Void... params) {
            for (String name : names) {
                // publishItem runs on the background thread, yet the assertions only see the items
                // once the main looper has idled.
                task.publishItem(new CommonListItem(name));
            }
            return true;
        }

        public void updateView(boolean empty) {
            reports.add(empty);
        }
    }

    /**
     * Reads the adapter's items back by ref name in adapter order, so the assertions compare plain
     * strings.
     */
    private static List<String> names(CommonListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getRefName());
        }
        return names;
    }

    @Test
    public void loadClearsTheListAndAddsEachPublishedItem() throws Exception {
        CommonListAdapter adapter = new CommonListAdapter(app);
        // The stale "old" item must be gone afterwards, so a load clears the list before adding
        // the published items.
        adapter.add(new CommonListItem("old"));
        Loader loader = new Loader("first", "second");
        // get() waits for the background work to finish. The idle that follows runs its
        // main-thread results.
        adapter.startLoadDataTask(loader).get();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second"), names(adapter));
        assertEquals(1, loader.started);
        // One report of false: updateView ran once, with a non-empty list.
        assertEquals(Arrays.asList(false), loader.reports);
    }

    @Test
    public void supersededLoadChangesNothing() throws Exception {
        CommonListAdapter adapter = new CommonListAdapter(app);
        Loader superseded = new Loader("stale");
        Loader current = new Loader("fresh");
        // The second task starts before the first is waited on, which supersedes the first.
        CommonListAdapter.LoadDataTask first = adapter.startLoadDataTask(superseded);
        adapter.startLoadDataTask(current).get();
        // The test also waits for the superseded task, so any late items or report from it would
        // have had the chance to land before the checks.
        first.get();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(Arrays.asList("fresh"), names(adapter));
        assertTrue(superseded.reports.isEmpty());
        // Only "fresh" is listed and only the current loader got a report, so a superseded task
        // neither adds items nor calls updateView.
        assertEquals(Arrays.asList(false), current.reports);
    }
}
