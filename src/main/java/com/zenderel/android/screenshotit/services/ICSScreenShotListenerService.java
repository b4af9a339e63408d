package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class ICSScreenShotListenerService extends Service {
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
