package com.zenderel.android.screenshotit;

import com.zenderel.android.screenshotit.activities.ScreenShotIt;

/**
 * Answers of the developer's licence server for the settings screen.
 */
public class SSIFullLicenserResponseHandler {

	private ScreenShotIt mActivity;
	
	public SSIFullLicenserResponseHandler(ScreenShotIt activity) {
		mActivity = activity;
	}
	
	public void dismissLicenseDialog() {
		mActivity.dismissLicenseDialog();
	}
}
