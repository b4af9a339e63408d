package com.zenderel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.services.ScreenShotService;
import com.zenderel.android.screenshotitfull.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FSUtil {
	
	private static final String FB = "/dev/graphics/fb0"; // fb
	private static final String NULL = "/dev/null";
	
	private static final String DENIED = "denied";
	private static final String SCREENCAP = "screencap";
	private static final String FBREAD = "fbread";
	private static final String FBTOOL = "fbtool";
	private static final String NOT_FOUND = "not found";

	private static int BUFFER_SIZE = 16384;
	
	// Samsung
	public final static String SAMSUNG_SCREENCAPTURE_SERVICE_PACKAGE = "com.sec.android.app.screencapture";
	public final static String SAMSUNG_SCREENCAPTURE_SERVICE_CLASS = "com.sec.android.app.screencapture.ScreenCaptureService";
	public final static String SAMSUNG_SCREENCAPTURE_DIR = "ScreenCapture";
	
	// HTC
	public final static String HTC_SCREENCAPTURE_SERVICE_PACKAGE = "com.htc.mysketcher";
	public final static String HTC_SCREENCAPTURE_SERVICE_CLASS = "com.htc.mysketcher.FlashActivity";
	public final static String HTC_SCREENCAPTURE_ACTION = "com.htc.action.SCREEN_CAPTURE_BG";
	public final static String HTC_SCREENCAPTURE_RECEIVER = "com.htc.mysketcher.ScreenCaptureReceiver";
	public final static String HTC_SCREENCAPTURE_DIR = "DCIM";
	
	// LG
	public final static String LG_SCREENCAPTURE_SERVICE_PACKAGE = "com.lge.util";
	public final static String LG_SCREENCAPTURE_SERVICE_CLASS = "com.lge.util.ScreencaptureActivity";
	public final static String LG_SCREENCAPTURE_DIR = "CapturedImages";
	
	// ICS
	public final static String ICS_SCREENCAPTURE_SERVICE_PACKAGE = "com.android.systemui";
	public final static String ICS_SCREENCAPTURE_SERVICE_CLASS = "com.android.systemui.screenshot.TakeScreenshotService";
	public final static String ICS_SCREENCAPTURE_DIR = "CapturedImages";	
	
	
	public static boolean rootPermissions(Context context) {
		// find a method we can use... and is fast if we fail                                             
		
		boolean m1 = false;
		boolean m2 = false;
		boolean m3 = false;
		boolean m4 = false;		
		boolean m5 = false;		
		boolean m6 = false;	
		boolean m7 = false;	
		boolean m8 = false;	
		boolean m9 = false;
		boolean m10 = false;
		boolean m11 = false;
		
		// Probes run in fixed order and the first that passes sets Global.METHOD and returns, so
		// reordering changes which capture method a device ends up with.
		try { // method1 - read the framebuffer into /dev/null via sh
		 
			m1 = true; 				
			Process suProcess = Runtime.getRuntime().exec("sh");
	        DataOutputStream os = null;
			InputStream er = null;	        
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());
                // The trailing "exit" ends the shell after the cat, so reading stderr below
                // reaches end of stream instead of blocking forever.
                String command = "cat " + FB + " > " + NULL + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				String line = "";
			    // Any stderr line containing "denied" marks the probe failed; other error text is
			    // ignored and the probe still counts as a success.
			    while((line = br.readLine()) != null) {
                	if (line.toLowerCase().contains(FSUtil.DENIED)) {
                        m1 = false;
                    }
                }
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			// waitFor is only reached after stderr hits end of stream, which needs the shell to
			// have exited.
			suProcess.waitFor();
		} catch (Exception e) {
			// Failure to start the shell or an exception from close or waitFor also counts as
			// failure; a failure inside the inner try is only printed and leaves m1 as it stood.
			m1 = false;
		}
		
		if (m1) { // as we create an io stream to get the output, we can decide by the stream if we succeeded.
			// assign method to "get rights required by this app"
			Global.METHOD = 1;			
			return true;
		}
		
		try { // method2 - read the framebuffer into /dev/null via su
			
			m2 = true; 
			Process suProcess = Runtime.getRuntime().exec("su");
	        DataOutputStream os = null;	        
			InputStream er = null;
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());
                String command = "cat " + FB + " > " + NULL + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				String line = "";
			    while((line = br.readLine()) != null) {
                	if (line.toLowerCase().contains(FSUtil.DENIED)) {
                        m2 = false;
                    }
                }
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			suProcess.waitFor();
		} catch (Exception e) {
			m2 = false;
		}
	
		if (m2) { // as we create an io stream to get the output, we can decide by the stream if we succeeded.
			// assign method to "get rights required by this app"
			Global.METHOD = 2;
			return true;
		}
		
		try { // method3 - invoke fbread via sh and write to tmp folder
			
			// The file is deleted first so that a capture left over from an earlier run cannot
			// make the size check below pass.
			File fbimage = new File("/data/data/com.zenderel.android.screenshotitfull/tmp");
			fbimage.delete();
			m3 = true; 
			Process suProcess = Runtime.getRuntime().exec("sh");
	        DataOutputStream os = null;	        
			InputStream er = null;
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());
                String command = FBREAD + " > " + "/data/data/com.zenderel.android.screenshotitfull/tmp" + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				String line = "";
				
			    while((line = br.readLine()) != null) {
                	// Unlike the framebuffer probes, "not found" also fails here, since the fbread
                	// binary may be absent.
                	if (line.toLowerCase().contains(FSUtil.DENIED) || line.toLowerCase().contains(FSUtil.NOT_FOUND)) {
                        m3 = false;
                    } 
                }
			    
			    // An empty output file marks the probe failed even when stderr was silent.
			    if (fbimage.length() == 0)
			    	m3 = false;
		    		
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			suProcess.waitFor();
		} catch (Exception e) {
			m3 = false;
		}
		
		if (m3) { // as we create an io stream to get the output, we can decide by the stream if we succeeded.
			// assign method to "get rights required by this app"
			Global.METHOD = 3;
			return true;
		}
		
		try { // method4 - invoke fbtool via sh and write to tmp folder
			
			File fbimage = new File("/data/data/com.zenderel.android.screenshotitfull/tmp");
			fbimage.delete();
			m4 = true; 
			Process suProcess = Runtime.getRuntime().exec("sh");
	        DataOutputStream os = null;	        
			InputStream er = null;
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());
                String command = FBTOOL + " > " + "/data/data/com.zenderel.android.screenshotitfull/tmp" + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				String line = "";
				
			    while((line = br.readLine()) != null) {
                	if (line.toLowerCase().contains(FSUtil.DENIED) || line.toLowerCase().contains(FSUtil.NOT_FOUND)) {
                        m4 = false;
                    } 
                }
			    
			    if (fbimage.length() == 0)
			    	m4 = false;
		    		
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			suProcess.waitFor();
		} catch (Exception e) {
			m4 = false;
		}
		
		if (m4) { // as we create an io stream to get the output, we can decide by the stream if we succeeded.
			// assign method to "get rights required by this app"
			Global.METHOD = 4;
			return true;
		}
		
		try { // method5 - test adbd running 
		
			boolean foundAdbd = ScreenShotService.findAdbdAlreadyRunning("sh");
    		String adbPort = ScreenShotService.findAdbdPort("sh");
    		// Passes only when adbd is found and the port is not "-1"; if adbd is found and the
    		// port is "-1", m5 keeps its initial false.
    		if (!foundAdbd)
    			m5 = false;
    		else if (!adbPort.equals("-1"))
    			m5 = true;
		
		} catch (Exception e) {
			m5= false;
		}
		
		if (m5) {
			// assign method to "get rights required by this app"
			Global.METHOD = 5;
			return true;
		}
		
		try { // method6 - test screenshot running 
		
			boolean foundProc = ScreenShotService.findScreenshotAlreadyRunning("sh");
    		
    		if (!foundProc)
    			m6 = false;
    		else 
    			m6 = true;
		
		} catch (Exception e) {
			m6= false;
		}
		
		if (m6) {
			// assign method to "get rights required by this app"
			Global.METHOD = 6;
			return true;
		}
		
		try { // method7 - test for samsung intent 
		
			// Any exception here leaves m7 false, so the probe simply fails.
			m7 = FSUtil.isServiceIntentAvailable(context, Intent.ACTION_MAIN, SAMSUNG_SCREENCAPTURE_SERVICE_PACKAGE, SAMSUNG_SCREENCAPTURE_SERVICE_CLASS);		

		} catch (Exception e) {}
		
		if (m7) {
			// assign method to "get rights required by this app"
			Global.METHOD = 7;
			return true;
		}
		
		try { // method8 - test for htc intent 
		
			m8 = FSUtil.isActivityIntentAvailable(context, Intent.ACTION_MAIN, HTC_SCREENCAPTURE_SERVICE_PACKAGE, HTC_SCREENCAPTURE_SERVICE_CLASS);
		
		} catch (Exception e) {}
		
		if (m8) {
			// assign method to "get rights required by this app"
			Global.METHOD = 8;
			return true;
		}
		
		try { // method9 - test for lg intent 
		
			m9 = FSUtil.isActivityIntentAvailable(context, Intent.ACTION_MAIN, LG_SCREENCAPTURE_SERVICE_PACKAGE, LG_SCREENCAPTURE_SERVICE_CLASS);		

		} catch (Exception e) {}
		
		if (m9) {
			// assign method to "get rights required by this app"
			Global.METHOD = 9;
			return true;
		}
		
		// The toast is shown only once the cheaper probes have failed and the slower ones below
		// are about to run.
		Toast toast = Toast.makeText(context, R.string.setting_up_filesystem, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		try { // method10 - invoke screencap via sh and write to tmp 
			
			File fbimage = new File("/data/data/com.zenderel.android.screenshotitfull/tmp");
			fbimage.delete();
			m10 = true; 
			Process suProcess = Runtime.getRuntime().exec("sh");
	        DataOutputStream os = null;	        
			InputStream er = null;
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());
                // Here the screencap -p argument names the output path itself rather than
                // redirecting stdout into it.
                String command = SCREENCAP + " -p" + " /data/data/com.zenderel.android.screenshotitfull/tmp" + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				String line = "";
				
			    while((line = br.readLine()) != null) {
                	if (line.toLowerCase().contains(FSUtil.DENIED) || line.toLowerCase().contains(FSUtil.NOT_FOUND)) {
                        m10 = false;
                    } 
                }
			    
			    if (fbimage.length() == 0)
			    	m10 = false;
		    		
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			suProcess.waitFor();
		} catch (Exception e) {
			m10 = false;
		}
		
		if (m10) { // as we create an io stream to get the output, we can decide by the stream if we succeeded.
			// assign method to "get rights required by this app"
			Global.METHOD = 10;
			return true;
		}
		
		try { // method11 - invoke the screenshot2 binary via su
			
			// This probe checks a file under temp/, not the tmp file the earlier probes used.
			File fbimage = new File("/data/data/com.zenderel.android.screenshotitfull/temp/tmp");
			fbimage.delete();
			m11 = true; 
			Process suProcess = Runtime.getRuntime().exec("su");
	        DataOutputStream os = null;	        
			InputStream er = null;
	        BufferedReader br = null;
	        try {
                os = new DataOutputStream(suProcess.getOutputStream());               
                String command = "/data/data/com.zenderel.android.screenshotitfull/screenshot2 -f tmp" + "\n" + "exit\n";
                os.writeBytes(command);
                os.flush();
                er = suProcess.getErrorStream();
				br = new BufferedReader(new InputStreamReader(er));
				// stderr reaches its end once the shell has exited, so the binary has finished
				// writing the file before it is checked.
			    while (br.readLine() != null) {
			    }
		    	if (fbimage.length() == 0)
		    		m11 = false;
		    		
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(er != null)
					er.close();
	            if (os != null) 
	                 os.close();
	            if (br != null)
	            	br.close();
			}
			suProcess.waitFor();
		} catch (Exception e) {
			m11 = false;
		}
		
		if (m11) {
			// assign method to "get rights required by this app"
			Global.METHOD = 11;
			return true;
		}
		
		// Reached only when all eleven probes failed; Global.METHOD is left unchanged.
		return false;
	}
	
	public static boolean isICS() {
		int sdkVersion = -1;		
		try {
			// If SDK cannot be parsed, sdkVersion stays -1 and the method returns false.
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return true;
		else
			return false;
	}
	
	public static boolean isSamsungICS() {
		int sdkVersion = -1;	
		String manu = null;
		String dev = null;
		try {
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			manu = ParametersReflector.MANUFACTURER();
			dev = Build.DEVICE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If the lookups throw before manu or dev are assigned, this line can hit a null; "amsung"
		// matches both "Samsung" and "samsung".
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (manu.contains("amsung") || dev.contains("amsung")))
			return true;
		else
			return false;
	}
	
	/**
	 * Resolves an explicit component with MATCH_DEFAULT_ONLY; returns true when at least one
	 * activity matches.
	 */
	public static boolean isActivityIntentAvailable(Context ctx, String action, String pack, String className) {		
		PackageManager pm = ctx.getPackageManager();
		Intent i = new Intent(action);
		i.setClassName(pack, className);
		List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return (activities.size() > 0);
	}
	
	/**
	 * Same as the activity check, but queries services.
	 */
	public static boolean isServiceIntentAvailable(Context ctx, String action, String pack, String className) {		
		PackageManager pm = ctx.getPackageManager();
		Intent i = new Intent(action);
		i.setClassName(pack, className);
		List<ResolveInfo> services = pm.queryIntentServices(i, PackageManager.MATCH_DEFAULT_ONLY);
		return (services.size() > 0);
	}
	
	/**
	 * Returns null for a missing, unreadable or empty directory.
	 */
	public static File newestFileInDirectory(String dir) {
		File d = new File(dir);
		File [] files = d.listFiles();
		if (files == null || files.length == 0)
			return null;

		// Sorts the newest first, so files[0] is the most recently modified file.
		Arrays.sort(files, new Comparator<File>() {
		public int compare(File f1, File f2) {
			return Long.valueOf(f2.lastModified()).compareTo
			(f1.lastModified());
			} });
		return (files[0]);
	}
	
	public static void copyFile(File src, File dst) throws IOException {
		// createNewFile is not strictly needed, since FileOutputStream creates or truncates the
		// file itself.
		if (!dst.exists()) {
			dst.createNewFile();
		}
		
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    
	    try {
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        // A single transferFrom call is used, so the copy only covers what that one call
	        // transfers.
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	    }
	    finally {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * An existing output file counts as success without comparing its contents. A failed copy
	 * deletes its partial output, so a later call copies again.
	 */
	public static boolean copyAsset(Context context, String assetPath, String outPath) {
		File f = new File(outPath);
		if (f.exists()) {
			return true;
		}
		BufferedInputStream is = null;
		boolean isSuccessful = false;
		
		try {			
			AssetManager assets = context.getAssets();
			is = new BufferedInputStream(assets.open(assetPath));
			isSuccessful = copyInputStream(is, outPath);

		} catch (IOException e) {
			isSuccessful = false;
			e.printStackTrace();
		}
		
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				isSuccessful = false;
				e.printStackTrace();
			}
		}
		if (!isSuccessful)
			f.delete();
		return isSuccessful;
	}

	private static boolean copyInputStream(BufferedInputStream is, String outPath) {		
		FileOutputStream fos = null;
		boolean isSuccessful = true;
		try {
			fos = new FileOutputStream(outPath);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// read returns -1 at end of stream; "> 0" also stops on a 0 read.
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
		} catch (Exception e) {
			isSuccessful = false;
			e.printStackTrace();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception e) {
				isSuccessful = false;
				e.printStackTrace();
			}
		}		
		return isSuccessful;
	}
	
	// Recursively adds all files below the directory to the zip stream.
	public static void zipDir(String dirPath, ZipOutputStream zout){
		try {
			File srcFile = new File(dirPath);
			
			// list() returns null for a missing or unreadable path; the loop then throws and the
			// catch below ends the whole walk silently.
			String[] dirListing = srcFile.list();
		
			byte[] readBuffer = new byte[BUFFER_SIZE];
			int bytesIn = 0;
			for (int i = 0; i < dirListing.length; i++){
				File f = new File(srcFile, dirListing[i]);
				
				if (f.isDirectory()){
					String filePath = f.getPath();
					zipDir(filePath, zout);
					continue;
				}
				
				FileInputStream fis = new FileInputStream(f);

				// Adding a second entry with the same path makes putNextEntry throw, which stops
				// the rest of the walk.
				ZipEntry anEntry = new ZipEntry(f.getPath());
				

				try {
					zout.putNextEntry(anEntry);
					while((bytesIn = fis.read(readBuffer)) != -1){
						zout.write(readBuffer, 0, bytesIn);	
					}
				} finally {
					fis.close();
				}
			}
		} catch (Exception e){
			
		}
	}	
}
