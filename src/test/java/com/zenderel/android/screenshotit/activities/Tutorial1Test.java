/*
 * Tests that the tutorial shows or hides its sections according to how it was reached and which
 * capture method is set, and that the settings close when setup returns no result. open() takes
 * the next intent the settings activity started, checks that it targets Tutorial1, and builds that
 * activity from it. Each call uses up one started intent, so calls must follow the order in which
 * the settings start tutorials.
 */
package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotitfull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tutorial1Test {

    private static Tutorial1 open(ScreenShotIt a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Tutorial1.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(Tutorial1.class, i).setup().get();
    }

    @Test
    public void tutorialFromTheSettingsAndAfterAFinishedSetupHidesWhatTheSettingsHide() {
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();
        // The first launch has already started a tutorial. This call uses it up, so the next
        // open() gets the one started by the tutorial preference.
        open(a);
        a.findPreference("tutorial").performClick(a.getPreferenceScreen());
        Tutorial1 t = open(a);
        assertEquals(View.VISIBLE, t.findViewById(R.id.tutorial_1_2).getVisibility());
        // Pressing next on this tutorial finishes it.
        t.findViewById(R.id.next).performClick();
        assertTrue(t.isFinishing());

        Global.METHOD = -1;
        // An OK result that carries the setup-finished extra makes the settings start another
        // tutorial, which is built while METHOD is -1.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra(NonRootWindowsMethod.KEY_SETUP_FINISHED, true));
        t = open(a);
        // METHOD changes only after the tutorial is built, so the checks below see the visibility
        // chosen during setup.
        Global.METHOD = 1;
        for (int id : new int[] { R.id.tutorial_1_1a, R.id.tutorial_1_1b, R.id.tutorial_1_2, R.id.tutorial_1_2a, R.id.tutorial_1_3a })
            assertEquals(View.GONE, t.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.tutorial_1_3b).getVisibility());
    }

    @Test
    public void setupWithoutAResultClosesTheSettings() {
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();
        // A cancelled result with no intent makes the settings activity finish.
        a.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }
}
