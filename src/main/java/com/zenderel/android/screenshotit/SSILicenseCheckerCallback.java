/*
 * Turns the licence checker's two answers into one stored flag: allow writes false and dontAllow
 * writes true under ScreenShotIt.KEY_LICENSE_EXPIRED, so the latest answer replaces any earlier
 * one.
 */
package com.zenderel.android.screenshotit;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;

/**
 * Stores the market licence answer as the license_expired flag, which Crop reads.
 */
public class SSILicenseCheckerCallback implements LicenseCheckerCallback {

	private ScreenShotIt mActivity;
	
	public SSILicenseCheckerCallback(ScreenShotIt activity) {
		mActivity = activity;
	}
	
	public void allow() {
		setLicenseExpired(false);
	}
	
	public void dontAllow() {
		setLicenseExpired(true);
	}
	
	private void setLicenseExpired(boolean expired) {
		Editor editor = mActivity.getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(ScreenShotIt.KEY_LICENSE_EXPIRED, expired);
		// commit saves the change before returning.
		editor.commit();
	}
}
