package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotItTest {

    @Test
    public void opens() {
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();
        assertNotNull(a.findPreference("delay").getSummary());
        System.out.println("SUMMARY " + a.findPreference("delay").getSummary() + " " + a.findPreference("save_directory").getSummary());
    }
}
