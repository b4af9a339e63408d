package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.zenderel.android.screenshotit.activities.Crop;
import com.zenderel.util.FSUtil;

import java.io.File;

/**
 * Watches the folder where the system keeps its own screenshots and opens Crop on each new one.
 */
public class ICSScreenShotListenerService extends Service {

	private static final int POLL_INTERVAL = 1000;
	
	private Handler mHandler;
	private String mDirectory;
	// Last-modified time of the newest file seen; only newer files are opened.
	private long mLastModified;
	
	private final Runnable mPoll = new Runnable(){
		public void run(){
			File newest = FSUtil.newestFileInDirectory(mDirectory);
			
			if(newest != null && newest.lastModified() > mLastModified){
				mLastModified = newest.lastModified();
				
				Intent i = new Intent(ICSScreenShotListenerService.this, Crop.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Crop.KEY_IMAGE_PATH, newest.getAbsolutePath());
				startActivity(i);
			}
			
			mHandler.postDelayed(this, POLL_INTERVAL);
		}
	};
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		mDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + 
			(FSUtil.isSamsungICS() ? FSUtil.SAMSUNG_SCREENCAPTURE_DIR : FSUtil.ICS_SCREENCAPTURE_DIR);
		
		// Files that are there already are not opened.
		File newest = FSUtil.newestFileInDirectory(mDirectory);
		if(newest != null)
			mLastModified = newest.lastModified();
		
		mHandler = new Handler();
		mHandler.postDelayed(mPoll, POLL_INTERVAL);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mHandler.removeCallbacks(mPoll);
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
}
