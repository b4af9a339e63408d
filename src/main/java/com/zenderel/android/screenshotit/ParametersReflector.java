package com.zenderel.android.screenshotit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

/**
 * Reaches platform members that older Android versions lack through reflection, so the app still
 * runs there: each answers 0, "unknown" or does nothing when the member is missing.
 */
public class ParametersReflector {

	public static int FLAG_ACTIVITY_NO_ANIMATION() {
		try {
			return Intent.class.getField("FLAG_ACTIVITY_NO_ANIMATION").getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
	
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		try {
			Activity.class.getMethod("overridePendingTransition", int.class, int.class)
				.invoke(activity, enterAnim, exitAnim);
		} catch (Exception e) {
		}
	}
	
	public static String MANUFACTURER() {
		try {
			return (String) Build.class.getField("MANUFACTURER").get(null);
		} catch (Exception e) {
			return "unknown";
		}
	}
	
	public static void setScrollbarFadingEnabled(View view, boolean fadeScrollbars) {
		try {
			View.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(view, fadeScrollbars);
		} catch (Exception e) {
		}
	}
}
