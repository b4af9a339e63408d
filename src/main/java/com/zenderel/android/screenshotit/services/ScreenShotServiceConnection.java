package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// SKELETON: to be written (issue 3)
public class ScreenShotServiceConnection implements ServiceConnection {
	public void onServiceConnected(ComponentName name, IBinder service) { }
	public void onServiceDisconnected(ComponentName name) { }
	public void takeScreenShot(int delay) { }
	public void updatePinToStatusBar(boolean pin) { }
	public void updatePinToStatusBar(int delay) { }
	public void updateShakeListener(boolean shake) { }
	public void updateShakeListenerSensitivity(int sensitivity) { }
}
