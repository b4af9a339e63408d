package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 3)
public class ScreenShotService extends Service {
	public static boolean findAdbdAlreadyRunning(String shell) { return false; }
	public static String findAdbdPort(String shell) { return "-1"; }
	public static boolean findScreenshotAlreadyRunning(String shell) { return false; }
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
