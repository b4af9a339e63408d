/*
 * Serves as the app's main settings screen. It binds a preference layout to a named
 * shared-preferences file and forwards setting changes to background screenshot services. onCreate
 * prepares private and external folders and installs two executables from the assets; if that and
 * a root check pass, it starts a background license check, may show prompts, counts the run, reads
 * the package signature, registers a broadcast receiver and wires every preference. Each onResume
 * starts and binds ScreenShotService and each onPause unbinds it, so the preference listeners talk
 * to the service through a connection that is renewed on every resume. The sign of Global.METHOD
 * decides which preferences stay on screen. An overlay size change makes a short-lived binding to
 * ScreenShotButtonService, which the broadcast receiver releases once that service reports it is
 * bound.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.SSIFullLicenserResponseHandler;
import com.zenderel.android.screenshotit.SSILicenseCheckerCallback;
import com.zenderel.android.screenshotit.services.ICSScreenShotListenerService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonService;
import com.zenderel.android.screenshotit.services.ScreenShotButtonServiceConnection;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotit.services.ScreenShotServiceConnection;
import com.zenderel.android.screenshotitfull.R;
import com.zenderel.util.FSUtil;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.hlidskialf.android.preference.SeekBarPreference;

import f0g4NS18wx.ReflectionUtil;
import f0g4NS18wx.PackageUtil;

import java.io.File;

public class ScreenShotIt extends PreferenceActivity
{
    /**
     * Name of the shared-preferences file behind this screen. It is also passed to findPreference
     * as the key of the root PreferenceScreen, so the layout's root screen must carry this same
     * key or the hide helpers find nothing.
     */
    public static final String PREFERENCES_NAME = "screen_shot_it_preferences";
    /**
     * Most keys below serve both as shared-preference keys and as keys in R.layout.screenshot.
     * setupViews casts each lookup to a fixed type, so a key's preference type in the layout must
     * match the cast, for example ListPreference for KEY_DELAY. The *_CATEGORY keys name
     * PreferenceCategory groups that the hide helpers remove.
     */
    public static final String KEY_FIRST_RUN = "first_run";
    public static final String KEY_NUMBER_TIMES_RUN = "number_times_run";
    public static final String KEY_NUMBER_TIMES_SAVED = "number_times_saved";
    public static final String KEY_TUTORIAL = "tutorial";
    public static final String KEY_ACTIVATE_CATEGORY = "activate_category";
    public static final String KEY_ACTIVATE_SCREENSHOT_BUTTON = "activate_screenshot_button";
    public static final String KEY_DELAY_CATEGORY = "delay_category";
    public static final String KEY_DELAY = "delay";
    public static final String KEY_PIN_TO_STATUS_BAR = "pin_to_status_bar";
    public static final String KEY_OVERLAY_CATEGORY = "overlay_category";
    public static final String KEY_STICK_OVERLAY_BUTTON = "stick_overlay_button";
    public static final String KEY_OVERLAY_BUTTON_SIZE = "overlay_button_size";
    public static final String KEY_SHAKE_CATEGORY = "shake_category";
    public static final String KEY_SHAKE = "shake";
    public static final String KEY_SHAKE_SENSITIVITY = "shake_sensitivity";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_IMAGE_PREPROCESSING_CATEGORY = "image_preprocessing_category";
    public static final String KEY_ROTATE_IMAGE = "rotate_image";
    public static final String KEY_FLIP_IMAGE = "flip_image";
    public static final String KEY_PREVIEW = "preview";
    public static final String KEY_EDIT_AFTER_SAVE = "edit_after_save";
    public static final String KEY_INVERT_COLORS = "invert_colors";
    public static final String KEY_UNBLUR = "unblur";
    public static final String KEY_SAVE_DIRECTORY = "save_directory";
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_IMAGE_FORMAT = "image_format";
    public static final String KEY_OTHER_CATEGORY = "other_category";
    public static final String KEY_ASK_OTHER_APPS = "ask_other_apps";
    public static final String KEY_LICENSE = "license";
    public static final String KEY_LICENSE_EXPIRED = "license_expired";
    public static final String KEY_PHONE_INFORMATION = "phone_information";
    public static final String KEY_TAKE_SCREENSHOT = "take_screenshot";
    public static final String KEY_FIRST_SS = "first_ss";
    public static final String KEY_STATUS_BAR_CATEGORY = "status_bar_category";
    public static final String KEY_SCREENSHOT_METHOD = "screenshot_method";
    public static final String KEY_SAVE_DIRECTORY_PATH = "save_directory_path";
    public static final String KEY_ASK_FEEDBACK = "ask_feedback";
    public static final String KEY_METHOD_3 = "method_3";
    public static final String KEY_ACTIVATED = "activated";
    public static final String KEY_TOGGLE_SCREENSHOT_BUTTON = "toggle_screenshot_button";
    
    /**
     * Request code for the NonRootWindowsMethod activity started from the screenshot method
     * preference; onActivityResult acts only on this code.
     */
    private static final int NON_ROOT_METHOD = 0;
    
    /**
     * The feedback prompt appears once KEY_NUMBER_TIMES_SAVED is at least this value, so at 3
     * saves but not at 2; this screen only reads that count.
     */
    public static final int SAVES_UNTIL_FEEDBACK = 3;
    /**
     * showOtherAppsRequest reads KEY_NUMBER_TIMES_RUN before updateRunCount raises it, so launch n
     * sees n - 1 and the prompt first appears on the 11th launch, when the count read is 10.
     */
    public static final int RUNS_UNTIL_OTHER_APPS = 10;
    
    /**
     * Read from preferences in onCreate with a default of true, before the stored flag is cleared
     * on a first run.
     */
    private boolean mFirstRun;
    /**
     * Starts out true in onCreate and is cleared only when the root check fails; the tutorial and
     * feedback branch checks it.
     */
    private boolean mRootPermissions;
    
	/**
	 * Points at the PREFERENCES_NAME file; every read and write in this class goes through its
	 * getSharedPreferences().
	 */
	private PreferenceManager mPreferenceManager;
    /**
     * setupViews fills these references from the loaded layout. The hide helpers need the objects
     * themselves because removePreference takes a Preference, not a key.
     */
    private Preference mToggleScreenshotButtonPreference;
	private Preference mScreenshotPreference;
	private Preference mSaveDirectoryPreference;
	private CheckBoxPreference mActivateScreenshotButtonPreference;
	private ListPreference mDelayPreference;
	private CheckBoxPreference mPinToStatusBarPreference;
	private CheckBoxPreference mStickOverlayButtonPreference;
	private SeekBarPreference mOverlayButtonSizePreference;
	private CheckBoxPreference mShakePreference;
	private SeekBarPreference mShakeSensitivityPreference;
	private CheckBoxPreference mFlipImagePreference;
	private CheckBoxPreference mPreviewPreference;
	private CheckBoxPreference mEditAfterSavePreference;
	private CheckBoxPreference mSoundPreference;
	private CheckBoxPreference mUnblurPreference;
	private CheckBoxPreference mInvertColorsPreference;
	private ListPreference mRotateImagePreference;
	private ListPreference mImageFormatPreference;
	private Preference mLicensePreference;
	private CheckBoxPreference mPhoneInformationPreference;
	private CheckBoxPreference mMethod3;
    
    /**
     * A new dialog is built on each click of the license preference; dismissLicenseDialog closes
     * whichever one is current.
     */
    private Dialog mLicenseDialog;
	/**
	 * license() and requestLicense() forward to this object only when it is non-null, and
	 * getLicenser returns it as it stands.
	 */
	private Licenser mLicenser;
	/**
	 * Registered in registerReceivers and unregistered and cleared in onDestroy.
	 */
	private BroadcastReceiver mScreenShotButtonServiceBoundReceiver;
	/**
	 * Non-null only while an overlay-size binding waits for its bound broadcast. Both the size
	 * listener and the receiver treat null as "no binding pending".
	 */
	private ScreenShotButtonServiceConnection mScreenShotButtonServiceConnection;
	/**
	 * Replaced on every onResume and cleared on onPause. The delay, pin, shake and sensitivity
	 * listeners call it directly and rely on onResume having set it.
	 */
	private ScreenShotServiceConnection mScreenShotServiceConnection;
	/**
	 * licenseCheck sets this field and mChecker together, and only when a device ID is available;
	 * doMarketLicenseCheck uses both.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	/**
	 * onDestroy closes this handler's license dialog only when the handler is non-null.
	 */
	private SSIFullLicenserResponseHandler mFullLicenserResponseHandler;
	private GoogleAnalyticsTracker mTracker;
	/**
	 * First signature of the installed package, compared in setupViews. It stays null if the
	 * package lookup throws.
	 */
	private Signature mSign;
	/**
	 * Both prompts are kept in fields so onPause can close them if they are still showing.
	 */
	private Dialog mFeedbackDialog;
	private Dialog mOtherAppsDialog;
	
    /**
     * Builds the screen in a fixed order: name the preferences file, load the layout, then set up
     * the file system and check root. The remaining setup runs only when both succeed; otherwise a
     * non-cancelable dialog is the only way out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Starts an analytics session that onDestroy closes with stopSession.
        mTracker = GoogleAnalyticsTracker.getInstance(); 
    	mTracker.startNewSession("UA-00000000-0", this);
        
    	// Treated as granted until the root check below fails.
    	mRootPermissions = true; 
    	
    	mPreferenceManager = getPreferenceManager();
    	// Must come before getSharedPreferences and addPreferencesFromResource so that the flags
    	// read here and the loaded preferences use the named file, not the default one.
    	mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
    	SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
    	mFirstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
    	
        // The layout must be loaded before setupViews, because every findPreference call there
        // depends on it.
        addPreferencesFromResource(R.layout.screenshot);  
        
        // setupFileSystem returns false when an asset copy or a chmod fails; the dialog then
        // offers only a button that stops the service and closes the screen.
        if (!setupFileSystem(this))
        {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setIcon(android.R.drawable.ic_dialog_alert);
        	alert.setMessage(R.string.create_filesystem_error_alert);
        	alert.setCancelable(false);
        	alert.setNegativeButton(getResources().getString(R.string.ok),
        			new DialogInterface.OnClickListener()
        			{
        				@Override
        				public void onClick(DialogInterface dialog, int arg1) 
        				{
        					// onResume starts ScreenShotService while this dialog is up, so it is
        					// stopped here before the screen finishes.
        					stopService(new Intent(ScreenShotIt.this, ScreenShotService.class));
        					finish();	
        				}
        			});
        	
        	alert.show();
        }
        else if (!FSUtil.rootPermissions(this))
        {
        	mRootPermissions = false; 
        	 
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setIcon(android.R.drawable.ic_dialog_alert);
        	alert.setCancelable(false);
        	alert.setTitle(R.string.root_required);
        	alert.setMessage(R.string.root_permission_error_alert_full);
        	alert.setNegativeButton(getResources().getString(R.string.get_no_root_version),
        			new DialogInterface.OnClickListener()
        			{
        				@Override
        				public void onClick(DialogInterface dialog, int arg1) 
        				{
        					stopService(new Intent(ScreenShotIt.this, ScreenShotService.class));
        					finish();	
        					
        					// After this screen finishes, the store's details page for another
        					// package is opened.
        					Intent intent = 
        						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenderel.android.screenshotitfullnoroot"));
        					startActivity(intent);
        				}
        			});
        	
        	alert.show();
        }
        else
        {
        	// The license check returns at once; its result arrives later on a background thread.
        	licenseCheck();
        	
        	// Must run before updateRunCount so that the count it reads excludes the current
        	// launch.
        	showOtherAppsRequest();
        	updateRunCount();
        	
    		try 
            {
        		// Requests signatures for a fixed package name. Any exception is swallowed and
        		// leaves mSign null.
        		PackageInfo inInfo = 
        			PackageUtil.getPackageInfo(getApplicationContext().getPackageManager(), 
        					"com.zenderel.android.screenshotitfull", PackageManager.GET_SIGNATURES);
        		mSign = inInfo.signatures[0];
            } 
            catch (Exception e1) 
            {
            }
            
            // The receiver is registered before setupViews attaches the size listener that depends
            // on it.
            registerReceivers();
            setupViews();
            
            // If the other package is installed, a prompt offers to uninstall it; this prompt is
            // independent of the tutorial and feedback prompts below.
            if (freeVersionInstalled())
            	uninstallFreeVersion();
            
            if (savedInstanceState == null)
	        {
		        getIntent().getExtras();
	        }
            
            // On a first run the tutorial opens and KEY_FIRST_RUN is committed as false, so the
            // feedback prompt can appear only on later launches and never together with the first
            // tutorial.
            if (mRootPermissions)
	        {
		        // Show tutorial on first run    		
	    		if (mFirstRun)
	    		{
	    			Intent tutorialIntent = new Intent(this, Tutorial1.class);
	    	        tutorialIntent.putExtra("method", Global.METHOD);
	    	        tutorialIntent.putExtra("first_run", true);
	    	        startActivity(tutorialIntent);
	       
	    	        Editor e = prefs.edit();
	    	        e.putBoolean(KEY_FIRST_RUN, false);
	    	        e.commit(); 
	    		}
	    		else
	    		{
	    			showFeedbackRequest();
	    		}
	        }
        }
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
    }
    
    /**
     * Starts ScreenShotService explicitly so it keeps running after unbinding. bindServices then
     * makes a fresh connection, and populateFields retitles the toggle because the button service
     * may have started or stopped while the screen was paused.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        startService(new Intent(this, ScreenShotService.class));
        bindServices();
        populateFields();
    }

    /**
     * Releases the ScreenShotService binding. A prompt closed here without a button press leaves
     * its ask flag set, so it can appear again on a later onCreate.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();
        
        unbindServices();
        
        if (mFeedbackDialog != null && mFeedbackDialog.isShowing())
        	mFeedbackDialog.dismiss();
        
        if (mOtherAppsDialog != null && mOtherAppsDialog.isShowing())
        	mOtherAppsDialog.dismiss();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    
    /**
     * Ends the analytics session and releases what onCreate or the size listener may still hold.
     * The receiver is unregistered before a pending binding is dropped, so no late broadcast
     * reaches a cleared connection.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	mTracker.stopSession(); 
    	
    	// Runs only when a licenser response handler has been assigned.
    	if (mFullLicenserResponseHandler != null)
    		mFullLicenserResponseHandler.dismissLicenseDialog();
    	
    	if (mScreenShotButtonServiceBoundReceiver != null)
    	{
    		unregisterReceiver(mScreenShotButtonServiceBoundReceiver);
    		mScreenShotButtonServiceBoundReceiver = null;
    	}
    	
    	// A size-change binding still waiting for its broadcast is dropped.
    	if (mScreenShotButtonServiceConnection != null)
    	{
    		unbindService(mScreenShotButtonServiceConnection);
    		mScreenShotButtonServiceConnection = null;
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	switch(requestCode)
    	{
    	// NON_ROOT_METHOD is the only request code handled. A null result intent counts as not
    	// finished, and the activity closes.
    	case NON_ROOT_METHOD:
    		if (intent != null)
            {
            	// A missing setup_finished extra reads as false, which finishes the screen just as
            	// a null intent does.
            	boolean setupFinished = intent.getExtras().getBoolean("setup_finished");
            	
            	if (setupFinished)
            	{
            		// On success the tutorial opens for the current Global.METHOD, without the
            		// first_run extra.
            		Intent i = new Intent(this, Tutorial1.class);
            		i.putExtra("method", Global.METHOD);
            		startActivity(i);
            	}
            	else
            		finish(); 
            }
            else
            {
            	finish(); 
            }
    		break;
    	}
    }
    
    /**
     * Reads the stored count with a default of 0, adds one and commits synchronously; for example,
     * a stored 4 becomes 5.
     */
    private void updateRunCount()
    {
    	SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
    	int numTimesRun = prefs.getInt(KEY_NUMBER_TIMES_RUN, 0);
		Editor editor = prefs.edit();
		editor.putInt(KEY_NUMBER_TIMES_RUN, ++numTimesRun);
		editor.commit();
    }
    
    private void licenseCheck()
    {
	    	TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);	    	
	    	String deviceID = tm.getDeviceId();
	    	
	    	if (deviceID != null)
	    	{
	    		mLicenseCheckerCallback = new SSILicenseCheckerCallback(this);
	    		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
	            	    new AESObfuscator(Global.SALT, getPackageName(), deviceID)),
	            	    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAirxcaqCM2oyOtVSm+VnsAZB7L/oGbtfOjYZQB4WEhOD8mFnRlzSW0gU6L0PSZXkPoM9M5N8GONTamFihI/4HHqwvKaJpLGDBkq98nvjePEzf/PNT5BJEBM1V2csMONfXjfMo9Q+0WwjUju7Ek42lNiBXv/J73Dh0PsM9MowstBgQTl+MD7LPFHX/TY9BOSQlrDX2l0RUBa6ffzS6diFKg5+HZs10rhxQsG2JfZF/PSUWtZXToKcZDjyH/DSGfb9HJIN/hSMAtWZ3tj+SK0G/ViMPUIJ+riRmUba9MZh7dNm3TYxkgF15uNF/v255PO3CMlZD2zj5YdnrQXk3YjLr/QIDAQAB");	  
	    		doMarketLicenseCheck();
	    	}
    }
    
    /**
     * Only the toggle title depends on state outside the preferences file, so it is the only field
     * refreshed on each resume.
     */
    private void populateFields()
    {
    	refreshToggleScreenShotButtonTitle();
    }

    /**
     * Looks up each preference, attaches its listener and removes it when Global.METHOD does not
     * fit. When METHOD is negative, screenshot, toggle, delay, pin, overlay, shake and invert
     * colors are removed. When it is zero or more, the activate category is removed instead. The
     * signature check runs last.
     */
    private void setupViews()
    {
        // Take screenshot preference
        
        mScreenshotPreference = findPreference(KEY_TAKE_SCREENSHOT);
        // Starts the countdown activity as a new task, with the no-animation flag value taken from
        // ParametersReflector, then finishes this screen so it does not appear in the capture.
        mScreenshotPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{    
		        Intent i = new Intent(ScreenShotIt.this, ScreenShotCountdown.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				startActivity(i);
				finish();
				return true;
			}
        });
        
        // The screenshot entry exists only for METHOD zero or above; the activate category below
        // is its counterpart for negative values.
        if (Global.METHOD < 0)
        {
        	hideScreenshotPreference();
        }

        // Activate screenshot button preference
        
        mActivateScreenshotButtonPreference = (CheckBoxPreference)findPreference(KEY_ACTIVATE_SCREENSHOT_BUTTON);
        // Checking the box starts ICSScreenShotListenerService and shows instructions, with
        // separate text on devices where FSUtil.isSamsungICS is true. Unchecking stops that
        // service. Returning true lets the checkbox store the new value.
        mActivateScreenshotButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// newValue is a Boolean; equals(true) compares it with an autoboxed true.
				if (newValue.equals(true))
				{
        			startService(new Intent(ScreenShotIt.this, ICSScreenShotListenerService.class));
					
					if (FSUtil.isSamsungICS())
					{
						showAlert(getString(R.string.ics_screenshot_instructions),
								getString(R.string.ics_samsung_screenshot_instructions_description));
					}
					else
					{
						showAlert(getString(R.string.ics_screenshot_instructions),
								getString(R.string.ics_screenshot_instructions_description));
					}
				}
				else
				{
					stopService(new Intent(ScreenShotIt.this, ICSScreenShotListenerService.class));
				}
				
				return true;
			}
        });
        
        // Removes the whole activate category, not just the checkbox, for METHOD zero or above.
        if (Global.METHOD >= 0)
        {
        	hideActivateScreenshotButtonPreference();
        }
        
        // Toggle screenshot button preference
        
        mToggleScreenshotButtonPreference = findPreference(KEY_TOGGLE_SCREENSHOT_BUTTON);
        // If the button service is running, it is stopped and the title updated at once. Otherwise
        // it is started and this screen finishes, and onResume sets the title next time the screen
        // is shown.
        mToggleScreenshotButtonPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				if (isScreenShotButtonServiceRunning())
				{
					stopService(new Intent(ScreenShotIt.this, ScreenShotButtonService.class));
					refreshToggleScreenShotButtonTitle();
				}
				else
				{
					startService(new Intent(ScreenShotIt.this, ScreenShotButtonService.class));
					finish();
				}
		
				return true;
			}
        });
        
        if (Global.METHOD < 0)
        {
        	hideToggleScreenshotButtonPreference();
        }
        
        // Manual screenshot/overlay button preferences
        	
    	mDelayPreference = (ListPreference)findPreference(KEY_DELAY);
    	// The delay is stored as a string because ListPreference values are strings; the default
    	// is "5", and a non-numeric stored value would make parseInt throw here.
    	String delay = mPreferenceManager.getSharedPreferences().getString(KEY_DELAY, "5");
    	setDelayPreferenceSummary(Integer.parseInt(delay));
    	mDelayPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The same parsed value goes to the service connection's int overload and to the
				// summary; for example, "10" becomes 10 for both.
				mScreenShotServiceConnection.updatePinToStatusBar(Integer.parseInt(newValue.toString()));
				setDelayPreferenceSummary(Integer.parseInt(newValue.toString()));
				return true;
			}
		});
    	
    	if (Global.METHOD < 0)
        {
    		hideDelayPreference();
    		hideDelayCategory();
        }
    	
    	mPinToStatusBarPreference = (CheckBoxPreference)findPreference(KEY_PIN_TO_STATUS_BAR);
    	mPinToStatusBarPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The checkbox value is passed on as a boolean.
				mScreenShotServiceConnection.updatePinToStatusBar(newValue.equals(true));
				return true;
			}
		});
    	
    	if (Global.METHOD < 0)
        {
    		hidePinToStatusBarPreference();
    		hidePinToStatusBarCategory();
        }
    	
    	mStickOverlayButtonPreference = (CheckBoxPreference)findPreference(KEY_STICK_OVERLAY_BUTTON);
    	
    	if (Global.METHOD < 0)
        {
    		hideStickOverlayButtonPreference();
        }
    	
    	mOverlayButtonSizePreference = (SeekBarPreference)findPreference(KEY_OVERLAY_BUTTON_SIZE);
    	mOverlayButtonSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// A size change binds unless a binding is still pending. The receiver set up in
				// registerReceivers() pushes the saved scale and unbinds once the service
				// broadcasts that it is bound.
				if (mScreenShotButtonServiceConnection == null)
				{
					mScreenShotButtonServiceConnection = new ScreenShotButtonServiceConnection();
					Intent bindIntent = new Intent(ScreenShotIt.this, ScreenShotButtonService.class);
					// BIND_AUTO_CREATE creates ScreenShotButtonService for this binding if it is
					// not already running.
					bindService(bindIntent, mScreenShotButtonServiceConnection, BIND_AUTO_CREATE);
				}
				return true;
			}
		});
    	
    	if (Global.METHOD < 0)
        {
    		hideOverlayButtonSizePreference();
    		hideOverlayButtonCategory();
        }
    	
    	mShakeSensitivityPreference = (SeekBarPreference)findPreference(KEY_SHAKE_SENSITIVITY);
    	mShakeSensitivityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The cast assumes the seek bar reports its value as an Integer.
				mScreenShotServiceConnection.updateShakeListenerSensitivity((Integer)newValue);
				return true;
			}
		});
    	
    	if (Global.METHOD < 0)
        {
    		hideShakeSensitivityPreference();
        }
    	
    	mShakePreference = (CheckBoxPreference)findPreference(KEY_SHAKE);
    	// The sensitivity slider starts enabled only when the stored shake flag is true, with a
    	// default of false; the listener below keeps it in step afterwards.
    	boolean shake = mPreferenceManager.getSharedPreferences().getBoolean(KEY_SHAKE, false);
    	
    	mShakeSensitivityPreference.setEnabled(shake);
    	
    	mShakePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// The slider's enabled state is updated before the service is told, and both use
				// the same boolean.
				mShakeSensitivityPreference.setEnabled(newValue.equals(true));
				mScreenShotServiceConnection.updateShakeListener(newValue.equals(true));
				return true;
			}
		});
    	
    	if (Global.METHOD < 0)
        {
    		hideShakePreference();
    		hideShakeCategory();
        }
    	
    	// These checkboxes have no listeners; their values are stored by the preference framework
    	// alone and are read outside this screen.
    	mFlipImagePreference = (CheckBoxPreference)findPreference(KEY_FLIP_IMAGE);
    	mPreviewPreference = (CheckBoxPreference)findPreference(KEY_PREVIEW);
    	mEditAfterSavePreference = (CheckBoxPreference)findPreference(KEY_EDIT_AFTER_SAVE);
    	mSoundPreference = (CheckBoxPreference)findPreference(KEY_SOUND);
    	mInvertColorsPreference = (CheckBoxPreference)findPreference(KEY_INVERT_COLORS);
    	
    	if (Global.METHOD < 0)
        {
    		hideInvertColorsPreference();
        }
    	
    	mMethod3 = (CheckBoxPreference)findPreference(KEY_METHOD_3);
        
        mRotateImagePreference = (ListPreference)findPreference(KEY_ROTATE_IMAGE);
        // Rotation is stored as a string with a default of "0". Only 0, 90 and -90 produce a
        // summary; any other value leaves the summary as it is.
        String rotation = mPreferenceManager.getSharedPreferences().getString(KEY_ROTATE_IMAGE, "0");
        setRotationPreferenceSummary(Integer.parseInt(rotation));        
        mRotateImagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setRotationPreferenceSummary(Integer.parseInt(newValue.toString()));
				return true;
			}
		});

        mSaveDirectoryPreference = findPreference(KEY_SAVE_DIRECTORY);
        // The stored path is relative to the external storage root; the save handler below adds
        // that root in front.
        String saveDirectory = mPreferenceManager.getSharedPreferences().getString(KEY_SAVE_DIRECTORY_PATH, 
        		"/data/com.zenderel.android.screenshotitfull/screenshots/");
        setSaveDirectoryPreferenceSummary(saveDirectory);
        mSaveDirectoryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				// A new dialog is built per click and declared final so the button listeners can
				// dismiss it.
				final Dialog saveDirectoryDialog = new Dialog(ScreenShotIt.this);
				
				saveDirectoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				saveDirectoryDialog.setContentView(R.layout.save_directory);
				TextView externalLocationText = (TextView)saveDirectoryDialog.findViewById(R.id.external_location_text);
				externalLocationText.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
				final EditText saveDirectoryText = (EditText)saveDirectoryDialog.findViewById(R.id.save_directory_text);
				String saveDirectory = mPreferenceManager.getSharedPreferences().getString(KEY_SAVE_DIRECTORY_PATH, 
		        		"/data/com.zenderel.android.screenshotitfull/screenshots/");
				// The text box is filled from the stored path, not from the summary, so it shows
				// the last committed value.
				saveDirectoryText.setText(saveDirectory); 
				Button saveButton = (Button)saveDirectoryDialog.findViewById(R.id.save_button);
				Button cancelButton = (Button)saveDirectoryDialog.findViewById(R.id.cancel_button);
				saveButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						
						// For example, typing "pics" gives "/pics/" and the directory "<external
						// root>/pics/". The path is stored and shown only when that directory
						// exists or mkdirs creates it; otherwise an alert appears. The dialog
						// closes in both cases.
						String saveDirectory = sanitizeSaveDirectory(saveDirectoryText.getText().toString());
						File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + saveDirectory);
						
						// Short-circuit evaluation means mkdirs is tried only when the directory
						// is missing.
						if (dir.exists() || dir.mkdirs())
						{
							SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
							Editor editor = prefs.edit();
							
							editor.putString(KEY_SAVE_DIRECTORY_PATH, saveDirectory);
							editor.commit();
							
							setSaveDirectoryPreferenceSummary(saveDirectory);
						}
						else
						{
							showAlert(getString(R.string.invalid_save_directory), 
									getString(R.string.invalid_save_directory_message));
						}
						
						saveDirectoryDialog.dismiss();
					}
				});
				cancelButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						saveDirectoryDialog.dismiss();
					}
				});
				saveDirectoryDialog.show();
				return true;
			}
        });
        
        mImageFormatPreference = (ListPreference)findPreference(KEY_IMAGE_FORMAT);        
        String imageFormat = mPreferenceManager.getSharedPreferences().getString(KEY_IMAGE_FORMAT, "png");
        setImageFormatPreferenceSummary(imageFormat);
        mImageFormatPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				setImageFormatPreferenceSummary(newValue.toString()); 
				return true;
			}
		});
        
        mLicensePreference = findPreference(KEY_LICENSE);
        mLicensePreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
			public boolean onPreferenceClick(Preference preference) 
			{
				// The entered code goes to requestLicense. The dialog stays open after the button
				// is pressed until dismissLicenseDialog closes it.
				mLicenseDialog = new Dialog(ScreenShotIt.this);
            	
				mLicenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            	mLicenseDialog.setContentView(R.layout.license_request);
            	final EditText licenseKeyText = (EditText)mLicenseDialog.findViewById(R.id.license_key_text);
            	Button licenseButton = (Button)mLicenseDialog.findViewById(R.id.license_button);
            	licenseButton.setOnClickListener(new OnClickListener()
            	{
					@Override
					public void onClick(View v) 
					{
						requestLicense(licenseKeyText.getText().toString());
					}
            	});

            	mLicenseDialog.show();
            	return true;
			}
		});
        
        // KEY_ACTIVATED defaults to false and chooses between removing the license entry and
        // adding it back to the other category.
        boolean activated = 
        		mPreferenceManager.getSharedPreferences().getBoolean(ScreenShotIt.KEY_ACTIVATED, false);
        
        if (activated)
        {
        	hideLicensePreference();
        }
        else
        {
        	showLicensePreference();
        }
        
        hideLicensePreference();
        
        // Reopens the tutorial for the current Global.METHOD without the first_run extra.
        Preference tutorialPreference = findPreference(KEY_TUTORIAL);
        tutorialPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				Intent intent = new Intent(ScreenShotIt.this, Tutorial1.class);
                intent.putExtra("method", Global.METHOD);
                startActivity(intent);
				return true;
			}
		});
        
        // The result comes back through onActivityResult under NON_ROOT_METHOD.
        Preference screenshotMethodPreference = findPreference(KEY_SCREENSHOT_METHOD);
        screenshotMethodPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				startActivityForResult(new Intent(ScreenShotIt.this, NonRootWindowsMethod.class), NON_ROOT_METHOD);
				return true;
			}
		});
        
        mPhoneInformationPreference = (CheckBoxPreference)findPreference(KEY_PHONE_INFORMATION);
        
        // Security measure
        
        try		
		{
			// The signature's toCharsString form is compared with two stored strings. If it
			// matches neither, finish() is invoked reflectively through ReflectionUtil. Any
			// exception here, including one raised while reading mSign, is printed and the screen
			// stays open.
			String signD = "3082025b308201c4a00302010202044a932a4e300d06092a864886f70d01010505003071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d3020170d3039303832353030303332365a180f32313039303830313030303332365a3071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d30819f300d06092a864886f70d010101050003818d003081890281810096ea70ab9e50078cba970cffde8f83897189101db470df8f6afe3625b691058082019565a129c37f00f52da71c526fd049a42892461562b643d4b2b494766450a79409053189c40cb6fcc898727215381f89c06aafbc3f14802101aa1f2fa9038f9bc151d74d73b6b76e6d111695eaa78d0048e350f08a444f9da7cbabe775010203010001300d06092a864886f70d01010505000381810081acd5174e53a7685655853bd6998f48aed4e38f0875de36336edec9b0f558a0e3c5f684d973dbf6293c4ea314c277dce66db08e5cb888accb4fb86f4f303e6d47aa5df02041c2be570f90e84bda4a9fc58b823d96f9f6f4f9cbd0bd5ca0df97d3b7d1f9714f1ac479e5a5b9e9a58f8ea43c064ce182be0095f5ef53e53b2fa5";
			String signD2 = "3082030d308201f5a0030201020204567991af300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303632353033313435315a170d3432303631383033313435315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100a31d470f552d761a655e43aef334c199e5ab2359d684e82e8a51c954cb1f393f8f8f149d24875fa2019ab091e8c8f7e39d4ca68aac0839df9e580994ef0c826ffcd061db1c20ef702b58fd90a7a752184242b68fdf547877bf424a16cf3389de4dd662f40c82f3c953ecf4b10170431ca660aa5e2a26555e65a52010631babccb2ebc90145cf022272bb99b6ef1f6aaf1cbd1134324e9aab1aa53c930cae46fa7f45b8aeec4b7b7288696d586d4c8fd8d9682a914b261512d769a9a64a624bf877091492b9a55b2be2a9a590aced8ab7e93a0f105f3e045208ce1ae05063df1837d480638507326e4503e0c1f1d9c74afeb5002704c22607b55a9d4614d201e70203010001a321301f301d0603551d0e04160414b6990e3b7f9aa7233da09eeb04c6adbd8ada47c9300d06092a864886f70d01010b0500038201010061467e375dec2ef1cf50181884b7bdc52491e3d14fab59f718ee6cf66ecf2b76625d5ac09955030eff5c02b1c7b783b3949fb2157d790f8241484eead73bbf08282c13270ed399f7ff8db592bb35529d2a81b984f32efe35030f12bc5fb9b971cab9631b29b4a85b7ee6a588bb7d04b87db8a7f547418b7f7752a0e1a214608f3046e8f8a4d96f7faf464b82be9794dfdcd77e61c25c1476dc73ea5d9c3e578b93ab96b26a5fe7bd6c421f8f1e330fb605b3b8e5728e960faa6d508e214cb790e5ae24b45f08572f0508ef8511baf3967552598c5c68797b7f4f3112383716518c5ee6b8fb3f163ed42c6fc35e3a111014eaed5d888bbee6cf9906a2dd5e0a77";
			
			if (signD.compareTo(mSign.toCharsString()) != 0
					&& signD2.compareTo(mSign.toCharsString()) != 0)
			{
				ReflectionUtil.invoke(Activity.class.getMethod("finish"), ScreenShotIt.this, new Object[0]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Ensures exactly one added leading and trailing slash where missing. For example, "a" gives
     * "/a/", "/a/" is unchanged, and "" gives "/", because the length test runs before charAt.
     */
    private String sanitizeSaveDirectory(String directory)
	{
		String sanitized = "";
		
		if (directory.length() == 0 || directory.charAt(0) != '/')
			sanitized += "/";
		
		sanitized += directory;
		
		if (sanitized.charAt(sanitized.length() - 1) != '/')
			sanitized += "/";
		
		return sanitized; 
	}
    
    /**
     * Does nothing when no dialog has been built or the current one is already closed.
     */
    public void dismissLicenseDialog()
    {
    	if (mLicenseDialog != null && mLicenseDialog.isShowing())
    		mLicenseDialog.dismiss();
    }
    
    /**
     * Tolerates a missing other category, so it can run more than once.
     */
    public void hideLicensePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY); 
    	
    	if (pc != null)
    		pc.removePreference(mLicensePreference);
    }
    
    /**
     * The root-level helpers look up the root screen by PREFERENCES_NAME and remove the stored
     * preference object. The category helpers below either remove one item from a category,
     * skipping a missing category, or remove a whole category from the root screen.
     */
    private void hideToggleScreenshotButtonPreference()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	preferenceScreen.removePreference(mToggleScreenshotButtonPreference);
    }
        
    private void hideScreenshotPreference()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	preferenceScreen.removePreference(mScreenshotPreference);
    }
    
    private void hideActivateScreenshotButtonPreference()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_ACTIVATE_CATEGORY);
    	preferenceScreen.removePreference(pc);
    }
    
    /**
     * setupViews calls this before hideDelayCategory, so the item leaves the category before the
     * category leaves the screen.
     */
    private void hideDelayPreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mDelayPreference);
    }
    
    private void hideDelayCategory()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	PreferenceCategory category = (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);
    	preferenceScreen.removePreference(category);
    }
    
    private void hideInvertColorsPreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_IMAGE_PREPROCESSING_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mInvertColorsPreference);
    }
    
    private void hideStickOverlayButtonPreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mStickOverlayButtonPreference);
    }
    
    private void hidePinToStatusBarPreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mPinToStatusBarPreference);
    }
    
    private void hidePinToStatusBarCategory()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	PreferenceCategory category = (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);
    	preferenceScreen.removePreference(category);
    }
    
    private void hideOverlayButtonSizePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mOverlayButtonSizePreference);
    }
    
    private void hideOverlayButtonCategory()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	PreferenceCategory category = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
    	preferenceScreen.removePreference(category);
    }
    
    private void hideShakePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mShakePreference);
    }
    
    private void hideShakeCategory()
    {
    	PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
    	PreferenceCategory category = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
    	preferenceScreen.removePreference(category);
    }
    
    private void hideShakeSensitivityPreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
    	
    	if (pc != null)
    		pc.removePreference(mShakeSensitivityPreference);
    }
    
    /**
     * Unlike hideLicensePreference, this has no null check, so the other category must exist in
     * the layout.
     */
    public void showLicensePreference()
    {
    	PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
    	pc.addPreference(mLicensePreference);
    }
    
    /**
     * For example, 0 shows the no_delay string and 5 shows "5 " followed by the seconds string.
     */
    private void setDelayPreferenceSummary(int delay)
    {
    	if (delay == 0)
    		mDelayPreference.setSummary(getString(R.string.no_delay));
    	else
    		mDelayPreference.setSummary(Integer.toString(delay) + " " + getString(R.string.seconds));
    }
    
    /**
     * 90 maps to the clockwise text and -90 to the counter-clockwise text.
     */
    private void setRotationPreferenceSummary(int rotation)
    {
    	if (rotation == 0)
    		mRotateImagePreference.setSummary(getString(R.string.no_rotation));
    	else if (rotation == 90)
    		mRotateImagePreference.setSummary(getString(R.string.clockwise));
    	else if (rotation == -90)
    		mRotateImagePreference.setSummary(getString(R.string.counter_clockwise));
    }
    
    /**
     * Stored format names are shown in upper case in the default locale, so "png" appears as
     * "PNG".
     */
    private void setImageFormatPreferenceSummary(String format)
    {
    	mImageFormatPreference.setSummary(format.toUpperCase());
    }
    
    private void setSaveDirectoryPreferenceSummary(String directory)
    {
    	mSaveDirectoryPreference.setSummary(directory);
    }

    /**
     * Depends only on Build.MODEL and matches three model names, ignoring case.
     */
    public static boolean notCompatible(Context context)
    {
    	return ((Build.MODEL.equalsIgnoreCase("mb860")) || 
    			(Build.MODEL.equalsIgnoreCase("droid x2")) ||
    			(Build.MODEL.equalsIgnoreCase("LG-P999")));
    }
    
    /**
     * Creates the temp, data, screenshot and debug folders, ignoring the mkdirs results and a
     * failed temp chmod. It then installs two executables from the assets. It returns true only
     * when both copies and both chmod 555 calls succeed, so each file ends up readable and
     * executable but not writable.
     */
    public static boolean setupFileSystem(Context context)
    {
		// folder for storing temporary data
    	
    	File dir = new File("/data/data/com.zenderel.android.screenshotitfull/temp/");
		// chmod 773 gives owner and group full rights and others write and execute, which lets
		// other processes put files in the temp folder.
		dir.mkdirs();
		
		try
		{
			Process process = 
				Runtime.getRuntime().exec("chmod 773 /data/data/com.zenderel.android.screenshotitfull/temp/");
			process.waitFor();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		dir = new File("/data/data/com.zenderel.android.screenshotitfull/");
		dir.mkdirs();
		
		// folder for storing screenshots 
		
		dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + 
					   "/data/com.zenderel.android.screenshotitfull/screenshots/");
		dir.mkdirs();
		dir = new File(Global.DEBUG_DIR);
		dir.mkdirs();
		
		// copy binary into data folder
		
		File f = new File("/data/data/com.zenderel.android.screenshotitfull/screenshot"); 
    	// Removes the old file so that the copy always installs the current asset.
    	f.delete();
    	boolean success = FSUtil.copyAsset(context, "screenshotfull", 
    									   "/data/data/com.zenderel.android.screenshotitfull/screenshot");
    	
    	if (success)
    	{
    		try
        	{
    			// waitFor makes the mode take effect before the next step; an exception here
    			// returns false, and the second file is then not copied.
    			Process process = 
    				Runtime.getRuntime().exec("chmod 555 /data/data/com.zenderel.android.screenshotitfull/screenshot");
    			process.waitFor();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        		return false;
        	}
    		
    		f = new File("/data/data/com.zenderel.android.screenshotitfull/screenshot2"); 
        	f.delete();
        	success = FSUtil.copyAsset(context, "screenshot2full", 
        							   "/data/data/com.zenderel.android.screenshotitfull/screenshot2");
        	
        	if (success)
        	{
        		try
            	{
        			Process process = 
        				Runtime.getRuntime().exec("chmod 555 /data/data/com.zenderel.android.screenshotitfull/screenshot2");
        			process.waitFor();
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            		return false;
            	}
    		
    			return true;
        	}
        	else
        	{
        		return false; 
        	}
    	}
    	else
    	{	
    		return false; 
    	}
    }
    
    /**
     * Shows an information dialog whose OK button only closes it.
     */
    public void showAlert(String title, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.ok, null);
		alert.show();
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, and that
	 * exception is the false result.
	 */
	private boolean fullVersionInstalled()
    {
    	try
    	{
    		getPackageManager().getApplicationInfo("com.zenderel.android.screenshotitfull", 0);
    		return true; 
    	}
    	catch (NameNotFoundException e)
    	{
    		return false; 
    	}
    }
    
    /**
     * Same check as above, for a different package name.
     */
    private boolean freeVersionInstalled()
    {
    	try
    	{
    		getPackageManager().getApplicationInfo("com.zenderel.android.screenshotitfree", 0);
    		return true; 
    	}
    	catch (NameNotFoundException e)
    	{
    		return false; 
    	}
    }
    
    /**
     * Yes sends ACTION_DELETE for the package URI, and the system then asks the user to confirm.
     * No and cancel leave everything as it is.
     */
    private void uninstallFreeVersion()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.trial_installed_title);
		builder.setMessage(getString(R.string.trial_installed));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{ 
				Uri packageURI = Uri.parse("package:com.zenderel.android.screenshotitfree");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) { }
		});
		
		builder.show();
    }
    
    /**
     * Not cancelable, and both buttons finish this screen; yes first requests the uninstall.
     */
    private void uninstallSelf()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.trial_installed_title);
		builder.setMessage(getString(R.string.full_installed));
		builder.setCancelable(false); 
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{ 
				Uri packageURI = Uri.parse("package:com.zenderel.android.screenshotitfree");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialop, int which)
		    {
		    	finish(); 
		    }
		});
		
		builder.show();
    }
    
	/**
	 * Does nothing while no licenser is set.
	 */
	private void license()
	{
		if (mLicenser != null)
			mLicenser.license();
	}
	
	/**
	 * The activation code is passed on unchanged; nothing happens while no licenser is set.
	 */
	public void requestLicense(String activationCode)
	{
		if (mLicenser != null)
			mLicenser.createLicense(activationCode);
	}
    
    /**
     * Waits 500 ms on a new thread and then calls checkAccess, which reports to
     * SSILicenseCheckerCallback. If the sleep is interrupted, the exception is printed and the
     * check still runs.
     */
    private void doMarketLicenseCheck()
    {
    	Thread thread = new Thread()
    	{
    		@Override 
    		public void run()
    		{
    			try 
    			{
					Thread.sleep(500);
				} 
    			catch (Exception e) 
    			{
					e.printStackTrace();
				}
    			
    			mChecker.checkAccess(mLicenseCheckerCallback);
    		}
    	};
    	
    	thread.start();
    }
    
    /**
     * Null marks "not bound", which makes repeated calls harmless.
     */
    private void unbindServices()
	{  
		if (mScreenShotServiceConnection != null)
		{  
			unbindService(mScreenShotServiceConnection);
			mScreenShotServiceConnection = null;
		}
	}
	
	/**
	 * Unbinds first so that back-to-back resumes never leave two live connections to
	 * ScreenShotService.
	 */
	private void bindServices()
	{
		unbindServices();
		mScreenShotServiceConnection = new ScreenShotServiceConnection();
		Intent bindIntent = new Intent(this, ScreenShotService.class);
		bindService(bindIntent, mScreenShotServiceConnection, BIND_AUTO_CREATE);
	}
	
	public Licenser getLicenser()
	{
		return mLicenser;
	}
	
	/**
	 * Scans every running service, since Integer.MAX_VALUE sets no limit, and matches by fully
	 * qualified class name.
	 */
	private boolean isScreenShotButtonServiceRunning() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if (ScreenShotButtonService.class.getName().equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * The toggle stays null when onCreate left early after a file system or root failure, and
	 * onResume still calls this method in that case.
	 */
	private void refreshToggleScreenShotButtonTitle()
	{
		if (mToggleScreenshotButtonPreference != null)
		{
			if (isScreenShotButtonServiceRunning())
			{
				mToggleScreenshotButtonPreference.setTitle(R.string.disable_screenshot_button);
			}
			else
			{
				mToggleScreenshotButtonPreference.setTitle(R.string.enable_screenshot_button);
			}
		}
	}
	
	/**
	 * Shown when the prior run count is at least RUNS_UNTIL_OTHER_APPS and KEY_ASK_OTHER_APPS is
	 * still true. OK and No both commit false so the prompt stops; OK also opens a store search.
	 * Ask later changes nothing. Returns whether the dialog was shown.
	 */
	private boolean showOtherAppsRequest()
	{
		SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
    	int numberTimesRun = preferences.getInt(KEY_NUMBER_TIMES_RUN, 0); 
		boolean askOtherApps = preferences.getBoolean(KEY_ASK_OTHER_APPS, true);
		
		if (numberTimesRun >= RUNS_UNTIL_OTHER_APPS && 
			askOtherApps)
		{
			AlertDialog.Builder otherAppsDialogBuilder = new AlertDialog.Builder(this);
			otherAppsDialogBuilder.setMessage(R.string.other_apps_message);
			
			otherAppsDialogBuilder.setCancelable(false);
			
			otherAppsDialogBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
			        		Editor editor = preferences.edit();
			        		editor.putBoolean(KEY_ASK_OTHER_APPS, false);
			        		editor.commit();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample%20Publisher"));
							startActivity(intent);
						}
					});
			otherAppsDialogBuilder.setNeutralButton(getString(R.string.ask_later), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							return;
						}
					});
			otherAppsDialogBuilder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
			        		Editor editor = preferences.edit();
			        		editor.putBoolean(KEY_ASK_OTHER_APPS, false);
			        		editor.commit();
						}
					});
			
			mOtherAppsDialog = otherAppsDialogBuilder.create();
			mOtherAppsDialog.show();
			return true;
		}
		else
		{
			return false; 
		}
	}
	
	/**
	 * Same pattern as the other-apps prompt, keyed on saves and KEY_ASK_FEEDBACK. OK opens the
	 * store details page for the full package after turning the prompt off.
	 */
	private boolean showFeedbackRequest()
	{
		SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
    	int numTimesSaved = preferences.getInt(KEY_NUMBER_TIMES_SAVED, 0); 
		boolean askFeedback = preferences.getBoolean(KEY_ASK_FEEDBACK, true);
		
		if (numTimesSaved >= SAVES_UNTIL_FEEDBACK && askFeedback)
		{
			AlertDialog.Builder feedbackDialogBuilder = new AlertDialog.Builder(this);
			feedbackDialogBuilder.setMessage(R.string.feedback_message);
			
			feedbackDialogBuilder.setCancelable(false);
			
			feedbackDialogBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
			        		Editor editor = preferences.edit();
			        		editor.putBoolean(KEY_ASK_FEEDBACK, false);
			        		editor.commit();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenderel.android.screenshotitfull"));
							startActivity(intent);
						}
					});
			feedbackDialogBuilder.setNeutralButton(getString(R.string.ask_later), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							return;
						}
					});
			feedbackDialogBuilder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int arg1) 
						{
							SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
			        		Editor editor = preferences.edit();
			        		editor.putBoolean(KEY_ASK_FEEDBACK, false);
			        		editor.commit();
						}
					});
			
			mFeedbackDialog = feedbackDialogBuilder.create();
			mFeedbackDialog.show();
			return true;
		}
		else
		{
			return false; 
		}
	}
	
	/**
	 * The receiver listens for the "screenshot_it_button_service_bound" action. It pushes the
	 * stored size, with a default of 50, through the pending connection and then releases it. A
	 * broadcast that arrives with no pending binding is ignored.
	 */
	private void registerReceivers()
	{
		mScreenShotButtonServiceBoundReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (mScreenShotButtonServiceConnection != null)
				{
					int scale = 
						mPreferenceManager.getSharedPreferences().getInt(ScreenShotIt.KEY_OVERLAY_BUTTON_SIZE, 50);
					mScreenShotButtonServiceConnection.updateButtonScale(scale);
					unbindService(mScreenShotButtonServiceConnection);
					mScreenShotButtonServiceConnection = null;
				}
			}
		};
		
		registerReceiver(mScreenShotButtonServiceBoundReceiver, 
				new IntentFilter("screenshot_it_button_service_bound"));
	}
}
