package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the ScreenShotService once it is bound and hands the callers' requests on to it. A
 * screenshot asked for before the service is connected is kept and taken once it connects.
 */
public class ScreenShotServiceConnection implements ServiceConnection {

	private ScreenShotService mService;
	private int mPendingDelay = -1;

	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		// A host that has no such service hands no binder
		if (service == null)
			return;
		
		mService = ((ScreenShotService.LocalBinder) service).getService();
		
		if (mPendingDelay >= 0) {
			mService.takeScreenShot(mPendingDelay);
			mPendingDelay = -1;
		}
	}

	public synchronized void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public synchronized void takeScreenShot(int delay) {
		if (mService != null)
			mService.takeScreenShot(delay);
		else
			mPendingDelay = delay;
	}

	public synchronized void updatePinToStatusBar(boolean pin) {
		if (mService != null)
			mService.updatePinToStatusBar(pin);
	}

	public synchronized void updatePinToStatusBar(int delay) {
		if (mService != null)
			mService.updatePinToStatusBar(delay);
	}

	public synchronized void updateShakeListener(boolean shake) {
		if (mService != null)
			mService.updateShakeListener(shake);
	}

	public synchronized void updateShakeListenerSensitivity(int sensitivity) {
		if (mService != null)
			mService.updateShakeListenerSensitivity(sensitivity);
	}
}
