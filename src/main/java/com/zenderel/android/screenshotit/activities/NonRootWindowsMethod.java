/*
 * Shows one setup-tutorial screen for connecting the phone to a Windows computer and then checks
 * whether that setup worked. When the views are built, the device is identified from its Build
 * fields, or failing that from a WebView's user agent. That choice picks which driver link and
 * note fill the tutorial text. Previous closes the screen. Done probes for a running adbd with a
 * known port, or an already-running screenshot process, through static ScreenShotService helpers.
 * On success it records the method in Global.METHOD and returns RESULT_OK with KEY_SETUP_FINISHED
 * set to true; otherwise it shows a failure dialog and the screen stays open.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotitfull.R;

public class NonRootWindowsMethod extends Activity {

	/**
	 * Extra key in the result Intent; it is put, always as true, only when the Done check finds
	 * adbd or the screenshot process running.
	 */
	public static final String KEY_SETUP_FINISHED = "setup_finished";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.non_root_windows_method);
        
        setupViews();
    }

    @Override
    protected void onStart(){
    	super.onStart();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	populateFields();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState){
    	
    }
    
    private void populateFields(){
    	
    }
    
	/**
	 * Wires the screen once from onCreate: it fills the device-specific tutorial text, then
	 * attaches the Previous and Done handlers.
	 */
	private void setupViews() {
		TextView tutorial1_1 = (TextView) findViewById(R.id.windows_tutorial_1_1);
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroller);
		// Passes false so the scrollbar of the tutorial scroller does not fade out.
		ParametersReflector.setScrollbarFadingEnabled(scrollView, false);
		
		// Prints the identifying Build fields and, below, the user agent to standard output, which
		// shows which values the matching chain will see on a given device.
		System.out.println("Model: " + Build.MODEL);
		System.out.println("Device: " + Build.DEVICE);
		System.out.println("Product: " + Build.PRODUCT);
		System.out.println("Board: " + Build.BOARD);
		
		// A throwaway WebView is created only to read the device's default user agent string,
		// which is searched below for devices not identified by Build fields.
		WebView webview = new WebView(this);
		String userAgent = webview.getSettings().getUserAgentString();
		webview.destroy();
		
		System.out.println("User Agent: " + userAgent);
		
		String text = "";
		
		// The if/else chain takes the first matching branch only. Each branch formats the same
		// two-argument string resource with a download link and a note, so adding a device means
		// adding a branch with those two values. Nearly all comparisons use equalsIgnoreCase, so a
		// model of "Nexus One" matches the "nexus one" branch.
		if(Build.PRODUCT.equalsIgnoreCase("htc_supersonic") || Build.BOARD.equalsIgnoreCase("supersonic")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/evo-sprint/downloads", "Note: Download the HTC SYNC software.");
		}else if(Build.MODEL.equalsIgnoreCase("pc36100") || Build.MODEL.equalsIgnoreCase("pg86100") || Build.MODEL.equals("pg06100")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/evo-sprint/downloads", "Note: Download the HTC SYNC software.");
		}else if(Build.MODEL.equalsIgnoreCase("pg58100")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/evo-sprint/downloads", "Note: Download the HTC SYNC software.");	
		}else if(Build.MODEL.equalsIgnoreCase("t-mobile g2") || Build.MODEL.equalsIgnoreCase("htc vision") || Build.MODEL.equalsIgnoreCase("google ion")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/evo-sprint/downloads", "Note: Download the HTC SYNC software.");
		}else if(Build.MODEL.equalsIgnoreCase("desire hd") || Build.MODEL.equalsIgnoreCase("desire")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/desire-uscellular/downloads/", "Note: Download the HTC SYNC software.");
		}else if(Build.MODEL.equalsIgnoreCase("htc hd2")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/evo-sprint/downloads", "Note: Download the HTC SYNC software.");
		}else if(Build.MODEL.equalsIgnoreCase("nexus one")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.android.com/sdk/win-usb.html", "Note: Follow the directions under \"Installing the USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sch-i500")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SCH-I500", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sch-i400")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SCH-I400ZKAVZW", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sph-m580")){
			text = getString(R.string.non_root_windows_method_1_1, "http://forum.xda-developers.com/showthread.php?t=728929", "");
		}else if(Build.MODEL.equalsIgnoreCase("sgh-t959v")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SGH-T959ZKDTMB", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("samsung-sgh-i897") || Build.MODEL.equalsIgnoreCase("samsung-sgh-i896")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SEG-I897ZKAATT", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sph-m910")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SPH-M910ZKASPR", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("droid") || Build.MODEL.equalsIgnoreCase("milestone") || 
				Build.MODEL.equalsIgnoreCase("a854") || Build.MODEL.equalsIgnoreCase("umts_sholes") || 
				Build.MODEL.equalsIgnoreCase("motorola xt720") || Build.MODEL.equalsIgnoreCase("milestone xt720")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.motorola.com/docstools/USB_Drivers/", "Note: Download \"Handset USB Driver for Windows\"");
		}else if(Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("motoa953") || Build.MODEL.equalsIgnoreCase("a955") || 
				Build.MODEL.equalsIgnoreCase("droid2 global") || Build.MODEL.equalsIgnoreCase("droid pro")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.motorola.com/docstools/USB_Drivers/", "Note: Download \"Handset USB Driver for Windows\"");
		}else if(Build.MODEL.equalsIgnoreCase("mb860")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.motorola.com/docstools/USB_Drivers/", "Note: Download \"Handset USB Driver for Windows\"");
		}else if(Build.MODEL.equalsIgnoreCase("adr6300") || Build.MODEL.equalsIgnoreCase("pb99400")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/droid-incredible-verizon/downloads/", "Note: Download \"HTC SYNC\"");
		}else if(Build.MODEL.equalsIgnoreCase("htc liberty")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/aria-att/downloads/", "Note: Download \"HTC SYNC\"");
		}else if(Build.MODEL.equalsIgnoreCase("adr6400l")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/thunderbolt-verizon/downloads/", "Note: Download \"HTC SYNC\"");
		}else if(Build.MODEL.equalsIgnoreCase("hero200") || Build.MODEL.equalsIgnoreCase("htc hero")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/hero-sprint/downloads/", "Note: Download \"HTC SYNC\"");
		}else if(Build.MODEL.equalsIgnoreCase("droidx") || Build.MODEL.equalsIgnoreCase("motoroix")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.motorola.com/docstools/USB_Drivers/", "Note: Download \"Handset USB Driver for Windows\"");
		}else if(Build.MODEL.equalsIgnoreCase("eris")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/droid-eris-verizon/downloads/", "Note: Download \"HTC SYNC\"");
		}else if(Build.MODEL.equalsIgnoreCase("nexus s")){
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.android.com/sdk/win-usb.html", "Note: Follow the directions under \"Installing the USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sph-p100")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SPH-P100ZKASPR", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(Build.MODEL.equalsIgnoreCase("sph-d700")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.samsung.com/us/support/downloads/SPH-D700ZKASPR", "Note: Click on \"Software\" and install \"USB Driver\"");
		}else if(userAgent.toLowerCase().contains("htc glacier") || userAgent.toLowerCase().contains("mytouch 4g")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.htc.com/us/support/t-mobile-mytouch-4g/downloads/", "Note: Click on \"USB TETHERING DRIVER\"");
		}else if(Build.MODEL.equalsIgnoreCase("Kindle Fire")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.technipages.com/kindle-fire-enable-usb-debugging.html", "Note: Follow steps 1-8 under the \"Windows\" section");
		}else if(Build.MODEL.equalsIgnoreCase("ally") || Build.MODEL.equalsIgnoreCase("lg-us670") || Build.MODEL.equalsIgnoreCase("lg-ms690") ||
				Build.MODEL.equalsIgnoreCase("ls670") || Build.MODEL.equalsIgnoreCase("lg-ku3700") || Build.MODEL.equalsIgnoreCase("p500") || 
				Build.MODEL.equalsIgnoreCase("lg-p500") || Build.MODEL.equalsIgnoreCase("lg-p509") || Build.MODEL.equalsIgnoreCase("lg-p500h") ||
				Build.MODEL.equalsIgnoreCase("vm670") || Build.MODEL.equalsIgnoreCase("vortex")){
			text = getString(R.string.non_root_windows_method_1_1, "http://www.lg.com/us/support/mc-support/mobile-phone-support.jsp", "Note: Click on \"Mobile Drivers\"");
		}else{
			// Fallback for any device not matched above: a general OEM driver page, with a note on
			// choosing the phone's maker.
			text = getString(R.string.non_root_windows_method_1_1, "http://developer.android.com/sdk/oem-usb.html", "Note: When choosing a driver, pick the manufacturer for your PHONE, not your computer. For example, if you have a HTC EVO, pick HTC.");
		}
		
		tutorial1_1.setText(text);
		
		Button previous = (Button) findViewById(R.id.previous);
		// Finishes without calling setResult, so the caller receives the platform default of
		// RESULT_CANCELED and no KEY_SETUP_FINISHED extra.
		previous.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
			
		});
		
		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The non-cancelable spinner is shown and dismissed within this same onClick,
				// while the probes below run synchronously on the main thread between those two
				// calls.
				ProgressDialog progress = new ProgressDialog(NonRootWindowsMethod.this);
				progress.setTitle(getResources().getString(R.string.testing));
				progress.setMessage(getResources().getString(R.string.testing_message));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();
				
				boolean adbdRunning = false;
				
				// adbd counts as running only if both hold: the process is found, and its port
				// lookup does not return "-1". Any exception from either lookup is treated as not
				// running.
				try{
					boolean adbdAlreadyRunning = ScreenShotService.findAdbdAlreadyRunning("sh");
					String adbdPort = ScreenShotService.findAdbdPort("sh");
					adbdRunning = adbdAlreadyRunning && !adbdPort.equals("-1");
				}catch(Exception e){
					adbdRunning = false;
				}
				
				boolean screenshotRunning = false;
				
				// Second probe, for an already-running screenshot process; a thrown exception
				// again counts as not found.
				try{
					screenshotRunning = ScreenShotService.findScreenshotAlreadyRunning("sh");
				}catch(Exception e){
					screenshotRunning = false;
				}
				
				// adbd wins when both probes succeed. When neither succeeds, Global.METHOD keeps
				// its previous value.
				if(adbdRunning){
					Global.METHOD = 5;
				}else if(screenshotRunning){
					Global.METHOD = 6;
				}
					
				progress.dismiss();
				
				// On failure the dialog's OK button only dismisses it. No result is set and the
				// activity stays open, so the user can follow the steps again and press Done once
				// more.
				if(!adbdRunning && !screenshotRunning){
					AlertDialog.Builder alert = new AlertDialog.Builder(NonRootWindowsMethod.this);
					alert.setTitle(R.string.setup_failed);
					alert.setMessage(R.string.setup_failed_message_win);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setCancelable(false);
					alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							/* Intentionally blank */
						}
						
					});
					alert.show();
				}else{
			        // On success the result Intent carries KEY_SETUP_FINISHED = true with
			        // RESULT_OK, and the activity closes.
			        Bundle bundle = new Bundle(); // create bundle to be returned
					
					bundle.putBoolean(KEY_SETUP_FINISHED, true);
					
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();
				}
			}
			
		});
	}
}
