/*
 * Runs a brief, invisible step that starts a delayed screenshot and then closes itself. On each
 * resume it binds to ScreenShotButtonService and ScreenShotService and reads the "delay"
 * preference in seconds. It then starts a thread that asks the screenshot connection to capture
 * after that delay. It finishes right away with no transition animation, while the capture goes on
 * through the service connection. A broadcast receiver, registered for the whole activity
 * lifetime, hides the button and drops the button-service binding when the button service reports
 * it is bound.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.services.ScreenShotButtonService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonServiceConnection;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotit.services.ScreenShotServiceConnection;
import com.zenderel.android.screenshotitfull.R;

public class ScreenShotCountdown extends Activity {

	/**
	 * Guards against starting a second capture thread: it is set once a thread starts, or when the
	 * activity is recreated from saved state.
	 */
	private boolean hasRun;
	private TextView mCountText;
	private ScreenShotServiceConnection mScreenShotServiceConnection;
	private ScreenShotButtonServiceConnection mScreenShotButtonServiceConnection;
	
	private BroadcastReceiver mScreenShotButtonServiceBoundReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.screenshot_countdown);
        
        hasRun = false;
        
        setupViews();
        
        registerReceivers();
        
		// A non-null saved state means the activity is being recreated. Marking hasRun keeps
		// onResume from taking another screenshot.
		if(savedInstanceState == null){
    		getIntent().getExtras();
		}else{
			hasRun = true;
		}
    }

    @Override
    protected void onStart(){
    	super.onStart();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();

    	final SharedPreferences prefs = getSharedPreferences("screen_shot_it_preferences", Context.MODE_PRIVATE);
    	
    	populateFields();
    	
    	// Fresh connections are created and bound on every resume; BIND_AUTO_CREATE starts each
    	// service if it is not already running.
    	mScreenShotButtonServiceConnection = new ScreenShotButtonServiceConnection();
		Intent buttonServiceIntent = new Intent(ScreenShotCountdown.this, ScreenShotButtonService.class);
    	bindService(buttonServiceIntent, mScreenShotButtonServiceConnection, Context.BIND_AUTO_CREATE);
		
    	mScreenShotServiceConnection = new ScreenShotServiceConnection();
		Intent screenShotServiceIntent = new Intent(ScreenShotCountdown.this, ScreenShotService.class);
    	bindService(screenShotServiceIntent, mScreenShotServiceConnection, Context.BIND_AUTO_CREATE);
    	
		// The preference is stored as a string, and "5" is used when it is absent. A non-numeric
		// value makes parseInt throw NumberFormatException. With "5", the toast below shows and
		// the capture is requested with 5 * 1000 = 5000 ms.
		final int delay = Integer.parseInt(prefs.getString("delay", "5"));
		
		// Delays of 2 seconds or less skip the toast, so no message appears in the shot.
		if(delay > 2){
			Toast toast = Toast.makeText(ScreenShotCountdown.this, getString(R.string.take_screenshot_delayed, delay), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		// bindService connects asynchronously, so the thread waits 200 ms before calling
		// takeScreenShot on the connection. An interrupt during the wait is only printed, and the
		// call still follows.
		Thread thread = new Thread(){
			public void run(){
				try{
					sleep(200);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				
				mScreenShotServiceConnection.takeScreenShot(delay * 1000);
			}
		};
		
		if(!hasRun){
			hasRun = true;
			
			thread.start();
		}
    	
    	// The activity ends in the same onResume that started the capture; passing 0, 0 asks for
    	// no transition animation.
    	setResult(RESULT_OK);
    	finish();
    	ParametersReflector.overridePendingTransition(ScreenShotCountdown.this, 0, 0);
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	
    	// Only the screenshot-service binding is released here. The button-service binding is
    	// released by the broadcast receiver.
    	unbindService(mScreenShotServiceConnection);
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
		// Unregisters the receiver registered in onCreate, then nulls the field so it cannot be
		// unregistered twice.
		if(mScreenShotButtonServiceBoundReceiver != null){
			unregisterReceiver(mScreenShotButtonServiceBoundReceiver);
			mScreenShotButtonServiceBoundReceiver = null;
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
    private void populateFields(){
    	
    }
    
	private void setupViews() {
		mCountText = (TextView) findViewById(R.id.count);
	}
	
	public void updateCount(String count){
		mCountText.setText(count);
	}
	
	public void endActivity(int returnValue){
    	setResult(returnValue);
    	finish();
    	ParametersReflector.overridePendingTransition(ScreenShotCountdown.this, 0, 0);
	}
	
	@Override
	public void onBackPressed(){
		setResult(RESULT_OK);
    	finish();
    	ParametersReflector.overridePendingTransition(ScreenShotCountdown.this, 0, 0);
	}
	
	private void registerReceivers(){
	    // When the button service broadcasts that it is bound, this hides the button and unbinds
	    // it. It then nulls the connection, so a repeated broadcast does nothing.
	    mScreenShotButtonServiceBoundReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if(mScreenShotButtonServiceConnection != null){
					mScreenShotButtonServiceConnection.hideButton(true);
		    		unbindService(mScreenShotButtonServiceConnection);
		    		mScreenShotButtonServiceConnection = null;
				}
			}
	    	
	    };
	    
	    registerReceiver(mScreenShotButtonServiceBoundReceiver, new IntentFilter("screenshot_it_button_service_bound"));
	}
}
