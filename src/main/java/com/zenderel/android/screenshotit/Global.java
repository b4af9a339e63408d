package com.zenderel.android.screenshotit;

import android.os.Environment;

/**
 * Values shared across the app: the capture method found at start or by the setup screen, the
 * salt for the licence obfuscator and the debug folder beside the screenshots folder.
 */
public class Global {

	/**
	 * Capture method: 1 to 11 as FSUtil.rootPermissions numbers its probes, a negative value when
	 * only the system's own screenshots can be used.
	 */
	public static int METHOD = 0;
	
	public static final byte[] SALT = new byte[] {
		-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};
	
	public static final String DEBUG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + 
			"/data/com.zenderel.android.screenshotitfull/debug/";
}
