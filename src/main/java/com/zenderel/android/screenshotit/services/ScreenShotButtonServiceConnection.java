/*
 * Holds the ScreenShotButtonService taken from its LocalBinder and forwards scale and hide calls
 * to it. mService is null before onServiceConnected and after onServiceDisconnected, so the
 * forwarding methods need a live connection.
 */
package com.zenderel.android.screenshotit.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the button service once connected and hands the calls on to it.
 */
public class ScreenShotButtonServiceConnection implements ServiceConnection {
	
	private ScreenShotButtonService mService;
	
	public void onServiceConnected(ComponentName name, IBinder service){
		mService = ((ScreenShotButtonService.LocalBinder) service).getService();
	}
	
	public void onServiceDisconnected(ComponentName name){
		mService = null;
	}
	
	public void updateButtonScale(int scale){
		mService.updateButtonScale(scale);
	}
	
	public void hideButton(boolean hide){
		mService.hideButton(hide);
	}
}
