/*
 * Drives the Crop activity under Robolectric on a small two-colour PNG: each test sets
 * preferences, starts Crop on the file, works it through dialog buttons, menu items and synthetic
 * touches on the CropImageView, then checks the shown bitmap, saved files, the save counter,
 * toasts and whether Crop finishes. The helpers use the fields that start fills in, so start must
 * come first; touch coordinates are view pixels, converted through the picture's on-screen scale
 * and offset.
 */
package com.zenderel.android.screenshotit.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zenderel.android.screenshotit.views.CropImageView;
import com.zenderel.android.screenshotitfull.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();
	private SharedPreferences mPrefs;
	private File mShot;
	private ActivityController<Crop> mController;
	private Crop mCrop;
	private CropImageView mView;

	// A 200x100 capture, blue left half and red right half, shown at scale 1.6 from view y 127
	@Before
	public void setUp() throws Exception {
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("screen_shot_it_preferences", Context.MODE_PRIVATE);
		mPrefs.edit().putBoolean("first_ss", false).commit();
		mShot = mTmp.newFile("s.png");
		// clipRect limits the red fill to x 100 to 199, so image x below 100 stays blue; tests
		// read the colour to tell which half a crop or stroke kept.
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Canvas c = new Canvas(b);
		c.clipRect(100, 0, 200, 100);
		c.drawColor(Color.RED);
		FileOutputStream o = new FileOutputStream(mShot);
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}

	private void start(boolean error) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Crop.class).putExtra(Crop.KEY_IMAGE_PATH, mShot.getPath()).putExtra(Crop.KEY_IMAGE_ERROR, error);
		mController = Robolectric.buildActivity(Crop.class, i).setup();
		mCrop = mController.get();
		// Runs the work queued on the main looper during setup before the view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		mView = mCrop.findViewById(R.id.crop_image);
	}

	/**
	 * Crop's controls sit in dialogs; returns the view with that id from the first showing dialog
	 * that has it, or null, which the tests then dereference.
	 */
	private View button(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
		}
		return null;
	}

	private void touch(float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// First pair is DOWN, last is UP, the rest MOVE, all with one down time; a two-pair
			// call is a tap at one spot.
			int a = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			mView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, xy[i], xy[i + 1], 0));
		}
	}

	private Bitmap screen() {
		Bitmap b = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(b));
		return b;
	}

	private Bitmap shown() {
		return ((BitmapDrawable) mView.getDrawable()).getBitmap();
	}

	@Test
	public void tapInBoxCropsAndRestoreBringsItBack() {
		start(false);
		button(R.id.crop_button).performClick();
		// View (10, 10) lies outside the box, so getHit finds nothing and no crop happens.
		touch(10, 10, 10, 10);
		assertEquals(200, shown().getWidth());
		// View (160, 207) maps to image (100, 50), the picture centre, inside the 80 by 80 box; a
		// tap without a drag on MOVE saves, cropping to the box.
		touch(160, 207, 160, 207);
		assertEquals(80, shown().getWidth());
		assertEquals(80, shown().getHeight());
		assertEquals(View.VISIBLE, button(R.id.restore_button).getVisibility());
		button(R.id.restore_button).performClick();
		assertEquals(200, shown().getWidth());
		assertEquals(View.GONE, button(R.id.restore_button).getVisibility());
	}

	@Test
	public void dragsMoveAndResizeTheBoxInsideThePicture() {
		start(false);
		button(R.id.crop_button).performClick();
		// Grabs the box centre and drags right: 40 view pixels are 25 image pixels, and the jump
		// to 900 is clamped at the image edge, so the box ends at image x 120 to 200.
		touch(160, 207, 200, 207, 900, 207, 900, 207);
		// View (256, 271) is image (160, 90), the box's bottom edge; dragging down clamps it at
		// image y 100, so the box grows from y 10..90 to 10..100.
		touch(256, 271, 256, 300, 256, 900, 256, 900);
		// A tap at image (160, 50), inside the moved box, crops it: 80 wide, 90 tall, with its
		// top-left pixel from the red half.
		touch(256, 207, 256, 207);
		assertEquals(80, shown().getWidth());
		assertEquals(90, shown().getHeight());
		assertEquals(Color.RED, shown().getPixel(0, 0));
	}

	@Test
	public void pickedColourAndWidthStrokeIsBakedBySave() {
		start(false);
		button(R.id.draw_button).performClick();
		shadowOf(mCrop).clickMenuItem(Crop.DRAWING_TOOLS_ID);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView colors = picker.findViewById(R.id.colors);
		ListView lines = picker.findViewById(R.id.lines);
		assertEquals(1, lines.getCheckedItemPosition());
		colors.performItemClick(null, 1, 1);
		lines.performItemClick(null, 4, 4);
		picker.findViewById(R.id.ok_button).performClick();
		assertFalse(picker.isShowing());
		// Reopening, picking position 0 and cancelling must leave the colour chosen before.
		shadowOf(mCrop).clickMenuItem(Crop.DRAWING_TOOLS_ID);
		picker = ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.colors)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.cancel_button).performClick();
		// DOWN at (40, 180), MOVE to (280, 180), then UP: one horizontal stroke at view y 180,
		// which is image y (180 - 127) / 1.6 = about 33.1.
		touch(40, 180, 280, 180, 280, 180);
		// Row 193 lies 13 view pixels below the stroke's centre line and must already show the
		// picked colour.
		assertEquals(0xFF00C000, screen().getPixel(100, 193));
		shadowOf(mCrop).clickMenuItem(Crop.SAVE_ID);
		// After the save, image rows 26 and 40 lie inside the baked stroke around y 33.1, while
		// row 45 is outside and still blue.
		assertEquals(0xFF00C000, shown().getPixel(60, 40));
		assertEquals(0xFF00C000, shown().getPixel(150, 26));
		assertEquals(Color.BLUE, shown().getPixel(60, 45));
		assertTrue(mView.getPoints().isEmpty());
		assertEquals(View.VISIBLE, button(R.id.restore_button).getVisibility());
	}

	@Test
	public void textModePlacesTypedText() {
		start(false);
		button(R.id.draw_button).performClick();
		shadowOf(mCrop).clickMenuItem(Crop.DRAWING_MODE_TEXT_ID);
		// In text mode only ACTION_UP places text, here at view (100, 200), image about (62.5,
		// 45.6).
		touch(100, 200, 100, 200);
		((EditText) mCrop.findViewById(R.id.edit_dummy)).setText("Hi");
		InputMethodManager imm = (InputMethodManager) mCrop.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		shadowOf(mCrop).clickMenuItem(Crop.SAVE_ID);
		int red = 0;
		// Glyphs of size 42 sit above the baseline near image y 45.6 and start near x 62.5, inside
		// this scan window over the blue half.
		for (int x = 62; x < 100; x++) for (int y = 10; y < 46; y++) if (shown().getPixel(x, y) == Color.RED) red++;
		assertTrue(red > 20);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	private File saveDir() {
		// The external storage folder the tests expect saves in when no save directory is set;
		// created so the save can succeed.
		File dir = new File(Environment.getExternalStorageDirectory(), "/data/com.zenderel.android.screenshotitfull/screenshots/");
		dir.mkdirs();
		return dir;
	}

	private int white(Bitmap b, int l, int t, int r, int bottom) {
		int n = 0;
		// Counts pixels whose red channel is above 200 in [l, r) by [t, bottom); in the blue half
		// only white text passes, and the loose threshold tolerates JPEG loss.
		for (int x = l; x < r; x++) for (int y = t; y < bottom; y++) if (Color.red(b.getPixel(x, y)) > 200) n++;
		return n;
	}

	@Test
	public void saveWritesTheSetFormatWithPhoneLinesCountsAndCloses() {
		mPrefs.edit().putString("image_format", "jpeg").putBoolean("phone_information", true).commit();
		File dir = saveDir();
		start(false);
		// View x 32 to 160 and y 143 to 194 cover image x 20 to 100 and y 10 to 42 in the blue
		// half, where the overlay's first line, baseline 42 from x 20, sits.
		assertTrue(white(screen(), 32, 143, 160, 194) > 50);
		button(R.id.save_button).performClick();
		File[] files = dir.listFiles();
		assertTrue(files[0].getName().endsWith(".jpeg"));
		assertTrue(white(BitmapFactory.decodeFile(files[0].getPath()), 20, 10, 100, 42) > 20);
		assertEquals(1, mPrefs.getInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, 0));
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void saveOrShareIntoAMissingFolderSaysSoAndKeepsTheImage() {
		// Both save and share must refuse this folder: no activity started, no count added, and
		// Crop stays open.
		mPrefs.edit().putString("save_directory_path", "/missing/").commit();
		start(false);
		button(R.id.save_button).performClick();
		assertEquals(mCrop.getString(R.string.invalid_save_directory), ShadowToast.getTextOfLatestToast());
		button(R.id.share_button).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, mPrefs.getInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, 0));
		assertFalse(mCrop.isFinishing());
	}

	@Test
	public void shareSavesAndSendsThePng() {
		saveDir();
		start(false);
		button(R.id.share_button).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(uri.getPath().endsWith(".png") && new File(uri.getPath()).exists());
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void withoutEditAfterSaveItSavesAndClosesByItself() {
		// With edit_after_save off, start alone writes one file and finishes.
		mPrefs.edit().putBoolean("edit_after_save", false).commit();
		File dir = saveDir();
		start(false);
		assertEquals(1, dir.list().length);
		assertTrue(mCrop.isFinishing());
	}

	@Test
	public void expiredLicenceShowsPurchaseAndDeletesTheCapture() {
		mPrefs.edit().putBoolean("license_expired", true).commit();
		start(false);
		assertFalse(mShot.exists());
		assertEquals(mCrop.getString(R.string.license_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void errorFlagShowsRootRequiredAlert() {
		mShot.delete();
		start(true);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mCrop.getString(R.string.root_required), shadowOf(alert).getTitle());
		assertFalse(mCrop.isFinishing());
		// Pausing and resuming must keep the alert up; only its negative button closes Crop, once
		// the main looper has run.
		mController.pause().resume();
		assertTrue(alert.isShowing());
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mCrop.isFinishing());
	}
}
