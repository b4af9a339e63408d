/*
 * Tests that the listener service watches the screenshot folder under external storage and starts
 * Crop only for a file newer than any present when the service was created. Modification times are
 * set by hand, and the main looper is advanced 2 seconds at a time so that work the service posted
 * gets to run. Crop must receive the new file's path with FLAG_ACTIVITY_NEW_TASK. Once the service
 * is destroyed, new files start nothing.
 */
package com.zenderel.android.screenshotit.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.zenderel.android.screenshotit.activities.Crop;
import com.zenderel.util.FSUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ICSScreenShotListenerServiceTest {

	/**
	 * Sets the modification time explicitly, so the test, not the real clock, decides which file
	 * is newer.
	 */
	private File shot(File dir, String name, long time) throws Exception {
		File f = new File(dir, name);
		f.createNewFile();
		f.setLastModified(time);
		return f;
	}

	@Test
	public void newScreenshotOpensCropAndOldOneDoesNot() throws Exception {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		File dir = new File(Environment.getExternalStorageDirectory(), FSUtil.ICS_SCREENCAPTURE_DIR);
		dir.mkdirs();
		// old.png exists before the service is created, so it must not open Crop.
		long t = shot(dir, "old.png", 1000000000000L).lastModified();

		ServiceController<ICSScreenShotListenerService> c =
				Robolectric.buildService(ICSScreenShotListenerService.class).create();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(host.getNextStartedActivity());

		// new.png is 2000 ms newer than old.png.
		File f = shot(dir, "new.png", t + 2000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent i = host.getNextStartedActivity();
		assertEquals(Crop.class.getName(), i.getComponent().getClassName());
		assertEquals(f.getAbsolutePath(), i.getStringExtra(Crop.KEY_IMAGE_PATH));
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
		// such as a service.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Two more seconds with no new file start nothing, so each file opens Crop only once.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(host.getNextStartedActivity());

		// Stopping ends the watch
		c.destroy();
		shot(dir, "later.png", t + 4000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(host.getNextStartedActivity());
	}
}
