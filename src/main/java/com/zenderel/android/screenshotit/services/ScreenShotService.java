/*
 * Captures the screen and hands the image to Crop. takeScreenShot sleeps the delay on a worker
 * thread, and capture then picks one of eleven paths by Global.METHOD: shell or su commands that
 * write a file, a shell session through the local adbd, a request file for a running helper, or
 * the phone's own capture writing to external storage. decode turns the file into a Bitmap,
 * preprocess rotates, flips and inverts it, and the result is saved as screenshot.png before
 * showCrop runs on the main thread. Alongside this, the service keeps the pinned notification and
 * the accelerometer shake listener in line with the preferences it reads in onCreate.
 */
package com.zenderel.android.screenshotit.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.activities.Crop;
import com.zenderel.android.screenshotit.activities.ScreenShotCountdown;
import com.zenderel.android.screenshotitfull.R;
import com.zenderel.util.FSUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Takes the screenshots: waits the delay, captures the screen with Global.METHOD, applies the
 * image settings and opens Crop on the result. It also keeps the status bar notification and the
 * shake listener as the settings say.
 */
public class ScreenShotService extends Service {

	/**
	 * Private folder where capture writes tmp and temp/tmp and takeScreenShot writes
	 * screenshot.png.
	 */
	private static final String DATA_DIR = "/data/data/com.zenderel.android.screenshotitfull/";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Minimum milliseconds between two shake-started countdowns.
	 */
	private static final long SHAKE_INTERVAL = 1000;
	
	// adb wire protocol
	private static final int A_CNXN = 0x4e584e43;
	/**
	 * Command words of the message header; readAdbMessage returns the command as element 0 and
	 * adbShell compares it against these.
	 */
	private static final int A_OPEN = 0x4e45504f;
	private static final int A_OKAY = 0x59414b4f;
	private static final int A_CLSE = 0x45534c43;
	private static final int A_WRTE = 0x45545257;

	private final IBinder mBinder = new LocalBinder();
	private SharedPreferences mPreferences;
	private NotificationManager mNotificationManager;
	private SensorManager mSensorManager;
	/**
	 * Remembers the last pin setting, so a delay change reposts the notification only while it is
	 * pinned.
	 */
	private boolean mPinned;
	private float mShakeThreshold;
	/**
	 * Starts at 0, so the first shake always passes the interval check.
	 */
	private long mLastShake;

	public class LocalBinder extends Binder {
		public ScreenShotService getService() {
			return ScreenShotService.this;
		}
	}
	
	private final SensorEventListener mShakeListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Force in multiples of gravity: a phone at rest gives about 1. At sensitivity 50 the
			// threshold is 2.5, so about 24.5 m/s² of total acceleration is needed.
			double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			long now = System.currentTimeMillis();
			
			// One shake sends many events; only the first starts a screenshot
			if (force > mShakeThreshold && now - mLastShake > SHAKE_INTERVAL) {
				mLastShake = now;
				
				Intent i = new Intent(ScreenShotService.this, ScreenShotCountdown.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				startActivity(i);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		mPreferences = getSharedPreferences("screen_shot_it_preferences", MODE_PRIVATE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// Applies the stored settings, so a newly created service matches them at once.
		updatePinToStatusBar(mPreferences.getBoolean("pin_to_status_bar", false));
		updateShakeListener(mPreferences.getBoolean("shake", false));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mSensorManager.unregisterListener(mShakeListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Captures the screen after the delay, off the main thread, and opens Crop on the picture, or
	 * with the error flag when the capture fails.
	 */
	public void takeScreenShot(final int delay) {
		// Bound to the main looper, so showCrop and its startActivity run on the main thread after
		// the worker finishes.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		new Thread() {
			public void run() {
				String path = null;
				
				try {
					// Thread.sleep, so the delay is in milliseconds.
					sleep(delay);
					
					Bitmap bitmap = capture();
					// capture returns null for a METHOD outside 1 to 11, such as 0 or a negative
					// value, and path then stays null.
					if (bitmap != null) {
						bitmap = preprocess(bitmap);
						
						path = DATA_DIR + "screenshot.png";
						FileOutputStream out = new FileOutputStream(path);
						// A failed compress clears path, so Crop gets the error flag rather than a
						// missing or partial file.
						if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
							path = null;
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, whether an interrupted sleep, I/O, a bad port or a parse error,
					// ends as the error flag.
					path = null;
				}
				
				final String imagePath = path;
				handler.post(new Runnable() {
					public void run() {
						showCrop(imagePath);
					}
				});
			}
		}.start();
	}
	
	public void updatePinToStatusBar(boolean pin) {
		mPinned = pin;
		
		// The stored delay is a string preference, so it is parsed here.
		if (pin)
			showNotification(Integer.parseInt(mPreferences.getString("delay", "5")));
		else
			mNotificationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * The delay setting changed: a pinned notification is posted again with the new delay.
	 */
	public void updatePinToStatusBar(int delay) {
		if (mPinned)
			showNotification(delay);
	}
	
	public void updateShakeListener(boolean shake) {
		// Unregistering first means repeated calls never register the listener twice, and a false
		// argument leaves it off.
		mSensorManager.unregisterListener(mShakeListener);
		
		if (!shake)
			return;
		
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer a toast explains why, and the listener stays unregistered.
		if (accelerometer == null) {
			Toast toast = Toast.makeText(this, R.string.accelerometer_not_supported, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		// The threshold is set before registering, so the first event already uses the current
		// sensitivity.
		updateShakeListenerSensitivity(mPreferences.getInt("shake_sensitivity", 50));
		mSensorManager.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}
	
	/**
	 * Sensitivity 0..100: 100 needs a shake of 1.5 g, 50 one of 2.5 g and 0 one of 3.5 g.
	 */
	public void updateShakeListenerSensitivity(int sensitivity) {
		// Example: sensitivity 80 gives 1.5 + 20 / 50 = 1.9 g; values above 100 push the threshold
		// below 1.5.
		mShakeThreshold = 1.5f + (100 - sensitivity) / 50f;
	}
	
	public static boolean findAdbdAlreadyRunning(String shell) throws IOException, InterruptedException {
		return findProcess(shell, "adbd");
	}
	
	/**
	 * The port adbd listens on, or "-1" when it is unset or can't be read.
	 */
	public static String findAdbdPort(String shell) {
		try {
			// getprop prints an empty line when the property is unset, which trims to "" and
			// becomes "-1"; case 5 then parses -1 and the Socket constructor rejects it.
			String port = runShell(shell, "getprop service.adb.tcp.port").trim();
			return port.length() > 0 ? port : "-1";
		} catch (Exception e) {
			return "-1";
		}
	}
	
	public static boolean findScreenshotAlreadyRunning(String shell) throws IOException, InterruptedException {
		return findProcess(shell, "screenshot");
	}
	
	/**
	 * Runs a shell command through adbd on this phone, as adb's host side does: connect, open the
	 * shell service and read until adbd closes the stream.
	 */
	static void adbShell(int port, String command) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		
		try {
			// A 10 s read timeout turns a silent adbd into a SocketTimeoutException instead of a
			// hang.
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			
			writeAdbMessage(out, A_CNXN, 0x01000000, 4096, "host::\0");
			// adbd has to answer the connect with its own connect message before a service may be
			// opened; any other first reply ends here.
			if (readAdbMessage(in)[0] != A_CNXN)
				throw new IOException("adbd did not connect");
			
			// Opens the shell service with local id 1. Each WRTE from adbd must be acknowledged
			// with OKAY carrying id 1 and adbd's id (message[1]) before adbd sends more; the
			// output itself is dropped, and the loop ends on CLSE.
			writeAdbMessage(out, A_OPEN, 1, 0, "shell:" + command + "\0");
			int[] message;
			while ((message = readAdbMessage(in))[0] != A_CLSE) {
				if (message[0] == A_WRTE)
					writeAdbMessage(out, A_OKAY, 1, message[1], "");
			}
		} finally {
			socket.close();
		}
	}
	
	// Returns command, arg0 and arg1; the data is skipped
	private static int[] readAdbMessage(DataInputStream in) throws IOException {
		// A header is six little-endian 32-bit ints: command, arg0, arg1, data length, checksum
		// and magic; the last two are not checked.
		byte[] header = new byte[24];
		in.readFully(header);
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		int[] message = { buffer.getInt(), buffer.getInt(), buffer.getInt() };
		// Consuming the payload keeps the stream aligned, so the next read starts at a header.
		in.readFully(new byte[buffer.getInt()]);
		return message;
	}
	
	private static void writeAdbMessage(OutputStream out, int command, int arg0, int arg1, String data) throws IOException {
		byte[] bytes = data.getBytes("UTF-8");
		// The checksum is the sum of the data bytes taken as unsigned, e.g. 7 bytes for
		// "host::\0".
		int sum = 0;
		for (byte b : bytes)
			sum += b & 0xff;
		
		ByteBuffer buffer = ByteBuffer.allocate(24 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
		// Field order matches what readAdbMessage reads; the magic is the command with all bits
		// flipped.
		buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(bytes.length).putInt(sum).putInt(command ^ 0xffffffff);
		buffer.put(bytes);
		out.write(buffer.array());
		out.flush();
	}
	
	// Looks for a process by the name column of ps, which may hold the binary's path
	private static boolean findProcess(String shell, String name) throws IOException, InterruptedException {
		for (String line : runShell(shell, "ps").split("\n")) {
			String[] columns = line.trim().split("\\s+");
			// The last column is the name. lastIndexOf gives -1 when there is no slash, so
			// substring keeps the whole name; "/system/bin/adbd" gives "adbd".
			String process = columns[columns.length - 1];
			if (process.substring(process.lastIndexOf('/') + 1).equals(name))
				return true;
		}
		return false;
	}
	
	// Runs the command through the shell and returns what it printed
	private static String runShell(String shell, String command) throws IOException, InterruptedException {
		// The shell is "sh" or "su". It gets the command and then exit on stdin so it terminates,
		// and stdout is read to its end before waitFor.
		Process process = Runtime.getRuntime().exec(shell);
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		os.writeBytes(command + "\n" + "exit\n");
		os.flush();
		
		StringBuilder output = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = br.readLine()) != null)
			output.append(line).append('\n');
		
		br.close();
		os.close();
		process.waitFor();
		return output.toString();
	}
	
	private Bitmap capture() throws Exception {
		// tmp receives the output of the shell commands; temp/tmp is written by the screenshot2
		// helper.
		File tmp = new File(DATA_DIR + "tmp");
		File temp = new File(DATA_DIR + "temp/tmp");
		
		switch (Global.METHOD) {
		case 1:
			return captureThroughShell("sh", "cat /dev/graphics/fb0 > " + tmp, tmp);
		case 2:
			return captureThroughShell("su", "cat /dev/graphics/fb0 > " + tmp, tmp);
		case 3:
			return captureThroughShell("sh", "fbread > " + tmp, tmp);
		case 4:
			return captureThroughShell("sh", "fbtool > " + tmp, tmp);
		case 5:
			// Deleting first keeps a file left from an earlier capture from being decoded as a new
			// one.
			temp.delete();
			adbShell(Integer.parseInt(findAdbdPort("sh")), DATA_DIR + "screenshot2 -f tmp");
			return decode(temp);
		case 6:
			// The running helper writes temp/tmp and then removes the request
			temp.delete();
			File request = new File(DATA_DIR + "temp/request");
			request.createNewFile();
			// Waits at most 50 × 100 ms = 5 s. On timeout decode still runs, and throws if
			// temp/tmp does not exist.
			for (int i = 0; i < 50 && (request.exists() || !temp.exists()); i++)
				Thread.sleep(100);
			return decode(temp);
		case 7:
			Intent samsung = new Intent(Intent.ACTION_MAIN);
			samsung.setClassName(FSUtil.SAMSUNG_SCREENCAPTURE_SERVICE_PACKAGE, FSUtil.SAMSUNG_SCREENCAPTURE_SERVICE_CLASS);
			return captureThroughPhone(samsung, FSUtil.SAMSUNG_SCREENCAPTURE_DIR);
		case 8:
			Intent htc = new Intent(FSUtil.HTC_SCREENCAPTURE_ACTION);
			htc.setClassName(FSUtil.HTC_SCREENCAPTURE_SERVICE_PACKAGE, FSUtil.HTC_SCREENCAPTURE_RECEIVER);
			return captureThroughPhone(htc, FSUtil.HTC_SCREENCAPTURE_DIR);
		case 9:
			Intent lg = new Intent(Intent.ACTION_MAIN);
			lg.setClassName(FSUtil.LG_SCREENCAPTURE_SERVICE_PACKAGE, FSUtil.LG_SCREENCAPTURE_SERVICE_CLASS);
			lg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return captureThroughPhone(lg, FSUtil.LG_SCREENCAPTURE_DIR);
		case 10:
			return captureThroughShell("sh", "screencap -p " + tmp, tmp);
		case 11:
			temp.delete();
			runShell("su", DATA_DIR + "screenshot2 -f tmp");
			return decode(temp);
		}
		return null;
	}
	
	private Bitmap captureThroughShell(String shell, String command, File file) throws Exception {
		file.delete();
		runShell(shell, command);
		return decode(file);
	}
	
	/**
	 * Asks the phone's own capture (Samsung service, HTC broadcast or LG activity) for a
	 * screenshot and waits, bounded, for a new file in its folder.
	 */
	private Bitmap captureThroughPhone(Intent intent, String folder) throws Exception {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder;
		File before = FSUtil.newestFileInDirectory(dir);
		
		// The capture is requested by startService for method 7, by a broadcast for method 8, and
		// by startActivity otherwise.
		if (Global.METHOD == 7)
			startService(intent);
		else if (Global.METHOD == 8)
			sendBroadcast(intent);
		else
			startActivity(intent);
		
		// Polls at most 50 × 200 ms = 10 s and returns null on timeout, which becomes the error
		// flag.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(200);
			File newest = FSUtil.newestFileInDirectory(dir);
			// A file counts as new when it differs from the newest file before the request; with
			// an empty folder, before is null and any file counts.
			if (newest != null && !newest.equals(before)) {
				// Gives the phone time to finish writing it
				Thread.sleep(500);
				return decode(newest);
			}
		}
		return null;
	}
	
	/**
	 * An image file (PNG, JPEG) is decoded as such; anything else is taken as raw framebuffer
	 * pixels of the display's size, RGBA or RGB565 as the length says. Further frames are ignored.
	 */
	private Bitmap decode(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		in.readFully(data);
		in.close();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Only a PNG or JPEG result is kept; any other result, including null, is read as raw
		// pixels.
		if (bitmap != null && ("image/png".equals(options.outMimeType) || "image/jpeg".equals(options.outMimeType)))
			return bitmap;
		
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int pixels = width * height;
		// Example 480 × 800 = 384000 pixels: 1536000 bytes or more means 4 bytes per pixel,
		// otherwise 2, and fewer than 768000 bytes gives null.
		int bytesPerPixel = data.length >= pixels * 4 ? 4 : 2;
		if (data.length < pixels * bytesPerPixel)
			return null;
		
		int[] colors = new int[pixels];
		for (int i = 0; i < pixels; i++) {
			if (bytesPerPixel == 4) {
				// The fourth byte is left out: many framebuffers keep no alpha there
				colors[i] = 0xff000000 | (data[i * 4] & 0xff) << 16 | (data[i * 4 + 1] & 0xff) << 8 | (data[i * 4 + 2] & 0xff);
			} else {
				// Little-endian RGB565. Repeating the top bits widens each channel to 8 bits, so
				// red 31 gives 248 | 7 = 255 and green 63 gives 252 | 3 = 255.
				int v = (data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8;
				int r = v >> 11 & 0x1f;
				int g = v >> 5 & 0x3f;
				int b = v & 0x1f;
				colors[i] = 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
			}
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
	
	// Rotates ("90" clockwise, "-90" counter-clockwise), flips upside down and inverts as set
	private Bitmap preprocess(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// The rotation is applied first and the flip after it; createBitmap with the matrix sizes
		// the result to the rotated bounds.
		matrix.postRotate(Integer.parseInt(mPreferences.getString("rotate_image", "0")));
		if (mPreferences.getBoolean("flip_image", false))
			matrix.postScale(1, -1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		
		if (mPreferences.getBoolean("invert_colors", false)) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] colors = new int[width * height];
			bitmap.getPixels(colors, 0, width, 0, 0, width, height);
			for (int i = 0; i < colors.length; i++)
				colors[i] ^= 0x00ffffff;
			bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	
	private void showCrop(String path) {
		Intent intent = new Intent(this, Crop.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (path != null) {
			// The click sounds only for a successful capture.
			if (mPreferences.getBoolean("sound", true)) {
				// create gives null when the sound can't be played; the screenshot goes on
				MediaPlayer player = MediaPlayer.create(this, R.raw.click);
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// Releasing at completion frees the player; nothing else keeps a
							// reference to it.
							mp.release();
						}
					});
					player.start();
				}
			}
			intent.putExtra(Crop.KEY_IMAGE_PATH, path);
		} else {
			intent.putExtra(Crop.KEY_IMAGE_ERROR, true);
		}
		startActivity(intent);
	}
	
	private void showNotification(int delay) {
		Intent intent = new Intent(this, ScreenShotCountdown.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
		// Newer platforms want the mutability stated
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
		// notification is posted.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
		
		// A delay of 0 shows the no-delay text instead of "0 seconds".
		String text = delay == 0 ? getString(R.string.no_delay) : delay + " " + getString(R.string.seconds);
		
		Notification notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(getString(R.string.screenshot))
			.setContentText(text)
			.setContentIntent(pendingIntent)
			.setOngoing(true)
			.getNotification();
		// The fixed NOTIFICATION_ID replaces an earlier notification instead of adding one, and
		// cancel in updatePinToStatusBar removes it by the same id.
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
}
