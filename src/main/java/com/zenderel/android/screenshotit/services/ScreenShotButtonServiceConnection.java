package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class ScreenShotButtonServiceConnection implements ServiceConnection {
	public void onServiceConnected(ComponentName name, IBinder service) { }
	public void onServiceDisconnected(ComponentName name) { }
	public void updateButtonScale(int scale) { }
	public void hideButton(boolean hide) { }
}
