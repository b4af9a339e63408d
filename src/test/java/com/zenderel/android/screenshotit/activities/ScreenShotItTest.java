/*
 * Robolectric tests of the settings activity. They cover the first launch (helper file, capture
 * method, default summaries, run counter and tutorial), the save-folder dialog with a path that
 * can be made and one that cannot, and the licence refusal. Each test builds a fresh activity and
 * reads its effects back through prefs(), which opens the preferences file named by the activity's
 * own constant. Global.METHOD is a static field shared by all tests in the run, so a test that
 * depends on it sets it first.
 */
package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotitfull.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotItTest {

    /**
     * The name comes from ScreenShotIt.PREFERENCES_NAME, so these reads hit the same file the
     * activity writes to.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * String.valueOf turns a null summary into "null", so a missing summary fails the equality
     * check with a readable value instead of a NullPointerException.
     */
    private static String summary(ScreenShotIt a, String key) {
        return String.valueOf(a.findPreference(key).getSummary());
    }

    @Test
    public void firstLaunchSetsUpFindsMethodShowsSummariesCountsRunAndOpensTutorial() {
        // Starting at 0 proves that setup itself chose method 1, not a value left over from
        // another test.
        Global.METHOD = 0;
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();

        // After setup the helper screenshot2 must exist under the app's data directory and be
        // executable.
        assertTrue(new File("/data/data/com.zenderel.android.screenshotitfull/screenshot2").canExecute());
        assertEquals(1, Global.METHOD);
        assertEquals("5 seconds", summary(a, "delay"));
        assertEquals("No rotation", summary(a, "rotate_image"));
        assertEquals("PNG", summary(a, "image_format"));
        assertEquals("/data/com.zenderel.android.screenshotitfull/screenshots/", summary(a, "save_directory"));
        // The default of 0 stands for "never run", so 1 means this launch was counted once.
        assertEquals(1, prefs().getInt(ScreenShotIt.KEY_NUMBER_TIMES_RUN, 0));
        // The first launch starts the tutorial by itself and then clears the first-run flag.
        Intent tutorial = shadowOf(a).getNextStartedActivity();
        assertEquals(Tutorial1.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(prefs().getBoolean(ScreenShotIt.KEY_FIRST_RUN, true));
    }

    /**
     * Opens the save-folder dialog, types path and presses save. In both tests the dialog closes,
     * so callers tell success from failure by the stored preference and by any alert.
     */
    private static ScreenShotIt saveFolder(String path) {
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();
        Preference p = a.findPreference("save_directory");
        p.performClick(a.getPreferenceScreen());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.save_directory_text)).setText(path);
        d.findViewById(R.id.save_button).performClick();
        assertFalse(d.isShowing());
        return a;
    }

    @Test
    public void saveFolderDialogStoresAndShowsAGoodPath() {
        ScreenShotIt a = saveFolder("pictures/shots");
        // The relative "pictures/shots" is stored and shown as "/pictures/shots/", with a slash
        // added at both ends, and the folder is made under external storage.
        assertEquals("/pictures/shots/", prefs().getString(ScreenShotIt.KEY_SAVE_DIRECTORY_PATH, null));
        assertEquals("/pictures/shots/", summary(a, "save_directory"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pictures/shots").isDirectory());
    }

    @Test
    public void saveFolderDialogAlertsWhenThePathCannotBeMade() throws Exception {
        // A plain file named blocker makes "blocker/shots" impossible to create as a directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "blocker").createNewFile());
        ScreenShotIt a = saveFolder("/blocker/shots/");
        // On failure nothing is stored, and an alert shows the invalid-directory text.
        assertEquals(null, prefs().getString(ScreenShotIt.KEY_SAVE_DIRECTORY_PATH, null));
        assertEquals(a.getString(R.string.invalid_save_directory_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void marketLicenceRefusalMarksTheLicenceExpired() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Gives the telephony service a device id before the activity is built and starts its
        // licence check.
        shadowOf(tm).setDeviceId("358240051111110");
        Robolectric.buildActivity(ScreenShotIt.class).setup();
        // Polls up to 50 times 100 ms apart, about 5 seconds, and stops as soon as the expired
        // flag appears.
        for (int i = 0; i < 50 && !prefs().getBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, false); i++)
            Thread.sleep(100);
        assertTrue(prefs().getBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, false));
    }
}
