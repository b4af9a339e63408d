/*
 * Tests the floating screenshot button service: enabling it from the settings, the button's size
 * and click, hiding it during a countdown, and removing it. button() finds the button as the first
 * ImageView added to the window manager, so null means no button is shown. enable() clicks the
 * real preference, builds the service from the intent the host recorded, and registers the
 * service's binder so later binds from the countdown reach the same instance. running() makes the
 * activity manager report the service, which the settings read to choose the toggle's title and
 * action.
 */
package com.zenderel.android.screenshotit.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotitfull.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotButtonServiceTest {

	private Application mApp;
	private ShadowApplication mHost;
	private SharedPreferences mPrefs;
	/**
	 * Set by enable() or by the test itself. The countdown and the disable check use the same
	 * instance.
	 */
	private ServiceController<ScreenShotButtonService> mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mHost = shadowOf(mApp);
		mPrefs = mApp.getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The capture service is another job: the host refuses its binding
		mHost.declareComponentUnbindable(new ComponentName(mApp, ScreenShotService.class));
	}

	private ScreenShotIt settings() {
		return Robolectric.buildActivity(ScreenShotIt.class).setup().get();
	}

	private void click(ScreenShotIt a) {
		Preference p = a.findPreference(ScreenShotIt.KEY_TOGGLE_SCREENSHOT_BUTTON);
		// Calls the click listener directly, so only the app's listener runs and not the
		// preference's own click handling.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	private ImageView button() {
		WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
			if (v instanceof ImageView)
				return (ImageView) v;
		return null;
	}

	// Enable from the settings; the host starts the service and keeps its binder for binds
	private ImageView enable() {
		ScreenShotIt a = settings();
		// Clears earlier records so getNextStartedService returns the service started by this
		// click.
		mHost.clearStartedServices();
		click(a);
		// Toggling the button also finishes the settings activity.
		assertTrue(a.isFinishing());
		mService = Robolectric.buildService(ScreenShotButtonService.class, mHost.getNextStartedService())
				.create().startCommand(0, 1);
		mHost.setComponentNameAndServiceForBindService(
				new ComponentName(mApp, ScreenShotButtonService.class), mService.get().onBind(null));
		return button();
	}

	private void running() {
		RunningServiceInfo info = new RunningServiceInfo();
		info.service = new ComponentName(mApp, ScreenShotButtonService.class);
		// Only the button service is listed, so the settings treat it as running.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	// The countdown binds; the host announces the bind
	private void countdown() {
		Robolectric.buildActivity(ScreenShotCountdown.class).setup();
		mService.get().onBind(null);
		// Runs the work the service posted in reply to the bind before the test checks the button.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void enableShowsButtonThatStartsCountdown() {
		ImageView b = enable();
		ShadowLooper.idleMainLooper();
		int own = mApp.getResources().getDrawable(R.drawable.screenshot_overlay_button).getIntrinsicWidth();
		// At the default size the button is as wide as its drawable's intrinsic width.
		assertEquals(own, b.getWidth());

		running();
		// Once the service is reported running, the toggle reads "disable".
		assertEquals(mApp.getString(R.string.disable_screenshot_button),
				settings().findPreference(ScreenShotIt.KEY_TOGGLE_SCREENSHOT_BUTTON).getTitle());

		mHost.clearNextStartedActivities();
		b.performClick();
		Intent i = mHost.getNextStartedActivity();
		assertEquals(ScreenShotCountdown.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void sizeChangeRescalesButton() {
		enable();
		ScreenShotIt a = settings();
		int own = button().getWidth();
		// The size is stored before the listener is called. With 100 stored, the expected width is
		// twice the width at the default size.
		mPrefs.edit().putInt(ScreenShotIt.KEY_OVERLAY_BUTTON_SIZE, 100).commit();
		Preference p = a.findPreference(ScreenShotIt.KEY_OVERLAY_BUTTON_SIZE);
		p.getOnPreferenceChangeListener().onPreferenceChange(p, 100);
		// The new size takes effect on the next bind, which this call delivers.
		mService.get().onBind(null);
		ShadowLooper.idleMainLooper();
		assertEquals(own * 2, button().getWidth());
	}

	@Test
	public void countdownHidesButtonUntilCaptureThenStickDecides() {
		enable();
		mPrefs.edit().putBoolean(ScreenShotIt.KEY_STICK_OVERLAY_BUTTON, true).commit();
		countdown();
		assertNull(button());
		// delay "5" passes, the capture is still being taken
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(button());
		// Two more seconds, 7 in all, end the capture. With stick on, the button comes back.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNotNull(button());

		// With stick off, the same 7 seconds leave the button gone and the service stops itself.
		mPrefs.edit().putBoolean(ScreenShotIt.KEY_STICK_OVERLAY_BUTTON, false).commit();
		countdown();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertNull(button());
		assertTrue(shadowOf(mService.get()).isStoppedBySelf());
	}

	@Test
	public void countdownBindingAloneShowsNoButton() {
		// The service is only created, never started from the settings, so a bind from the
		// countdown alone must not add a button, even with stick on.
		mService = Robolectric.buildService(ScreenShotButtonService.class).create();
		mHost.setComponentNameAndServiceForBindService(
				new ComponentName(mApp, ScreenShotButtonService.class), mService.get().onBind(null));
		mPrefs.edit().putBoolean(ScreenShotIt.KEY_STICK_OVERLAY_BUTTON, true).commit();
		countdown();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertNull(button());
	}

	@Test
	public void disableRemovesButton() {
		enable();
		running();
		// Clicking while the service is reported running asks the host to stop it.
		click(settings());
		assertEquals(ScreenShotButtonService.class.getName(),
				mHost.getNextStoppedService().getComponent().getClassName());
		// The host only records the stop request, so the test destroys the service by hand. The
		// button must go on destroy.
		mService.destroy();
		assertNull(button());
	}
}
