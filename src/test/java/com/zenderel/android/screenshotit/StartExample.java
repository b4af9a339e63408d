/*
 * Builds the service before the activity and registers its binder for the bind intent, so the
 * activity's bind is answered by a live service. It then sets up the settings activity, follows a
 * tutorial if one was launched, prints the capture method and preference tree, waits for the
 * licence flag and renders the window to a PNG; nothing is asserted.
 */
package com.zenderel.android.screenshotit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotit.services.ScreenShotService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user would, with Robolectric as its host: the settings screen, the service it
 * starts and binds, the phone's device ID and the tutorial it opens on the first run; the market
 * licence check then runs as on a phone. Run it with
 * mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Created first so its onBind result can be registered before ScreenShotIt binds.
        ScreenShotService service = Robolectric.buildService(ScreenShotService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), ScreenShotService.class);
        // Maps the bind intent to this instance's binder, so a bind from the app receives the
        // LocalBinder of the created service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        // Gives TelephonyManager a fixed device ID for any code that reads it during setup.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("358240051111110");
        ActivityController<ScreenShotIt> controller = Robolectric.buildActivity(ScreenShotIt.class).setup();
        ScreenShotIt settings = controller.get();
        // Null when setup started no activity; otherwise the first started one is taken as the
        // tutorial.
        Intent tutorial = shadowOf(settings).getNextStartedActivity();
        if (tutorial != null) {
            System.out.println("Opened: " + tutorial.getComponent().getShortClassName());
            Robolectric.buildActivity(com.zenderel.android.screenshotit.activities.Tutorial1.class, tutorial).setup();
        }
        System.out.println("Capture method: " + Global.METHOD);
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++)
            print(settings.getPreferenceScreen().getPreference(i), "");
        // The check runs on a worker thread after 500 ms
        SharedPreferences prefs = settings.getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Polls up to 50 times at 100 ms, so at most about 5 seconds, leaving early once the flag
        // turns true; if it never does, false is printed.
        for (int i = 0; i < 50 && !prefs.getBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, false); i++)
            Thread.sleep(100);
        System.out.println("Licence expired: " + prefs.getBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, false));

        View window = settings.getWindow().getDecorView();
        // Sized from the decor view after setup; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the working directory, so a Maven run puts it in target; if that folder is
        // missing the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/settings.png");
    }

    /**
     * Recursive walk: each group level adds two spaces of indent, and a null summary prints the
     * title alone.
     */
    private static void print(Preference p, String indent) {
        System.out.println(indent + p.getTitle() + (p.getSummary() != null ? ": " + p.getSummary() : ""));
        if (p instanceof PreferenceGroup)
            for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++)
                print(((PreferenceGroup) p).getPreference(i), indent + "  ");
    }
}
