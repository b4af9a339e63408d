/*
 * End-to-end tests of the capture service. The test writes a frame buffer file at
 * /dev/graphics/fb0; the service decodes it, applies the rotate, flip and invert settings, saves
 * an image, and starts Crop with its path, which crop() reads back. c() gives every screen pixel a
 * distinct colour, so one pixel lookup checks both position and colour. Other tests cover the
 * status-bar pin, the shake trigger, the Windows helper setup, a request made before the
 * connection exists, and the ADB message layout the service writes to a socket. tearDown deletes
 * the frame buffer file so no test sees another test's screen.
 */
package com.zenderel.android.screenshotit.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.Preference;
import com.zenderel.android.screenshotit.Global;
import com.zenderel.android.screenshotit.activities.*;
import com.zenderel.android.screenshotitfull.R;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotServiceTest {
    /**
     * The app's data directory, which holds the helper binaries.
     */
    static final String D = "/data/data/com.zenderel.android.screenshotitfull/";
    static final File FB = new File("/dev/graphics/fb0");
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    SharedPreferences prefs = app.getSharedPreferences("screen_shot_it_preferences", 0);
    ScreenShotService service;
    /**
     * The frame buffer is sized from these display metrics so it matches the screen the service
     * expects.
     */
    int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;

    @Before
    public void setUp() {
        // Prepares the app's files, as the first launch does, before the service is built.
        ScreenShotIt.setupFileSystem(app);
        service = Robolectric.buildService(ScreenShotService.class).create().get();
        // Routes binds to ScreenShotService to this instance, so activities in the tests capture
        // through it, and refuses binds to the button service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ScreenShotService.class),
                new ComponentName(app, ScreenShotService.class), service.onBind(null));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ScreenShotButtonService.class));
        // Method 1 is the one the first-launch test shows setup choosing.
        Global.METHOD = 1;
    }

    @After
    public void tearDown() {
        FB.delete();
    }

    // The screen stand-in: every pixel its own colour, as RGBA
    static int c(int x, int y) {
        // Full alpha, x shifted 12 bits above y. For example, c(5, 7) is 0xff005007. Colours stay
        // unique while x and y are below 4096.
        return 0xff000000 | x << 12 | y;
    }

    void screen(int frames) throws IOException {
        // The buffer holds frames full frames, but only the first is filled. The rest stay zero.
        ByteBuffer b = ByteBuffer.allocate(w * h * 4 * frames);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.putInt(c(x, y) << 8 | 0xff);
        write(b.array());
    }

    static void write(byte[] data) throws IOException {
        FB.getParentFile().mkdirs();
        Files.write(FB.toPath(), data);
    }

    Intent started(Class<?> c) throws Exception {
        // Polls up to 200 times 50 ms apart, about 10 seconds. Each round idles the main looper
        // and drains every started intent, returning the first one for c and dropping the others.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(c.getName()))
                    return next;
        }
        throw new AssertionError("not started: " + c);
    }

    Bitmap crop() throws Exception {
        // Reads the image file whose path Crop was given.
        byte[] png = Files.readAllBytes(new File(started(Crop.class).getStringExtra(Crop.KEY_IMAGE_PATH)).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    Bitmap shot() throws Exception {
        service.takeScreenShot(0);
        return crop();
    }

    ScreenShotIt settings() {
        ScreenShotIt a = Robolectric.buildActivity(ScreenShotIt.class).setup().get();
        // Lets work posted during setup finish.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void takesScreenshotFromSettings() throws Exception {
        screen(1);
        // A delay of "0" makes the countdown capture at once.
        prefs.edit().putString("delay", "0").commit();
        // Registers the click sound's resource with a 500 ms duration and no preparation delay, so
        // the player can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.click),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer[] click = new ShadowMediaPlayer[1];
        // Keeps the shadow of the player created for the click, to check below that it was
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> click[0] = shadow);
        settings().findPreference("take_screenshot").getOnPreferenceClickListener().onPreferenceClick(null);
        Robolectric.buildActivity(ScreenShotCountdown.class, started(ScreenShotCountdown.class)).setup();
        Bitmap b = crop();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Index i maps to x = i % w and y = i / w, so every pixel is compared with its own colour.
        for (int i = 0; i < px.length; i++)
            assertEquals(c(i % w, i / w), px[i]);
        assertEquals(ShadowMediaPlayer.State.STARTED, click[0].getState());
    }

    @Test
    public void pinsToStatusBar() {
        ScreenShotIt a = settings();
        Preference pin = a.findPreference("pin_to_status_bar"), delay = a.findPreference("delay");
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // While the service is not pinned, changing the delay posts no notification.
        delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "2");
        assertEquals(0, nm.size());
        // Calls the preference's onClick through reflection, as a tap would.
        ReflectionHelpers.callInstanceMethod(pin, "onClick");
        // Once pinned, changing the delay updates the notification text to "10 seconds".
        delay.getOnPreferenceChangeListener().onPreferenceChange(delay, "10");
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("10 seconds", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ScreenShotCountdown.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A second click unpins and removes the notification.
        ReflectionHelpers.callInstanceMethod(pin, "onClick");
        assertEquals(0, nm.size());
        // With the pin already stored, a newly created service posts the notification by itself.
        prefs.edit().putBoolean("pin_to_status_bar", true).commit();
        Robolectric.buildService(ScreenShotService.class).create();
        assertEquals(1, nm.size());
    }

    @Test
    public void shakesOverThreshold() throws Exception {
        ScreenShotIt a = settings();
        Preference shake = a.findPreference("shake"), sensitivity = a.findPreference("shake_sensitivity");
        ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Without an accelerometer, enabling shake shows a toast and registers no sensor listener.
        ReflectionHelpers.callInstanceMethod(shake, "onClick");
        assertEquals(app.getString(R.string.accelerometer_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(sm.getListeners().isEmpty());
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(sensor);
        ReflectionHelpers.callInstanceMethod(shake, "onClick");
        ReflectionHelpers.callInstanceMethod(shake, "onClick");
        sensitivity.getOnPreferenceChangeListener().onPreferenceChange(sensitivity, 0);
        while (shadowOf(app).getNextStartedActivity() != null);
        // Acceleration of 2 g along z.
        float[] twoG = { 0, 0, 2 * SensorManager.GRAVITY_EARTH };
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, twoG).build());
        // At sensitivity 0 a 2 g shake starts nothing. At 100 the same shake starts the countdown.
        assertNull(shadowOf(app).getNextStartedActivity());
        sensitivity.getOnPreferenceChangeListener().onPreferenceChange(sensitivity, 100);
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, twoG).build());
        assertEquals(ScreenShotCountdown.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void windowsSetupFromTheSettingsNeedsRunningHelper() throws Exception {
        // No delay and no sound, so the capture runs at once.
        prefs.edit().putString("delay", "0").putBoolean("sound", false).commit();
        ScreenShotIt a = settings();
        while (shadowOf(app).getNextStartedActivity() != null);
        a.findPreference("screenshot_method").performClick(a.getPreferenceScreen());
        // The method preference starts the setup activity for a result.
        Intent setup = shadowOf(a).getNextStartedActivityForResult().intent;
        NonRootWindowsMethod n = Robolectric.buildActivity(NonRootWindowsMethod.class, setup).setup().get();
        n.findViewById(R.id.done).performClick();
        // Pressing done before any helper is running shows the setup-failed alert.
        assertEquals(app.getString(R.string.setup_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        screen(1);
        // Runs the helper from the data directory as a real process. The finally block destroys it
        // so it does not outlive the test.
        Process helper = new ProcessBuilder(D + "screenshot").start();
        try {
            n.findViewById(R.id.done).performClick();
            // Hands the setup activity's result back to the settings, as the framework would after
            // it finishes.
            shadowOf(a).receiveResult(setup, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
            // A successful setup starts the tutorial with method 6.
            assertEquals(6, started(Tutorial1.class).getIntExtra("method", 0));
            a.findPreference("take_screenshot").performClick(a.getPreferenceScreen());
            Robolectric.buildActivity(ScreenShotCountdown.class, started(ScreenShotCountdown.class)).setup();
            // A capture through the running helper still gives pixel (5, 7) its own colour.
            assertEquals(c(5, 7), crop().getPixel(5, 7));
        } finally {
            helper.destroy();
        }
    }

    @Test
    public void rotatesFlipsAndInverts() throws Exception {
        screen(1);
        prefs.edit().putString("rotate_image", "90").commit();
        Bitmap b = shot();
        // A 90-degree turn maps (x, y) to (h-1-y, x), so (5, 7) lands at (h-8, 5) and the width
        // becomes h.
        assertEquals(h, b.getWidth());
        assertEquals(c(5, 7), b.getPixel(h - 8, 5));
        prefs.edit().putString("rotate_image", "-90").commit();
        // A -90 turn maps (x, y) to (y, w-1-x), so (5, 7) lands at (7, w-6).
        assertEquals(c(5, 7), shot().getPixel(7, w - 6));
        prefs.edit().putString("rotate_image", "0").putBoolean("flip_image", true).commit();
        // A flip maps (x, y) to (x, h-1-y), so (5, 7) lands at (5, h-8).
        assertEquals(c(5, 7), shot().getPixel(5, h - 8));
        prefs.edit().putBoolean("flip_image", false).putBoolean("invert_colors", true).commit();
        // Inverting flips the RGB bits and keeps alpha.
        assertEquals(c(5, 7) ^ 0xffffff, shot().getPixel(5, 7));
    }

    @Test
    public void decodesRgbaOrRgb565() throws Exception {
        screen(2);
        // wrap with offset and length places the buffer at the second frame and limits it to that
        // frame, so the loop fills only the second frame with 0x55. array() still returns the
        // whole file.
        ByteBuffer second = ByteBuffer.wrap(Files.readAllBytes(FB.toPath()), w * h * 4, w * h * 4);
        while (second.hasRemaining())
            second.put((byte) 0x55);
        write(second.array());
        // The capture still matches the first frame, so only the first w*h*4 bytes are read.
        assertEquals(c(5, 7), shot().getPixel(5, 7));
        // A file half the RGBA size, w*h*2 bytes, decodes as 16-bit RGB565, little endian.
        ByteBuffer b = ByteBuffer.allocate(w * h * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0xf800).putShort((short) 0x07e0).putShort((short) 0x001f).putShort((short) 0xffff);
        write(b.array());
        Bitmap s = shot();
        // 0xf800 gives red, 0x07e0 green, 0x001f blue and 0xffff white. The fifth pixel was never
        // written, so its 0 gives opaque black.
        int[] expected = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000 };
        for (int x = 0; x < 5; x++)
            assertEquals(expected[x], s.getPixel(x, 0));
        // A dark blue first pixel, 00 00 40 ff, also reads as a WBMP header: only PNG and JPEG are image files
        write(ByteBuffer.allocate(w * h * 4).putInt(0x000040ff).array());
        s = shot();
        // The file is decoded as raw pixels, w*h in all.
        assertEquals(w * h, s.getWidth() * s.getHeight());
        // The bytes 00 00 40 ff read as R 0, G 0, B 0x40 with alpha ff.
        assertEquals(0xff000040, s.getPixel(0, 0));
        // Real PNG and JPEG data are decoded as images, so a 3x2 bitmap comes back 3 wide.
        for (Bitmap.CompressFormat f : new Bitmap.CompressFormat[] { Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(f, 100, out);
            write(out.toByteArray());
            assertEquals(3, shot().getWidth());
        }
    }

    @Test
    public void requestBeforeConnectRunsAndFailureFlagsCrop() throws Exception {
        // The request comes before the connection and must still run once connected. setUp wrote
        // no frame buffer, so the capture fails and Crop gets the error flag.
        ScreenShotServiceConnection connection = new ScreenShotServiceConnection();
        connection.takeScreenShot(0);
        connection.onServiceConnected(null, service.onBind(null));
        assertTrue(started(Crop.class).getBooleanExtra(Crop.KEY_IMAGE_ERROR, false));
    }

    /**
     * Reads a 24-byte little-endian header of six ints (command, two arguments, payload length,
     * payload byte sum, and the command's bitwise complement), then the payload. Returns "arg0
     * arg1 payload".
     */
    static String msg(DataInputStream in, int command) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        in.readFully(b.array());
        assertEquals(command, b.getInt(0));
        assertEquals(~command, b.getInt(20));
        byte[] data = new byte[b.getInt(12)];
        in.readFully(data);
        int sum = 0;
        for (byte d : data)
            sum += d & 0xff;
        assertEquals(sum, b.getInt(16));
        return b.getInt(4) + " " + b.getInt(8) + " " + new String(data);
    }

    /**
     * Writes a message whose first argument is always 7 and whose checksum is 0. data.length() is
     * used as the byte count, which matches getBytes() only for single-byte characters.
     */
    static void send(OutputStream out, int command, int arg1, String data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(7).putInt(arg1).putInt(data.length()).putInt(0).putInt(~command).put(data.getBytes());
        out.write(b.array());
    }

    @Test
    public void speaksAdbWireProtocol() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        // The server thread reads the service's first message and answers with the same command,
        // argument 4096 and "device::\0". It then reads the shell request and sends two replies,
        // the second carrying "done\n". Finally it reads the service's third message and sends a
        // last one.
        Future<String> adbd = Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                String seen = msg(in, 0x4e584e43);
                send(out, 0x4e584e43, 4096, "device::\0");
                seen += msg(in, 0x4e45504f);
                send(out, 0x59414b4f, 1, "");
                send(out, 0x45545257, 1, "done\n");
                seen += msg(in, 0x59414b4f);
                send(out, 0x45534c43, 1, "");
                return seen;
            }
        });
        // adbShell connects to the local port and sends the shell command.
        ScreenShotService.adbShell(server.getLocalPort(), D + "screenshot2 -f tmp");
        // Expected messages: the first carries arguments 16777216 and 4096 with "host::\0". The
        // shell request carries local id 1. The third is "1 7" with no payload, echoing the 7 the
        // server sent as its first argument.
        assertEquals("16777216 4096 host::\0" + "1 0 shell:" + D + "screenshot2 -f tmp\0" + "1 7 ", adbd.get(10, TimeUnit.SECONDS));
        server.close();
    }
}
