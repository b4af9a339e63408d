package com.zenderel.android.screenshotit.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotit.activities.ScreenShotIt;
import com.zenderel.android.screenshotitfull.R;

/**
 * Keeps a floating button over other apps while started; a tap on it opens the countdown. Bound
 * clients are told through the "screenshot_it_button_service_bound" broadcast.
 */
public class ScreenShotButtonService extends Service {

	// Time left to the capture after the delay has passed, before the button comes back.
	private static final int CAPTURE_TIME = 2000;
	
	private final IBinder mBinder = new LocalBinder();
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private ImageView mButton;
	private Drawable mDrawable;
	private Handler mHandler;
	private boolean mShown;
	
	public class LocalBinder extends Binder {
		ScreenShotButtonService getService(){
			return ScreenShotButtonService.this;
		}
	}
	
	// Runs once the capture is taken: the button comes back if it sticks, else the service ends.
	private final Runnable mCaptureDone = new Runnable(){
		public void run(){
			if(getPreferences().getBoolean(ScreenShotIt.KEY_STICK_OVERLAY_BUTTON, false)){
				hideButton(false);
			}else{
				stopSelf();
			}
		}
	};
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		mHandler = new Handler();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDrawable = getResources().getDrawable(R.drawable.screenshot_overlay_button);
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{ android.R.attr.state_pressed }, 
				getResources().getDrawable(R.drawable.screenshot_overlay_button_pressed));
		states.addState(new int[]{}, mDrawable);
		
		mButton = new ImageView(this);
		mButton.setImageDrawable(states);
		mButton.setScaleType(ImageView.ScaleType.FIT_XY);
		mButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(ScreenShotButtonService.this, ScreenShotCountdown.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				startActivity(i);
			}
		});
		
		// Overlays have their own window type from Android 8 on.
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		mParams = new WindowManager.LayoutParams(type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
				PixelFormat.TRANSLUCENT);
		mParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		updateButtonScale(getPreferences().getInt(ScreenShotIt.KEY_OVERLAY_BUTTON_SIZE, 50));
	}
	
	// Only a start shows the button; a bind alone (the countdown, a size change) does not.
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
		hideButton(false);
	}
	
	@Override
	public IBinder onBind(Intent intent){
		sendBroadcast(new Intent("screenshot_it_button_service_bound"));
		return mBinder;
	}
	
	// Asks for onRebind, so that every later binding is announced too.
	@Override
	public boolean onUnbind(Intent intent){
		return true;
	}
	
	@Override
	public void onRebind(Intent intent){
		sendBroadcast(new Intent("screenshot_it_button_service_bound"));
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mHandler.removeCallbacks(mCaptureDone);
		
		if(mShown){
			mWindowManager.removeView(mButton);
			mShown = false;
		}
	}
	
	/**
	 * 50 is the drawable's own size; other values scale it in proportion.
	 */
	public void updateButtonScale(int scale){
		mParams.width = mDrawable.getIntrinsicWidth() * scale / 50;
		mParams.height = mDrawable.getIntrinsicHeight() * scale / 50;
		
		if(mShown)
			mWindowManager.updateViewLayout(mButton, mParams);
	}
	
	/**
	 * Hiding takes a shown button off the screen until the capture's delay has passed.
	 */
	public void hideButton(boolean hide){
		if(hide && mShown){
			mWindowManager.removeView(mButton);
			mShown = false;
			
			int delay = Integer.parseInt(getPreferences().getString(ScreenShotIt.KEY_DELAY, "5"));
			mHandler.postDelayed(mCaptureDone, delay * 1000 + CAPTURE_TIME);
		}else if(!hide && !mShown){
			mWindowManager.addView(mButton, mParams);
			mShown = true;
		}
	}
	
	private SharedPreferences getPreferences(){
		return getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, MODE_PRIVATE);
	}
}
