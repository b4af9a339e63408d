/*
 * Shows a captured screenshot, taken from a file path in the launching intent, and lets the user
 * crop it with a highlight box or draw lines and text over it before saving or sharing it. The
 * working image lives in mBitmap. Crop and draw steps replace it with a new bitmap, and restore
 * reads the original file again. Every save renders mBitmap, plus an optional device-info overlay,
 * into a fresh bitmap written under external storage and then scanned. A floating action dialog
 * holds the crop, draw, restore, share and save buttons and is shown again after each edit, while
 * mMode records whether the user is idle, cropping or drawing and steers the options menu and the
 * back key. A MediaScannerConnection registers saved files, and when mSaveOnConnect is set it
 * saves as soon as it connects, with no user action.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.ddmlib.AdbHelper;
import com.zenderel.android.dialog.ColorWidthPickerDialog;
import com.zenderel.android.screenshotit.CropHandler;
import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.Point;
import com.zenderel.android.screenshotit.Text;
import com.zenderel.android.screenshotit.views.CropImageView;
import com.zenderel.android.screenshotit.views.HighlightView;
import com.zenderel.android.screenshotitfull.R;
import com.flurry.android.FlurryAgent;

import f0g4NS18wx.i417fUd;
import f0g4NS18wx.wqxdzmkJRC;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that owns the working bitmap, the image view and the action dialog; the lifecycle
 * methods below reset and reshow them on each resume.
 */
public class Crop extends Activity {
    /**
     * These keys are read both from the launching intent and from the saved-instance bundle, so a
     * recreated activity gets back the same file path and error flag.
     */
    public static final String KEY_IMAGE_PATH = "image_path";
    public static final String KEY_IMAGE_HORIZONTAL = "image_horizontal";
    public static final String KEY_IMAGE_ERROR = "image_error";

    /**
     * Activity modes kept in mMode. MODE_NONE and MODE_DRAWING are also passed to
     * mImageView.setDrawMode, where MODE_NONE selects line drawing and MODE_DRAWING selects text
     * placement, as the menu handler's toasts show.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAWING = 1;
    private static final int MODE_CROPPING = 2;

    /**
     * Options menu ids. onPrepareOptionsMenu shows at most one of the two draw-mode ids: the one
     * that switches away from the current draw mode.
     */
    public static final int SAVE_ID = 1;
    public static final int DRAWING_TOOLS_ID = 2;
    public static final int DRAWING_MODE_LINE_ID = 3;
    public static final int DRAWING_MODE_TEXT_ID = 4;

    public static final int MAX_LINE_WIDTH = 30;

    /**
     * Text field from the layout, handed to the image view through setEditDummy on every resume.
     */
    private EditText mEditDummy;
    private CropImageView mImageView;
    /**
     * Crop highlight that startCrop stores when exactly one highlight view exists. onSaveClicked
     * reads its rectangle and does nothing while this is still null.
     */
    private HighlightView mCrop;
    private CropHandler mHandler;

    /**
     * True when the intent reported a failed capture. It blocks drawing, view rebuilding and the
     * automatic save, and it keeps the activity open with a null bitmap so the root-required alert
     * stays visible.
     */
    private boolean mImageError;
    /**
     * Path of the original capture file. restore decodes it again and deleteScreenshot removes it.
     */
    private String mBitmapPath;
    /**
     * Current working image. Crop and draw steps recycle the old instance before swapping in the
     * new one, so no other holder may keep the previous bitmap.
     */
    private Bitmap mBitmap;
    private SharedPreferences mPreferences;
    private Dialog mActionDialog;
    private int mMode;
    private MediaScannerConnection mMediaScannerConnection;
    private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerConnectionClient;
    /**
     * Set by saveCroppedImage just before a scan and read once in onScanCompleted, which clears
     * it, so only the scan that follows that save can open the viewer.
     */
    private boolean mShowGallery;
    /**
     * Expected to be "png" or "jpeg". It supplies the file extension, the scan MIME type and the
     * share MIME type; any other value is still compressed as PNG but keeps its own extension.
     */
    private String mImageFormat;
    private ColorWidthPickerDialog mColorWidthPickerDialog;
    /**
     * Set in onResume when editing after save is turned off. The scanner's connect callback then
     * saves the whole image, closes the activity and clears this flag.
     */
    private boolean mSaveOnConnect;
    private AlertDialog mRootRequiredAlert;

    /**
     * First signing certificate of the installed package, read in onCreate and checksummed in
     * unpackIntentExtra.
     */
    private Signature mSign;

    /**
     * Sets up the scanner client, views and dialogs first, then decodes the image named by the
     * intent or by the saved state. A missing image without an error flag closes the activity at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);

        // GET_SIGNATURES is passed so the returned PackageInfo carries signatures. Any exception
        // is swallowed, which leaves mSign null.
        try {
            PackageInfo pi = wqxdzmkJRC.KiM6yKik1T1G2(getApplicationContext()
                    .getPackageManager(), "com.zenderel.android.screenshotitfull", PackageManager.GET_SIGNATURES);
            mSign = pi.signatures[0];
        } catch (Exception e) {
        }

        // Locks the requested orientation to whatever the device shows now, so the screen does not
        // rotate while the user edits. Other orientation values leave the request unchanged.
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mPreferences = getSharedPreferences("screen_shot_it_preferences", MODE_PRIVATE);

        // Client shared by every scan. It opens the viewer after an explicit save and performs the
        // automatic save once the connection comes up.
        mMediaScannerConnectionClient = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // A null uri means the scan did not register the file, so no viewer is started.
                // The gallery flag is cleared in either case.
                if (uri != null) {
                    if (mShowGallery) {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                }
                mShowGallery = false;
            }

            @Override
            public void onMediaScannerConnected() {
                // Acts only when onResume armed mSaveOnConnect. It mirrors the save button's
                // preferences and toast, then closes; a failed write is reported and the editor
                // stays open. With an image error nothing is saved and the flag stays set.
                if (mSaveOnConnect) {
                    if (!mImageError) {
                        final boolean shouldDisplayGallery = mPreferences.getBoolean("preview",
                                true);
                        final boolean shouldEditAfterSave = mPreferences.getBoolean(
                                "edit_after_save", true);

                        // The rectangle spans the whole bitmap, so the saved file is the current
                        // image unchanged apart from the optional overlay.
                        final String filePath = saveCroppedImage(new Rect(0, 0, mBitmap.getWidth(),
                                mBitmap.getHeight()), shouldDisplayGallery);
                        if (filePath == null) {
                            Toast.makeText(Crop.this, R.string.invalid_save_directory, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (shouldDisplayGallery || shouldEditAfterSave) {
                            final String toastText = Crop.this.getString(
                                    R.string.screenshot_saved, filePath);
                            final Toast toast = Toast.makeText(Crop.this, toastText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        mActionDialog.dismiss();
                        Crop.this.finish();
                        mSaveOnConnect = false;
                    }
                }
            }
        };
        // Connected in onResume and disconnected in onDestroy. saveCroppedImage calls scanFile on
        // it.
        mMediaScannerConnection = new MediaScannerConnection(this, mMediaScannerConnectionClient);
        mHandler = new CropHandler(Crop.this);

        setupViews();

        // A fresh launch reads the intent extras, which may show the root alert and run the
        // signature check. A recreation takes the path and error flag from the bundle and does
        // neither.
        if (savedInstanceState == null) {
            unpackIntentExtra(getIntent());
        } else {
            mBitmapPath = savedInstanceState.getString(KEY_IMAGE_PATH);
            mImageError = savedInstanceState.getBoolean(KEY_IMAGE_ERROR);
        }

        // decodeFile yields null for a missing or unreadable file. Without the error flag there is
        // nothing to edit, so the activity closes with no transition animation. With the flag set
        // it stays open so the alert remains visible.
        mBitmap = BitmapFactory.decodeFile(mBitmapPath);
        if (mBitmap == null && !mImageError) {
            finish();
            ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mImageFormat = mPreferences.getString("image_format", "png");
            mShowGallery = false;
            mSaveOnConnect = false;
            // An expired license deletes the capture and then shows a dialog that cannot be
            // cancelled. Both buttons open a purchase page and close the activity.
            if (mPreferences.getBoolean("license_expired", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(R.string.license_title);
                builder.setMessage(R.string.license_message);
                builder.setPositiveButton(getResources().getString(R.string.buy_through_market),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                try {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=com.zenderel.android.screenshotitfull"));
                                    startActivity(marketIntent);
                                    Crop.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.setNegativeButton(getResources()
                        .getString(R.string.buy_through_developer),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                try {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://www.androidlicenser.com/store_fronts/3/buy"));
                                    startActivity(marketIntent);
                                    Crop.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // Deletion runs before the dialog appears, so the capture is gone whichever button
                // is pressed.
                deleteScreenshot();
                builder.show();
            } else {
                license();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        unpackIntentExtra(intent);

        mBitmap = BitmapFactory.decodeFile(mBitmapPath);
        if (mBitmap == null && !mImageError) {
            finish();
            ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
        } else {
            startCrop(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics session opened here and closed in onStop, so it spans the visible period.
        FlurryAgent.onStartSession(Crop.this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Runs after onCreate as well as on every later return. It resets to idle, rebuilds the view
     * from mBitmap, reconnects the scanner and reopens the action dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mMode = MODE_NONE;
        mImageView.setDrawMode(MODE_NONE);
        mImageView.setEditDummy(mEditDummy);
        mImageView.setOverlayPhoneInfo(mPreferences.getBoolean("phone_information", false));

        startCrop(false);

        // With editing after save turned off, the connect callback triggered just below saves and
        // closes without waiting for the user.
        if (!mPreferences.getBoolean("edit_after_save", true)) {
            mSaveOnConnect = true;
        }
        mMediaScannerConnection.connect();

        mActionDialog.show();
        ((Button) mActionDialog.findViewById(R.id.restore_button)).setVisibility(View.GONE);

        // Dismissing and reshowing the alert places it above the action dialog that was just
        // shown, so the root-required message stays on top. After a pause, which dismissed it, it
        // is shown again.
        if (mRootRequiredAlert != null) {
            mRootRequiredAlert.dismiss();
            mRootRequiredAlert.show();
        }

        // One-time welcome dialog. The flag is committed immediately, so the dialog never appears
        // again even if the user leaves without pressing OK.
        if (mPreferences.getBoolean("first_ss", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.you_did_it);
            builder.setMessage(R.string.you_did_it_message);
            builder.setNegativeButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {

                            }
                        });
            builder.show();

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("first_ss", false);
            editor.commit();
        }

        populateFields();

        // Same license-expired check as onCreate, repeated on every resume. It deletes the capture
        // file again before showing the dialog.
        if (mPreferences.getBoolean("license_expired", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.license_title);
            builder.setMessage(R.string.license_message);
            builder.setPositiveButton(getResources().getString(R.string.buy_through_market),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                try {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=com.zenderel.android.screenshotitfull"));
                                    startActivity(marketIntent);
                                    Crop.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.setNegativeButton(getResources()
                            .getString(R.string.buy_through_developer),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    try {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse("http://www.androidlicenser.com/store_fronts/3/buy"));
                                        startActivity(marketIntent);
                                        Crop.this.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
            deleteScreenshot();
            builder.show();
        } else {
            license();
        }
    }

    @Override
    protected void onPause() {
        // Closes every dialog this activity shows before pausing, so none stays attached to a
        // paused window. onResume shows the action dialog again.
        if (mRootRequiredAlert != null && mRootRequiredAlert.isShowing()) {
            mRootRequiredAlert.dismiss();
        }
        if (mActionDialog != null && mActionDialog.isShowing()) {
            mActionDialog.dismiss();
        }
        if (mColorWidthPickerDialog != null && mColorWidthPickerDialog.isShowing()) {
            mColorWidthPickerDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(Crop.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mMediaScannerConnection.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putString(KEY_IMAGE_PATH, mBitmapPath);
        icicle.putBoolean(KEY_IMAGE_ERROR, mImageError);
        // The action dialog is also dismissed here; onResume reopens it after recreation.
        mActionDialog.dismiss();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare. It is empty outside drawing mode; in
        // drawing mode it offers save, colors and width, and one switch to the other draw mode.
        boolean result = super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (mMode == MODE_DRAWING) {
            menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.save).setIcon(
                        android.R.drawable.ic_menu_save);
            menu.add(Menu.NONE, DRAWING_TOOLS_ID, 1, R.string.colors_and_width).setIcon(
                        android.R.drawable.ic_menu_preferences);
            // In line mode (MODE_NONE) the menu offers text mode, and in text mode (MODE_DRAWING)
            // it offers line mode.
            if (mImageView.getDrawMode() == MODE_NONE) {
                menu.add(Menu.NONE, DRAWING_MODE_TEXT_ID, 2, R.string.text_mode).setIcon(
                            android.R.drawable.ic_menu_sort_alphabetically);
            } else if (mImageView.getDrawMode() == MODE_DRAWING) {
                menu.add(Menu.NONE, DRAWING_MODE_LINE_ID, 2, R.string.line_mode).setIcon(
                        android.R.drawable.ic_menu_edit);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id still falls through to the superclass, whose result is returned.
        switch (item.getItemId()) {
        case SAVE_ID: {
            saveDrawnImage();
            break;
        }
        case DRAWING_TOOLS_ID: {
            showDrawingTools();
            break;
        }
        case DRAWING_MODE_TEXT_ID: {
            mImageView.setDrawMode(MODE_DRAWING);
            final Toast toast = Toast.makeText(Crop.this, R.string.text_drawing_mode, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            break;
        }
        case DRAWING_MODE_LINE_ID: {
            mImageView.setDrawMode(MODE_NONE);
            final Toast toast = Toast.makeText(Crop.this, R.string.line_drawing_mode, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            break;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bakes the drawn strokes and text into mBitmap, rebuilds the view with no crop box, shows the
     * dialog with restore enabled and returns to idle. The back key in drawing mode takes this
     * same path.
     */
    private void saveDrawnImage() {
        mImageView.setDrawMode(MODE_NONE);
        replaceDrawnImage();
        startCrop(false);
        mActionDialog.show();
        ((Button) mActionDialog.findViewById(R.id.restore_button)).setVisibility(View.VISIBLE);
        mMode = MODE_NONE;
    }

    /**
     * The picker starts from the view's current color and width, and its listeners push each
     * change straight to the image view while the dialog is open.
     */
    private void showDrawingTools() {
        final ColorWidthPickerDialog.OnColorChangedListener colorListener =
            new ColorWidthPickerDialog.OnColorChangedListener() {
                @Override
                public void colorChanged(int color) {
                    mImageView.setLineColor(color);
                }
            };
        final ColorWidthPickerDialog.OnLineChangedListener lineListener =
            new ColorWidthPickerDialog.OnLineChangedListener() {
                @Override
                public void lineChanged(int width) {
                    mImageView.setLineWidth(width);
                }
            };
        mColorWidthPickerDialog =
            new ColorWidthPickerDialog(Crop.this,
                                                        colorListener, lineListener, mImageView
                                                                    .getLineColor(), mImageView.getLineWidth());
        mColorWidthPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mColorWidthPickerDialog.show();
    }

    private void populateFields() {

    }

    /**
     * Finds the views and builds the action dialog once. The same dialog is then only shown or
     * dismissed for the rest of the activity's life.
     */
    private void setupViews() {
        mEditDummy = (EditText) findViewById(R.id.edit_dummy);
        mImageView = (CropImageView) findViewById(R.id.crop_image);

        mActionDialog =
            new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActionDialog.setContentView(R.layout.screen_shot_action);

        final Button cropButton =
            (Button) mActionDialog.findViewById(R.id.crop_button);
        final Button drawButton =
            (Button) mActionDialog.findViewById(R.id.draw_button);
        final Button restoreButton =
            (Button) mActionDialog.findViewById(R.id.restore_button);
        final Button shareButton =
            (Button) mActionDialog.findViewById(R.id.share_button);
        final Button saveButton =
            (Button) mActionDialog.findViewById(R.id.save_button);

        // Crop shows the highlight box and hides the dialog. onSaveClicked later applies the box.
        cropButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCrop(true);
                        mActionDialog.dismiss();
                    }
                });
        drawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDraw();
                        mActionDialog.dismiss();
                    }
                });
        restoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restore();
                    }
                });
        // Share saves the whole current image without opening the viewer, sends it as a file URI
        // with the image MIME type, and then closes the activity. A failed write is reported and
        // nothing is sent.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String filename =
                    saveCroppedImage(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                                                            false);
                if (filename == null) {
                    Toast.makeText(Crop.this, R.string.invalid_save_directory, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                                            .parse("file://" + filename));
                shareIntent.setType("image/" + mImageFormat);
                startActivity(Intent.createChooser(shareIntent, "Share:"));
                mActionDialog.dismiss();
                finish();
            }
        });
        // Save writes the whole current image, possibly opening the viewer after the scan, shows
        // the saved path when either preference is on, and closes. A failed write is reported and
        // the image stays open.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean shouldDisplayGallery =
                    mPreferences.getBoolean("preview", true);
                final boolean shouldEditAfterSave =
                    mPreferences.getBoolean("edit_after_save", true);

                final String filePath =
                    saveCroppedImage(new Rect(0, 0,
                                                            mBitmap.getWidth(),
                                                            mBitmap
                                                                        .getHeight()),
                                                            shouldDisplayGallery);
                if (filePath == null) {
                    Toast.makeText(Crop.this, R.string.invalid_save_directory, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (shouldDisplayGallery || shouldEditAfterSave) {
                    final String toastText =
                        getString(R.string.screenshot_saved, filePath);
                    final Toast toast =
                        Toast.makeText(Crop.this, toastText,
                                                                Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                mActionDialog.dismiss();
                finish();
            }
        });

        // Cancelling the dialog, for example with the back key while it shows, ends the activity.
        mActionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Stores the path and error flag from the intent. An error flag brings up a root-required
     * alert that cannot be cancelled and whose button closes the activity. An intent with no
     * extras closes the activity at once.
     */
    private void unpackIntentExtra(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mBitmapPath = extras.getString(KEY_IMAGE_PATH);
            mImageError = extras.getBoolean(KEY_IMAGE_ERROR);
            if (mImageError) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.root_required);
                builder.setMessage(R.string.root_permission_error_alert);
                builder.setCancelable(false);
                builder.setNegativeButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    finish();
                                    ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
                                }
                            });
                mRootRequiredAlert = builder.create();
                mRootRequiredAlert.show();
            }

            // Finish if the package signature checksum is not one of the known ones
            try
            {
            	// A CRC-32 of the signature bytes is compared with two accepted values. On a
            	// mismatch, the Activity.finish method, this activity and an empty argument array
            	// are passed to i417fUd.yRjBsOfpJUZ6. Any exception is only printed.
            	long crc = AdbHelper.crc32(mSign.toByteArray());
            	if((0xCCFFL != crc) && (0x2F3DL != crc))
            	{
            		i417fUd.yRjBsOfpJUZ6(Activity.class.getMethod("finish"), Crop.this, new Object[0]);
            	}
            } catch(Exception e)
            {
            	e.printStackTrace();
            }

        } else {
            // Without extras there is no path to decode, so the activity closes with no transition
            // animation.
            ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
            finish();
        }
    }

    /**
     * Applies the current crop box. It replaces mBitmap with the boxed region, paints the image
     * view's background black, rebuilds the view without a box and reshows the dialog with restore
     * visible.
     */
    public void onSaveClicked() {
        if (mCrop != null) {
            replaceCroppedImage(mCrop.getCropRect());
            findViewById(R.id.crop_image).setBackgroundColor(Color.BLACK);
            startCrop(false);
            mActionDialog.show();
            ((Button) mActionDialog.findViewById(R.id.restore_button)).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Renders mBitmap plus the view's recorded strokes and texts into a new bitmap of the same
     * size. It then clears the recorded items and swaps in the new bitmap.
     */
    private void replaceDrawnImage() {
		final Rect r = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		final int width = r.width();
		final int height = r.height();
		final Bitmap drawnImage = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(drawnImage);
		final Rect dstRect = new Rect(0, 0, width, height);

		final Paint paint = new Paint();
		paint.setFilterBitmap(true);
		canvas.drawBitmap(mBitmap, r, dstRect, paint);

		// Points are packed as x,y pairs so that one mapPoints call converts them all from view to
		// bitmap coordinates.
		final ArrayList<Point> points = mImageView.getPoints();
		final float[] mappedPoints = new float[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			final Point p = points.get(i);
			mappedPoints[i * 2] = p.mX;
			mappedPoints[i * 2 + 1] = p.mY;
		}

		// Inverting the view's image matrix maps view coordinates back to bitmap pixels. Example:
		// at scale 2 with an x offset of 10, a touch at view x 110 maps to bitmap x 50.
		final Matrix m = new Matrix(mImageView.getImageMatrix());
		final Matrix mi = new Matrix();
		m.invert(mi);
		mi.mapPoints(mappedPoints);

		Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		float lastX = 0.0f;
		float lastY = 0.0f;
		float lastWidth = 0.0f; // Used to create smooth round line junctions
		for (int i = 0; i < points.size(); i++) {
			final Point p = points.get(i);
			if (p.mEndPoint) {
				drawPaint.setColor(p.mColor);
				final float mappedWidth = mi.mapRadius(p.mWidth);
				// Stroke width is zeroed while the dot is drawn so the radius alone sets its size,
				// then restored for the line segments.
				drawPaint.setStrokeWidth(0.0f);
				canvas.drawCircle(mappedPoints[i * 2], mappedPoints[i * 2 + 1],
						mappedWidth / 2, drawPaint);
				lastWidth = mappedWidth;
				drawPaint.setStrokeWidth(lastWidth);
			} else {
				// Any other point extends the stroke with a line from the previous point and caps
				// it with a dot of the same width, so the segments join with rounded corners
				// instead of notches.
				canvas.drawLine(lastX, lastY, mappedPoints[i * 2],
						mappedPoints[i * 2 + 1], drawPaint);
				drawPaint.setStrokeWidth(0.0f);
				canvas.drawCircle(mappedPoints[i * 2], mappedPoints[i * 2 + 1],
						lastWidth / 2, drawPaint);
				drawPaint.setStrokeWidth(lastWidth);
			}
			// Every point, including end points, becomes the start of the next segment.
			lastX = mappedPoints[i * 2];
			lastY = mappedPoints[i * 2 + 1];
		}
		mImageView.clearPoints();

		// Text anchors get the same inverse mapping, but the text size is used as stored, without
		// scaling.
		final ArrayList<Text> texts = mImageView.getTexts();
		final float[] mappedTexts = new float[texts.size() * 2];
		for (int i = 0; i < texts.size(); i++) {
			final Text t = texts.get(i);
			mappedTexts[i * 2] = t.mX;
			mappedTexts[i * 2 + 1] = t.mY;
		}

		final Matrix m2 = new Matrix(mImageView.getImageMatrix());
		final Matrix mi2 = new Matrix();
		m2.invert(mi2);
		mi2.mapPoints(mappedTexts);

		drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		drawPaint.setStrokeWidth(0.0f);
		for (int i = 0; i < texts.size(); i++) {
			final Text t = texts.get(i);
			drawPaint.setColor(t.mColor);
			drawPaint.setTextSize(t.mSize);
			// The mapped position is the text's left baseline point.
			canvas.drawText(t.mText, mappedTexts[i * 2],
					mappedTexts[i * 2 + 1], drawPaint);
		}
		mImageView.clearTexts();

		// The old bitmap is recycled only after everything has been drawn from it.
		mBitmap.recycle();
		mBitmap = drawnImage;
	}

    /**
     * Copies region r of mBitmap into a new bitmap of r's size and swaps it in. Example: r from
     * (10,20) to (110,70) produces a 100 by 50 bitmap.
     */
    private void replaceCroppedImage(Rect r) {
        final int width = r.width();
        final int height = r.height();

        final Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(croppedImage);
        final Rect dstRect = new Rect(0, 0, width, height);

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mBitmap, r, dstRect, paint);

        mBitmap.recycle();
        mBitmap = croppedImage;
    }

    /**
     * Copies region r, adds the device overlay if enabled, writes the file and starts a media
     * scan. Returns the written path, or null if any step throws.
     */
    private String saveCroppedImage(Rect r, boolean showGallery) {
        final int width = r.width();
        final int height = r.height();

        final Bitmap croppedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(croppedImage);
        final Rect dstRect = new Rect(0, 0, width, height);

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(mBitmap, r, dstRect, paint);
        if (mPreferences.getBoolean("phone_information", false)) {
            overlayPhoneInformation(canvas);
        }

        FileOutputStream fos = null;
        String filepath = null;
        try {
            // The pattern gives a fourteen-digit name with one-second resolution, so two saves
            // within the same second use the same file name.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            String filename = fmt.format(new Date());

            // The stored folder is appended directly to the external storage path, so it needs a
            // leading and a trailing slash, as the default value has.
            final String saveDirectory = mPreferences.getString("save_directory_path", "/data/com.zenderel.android.screenshotitfull/screenshots/");
            filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + saveDirectory + filename + "." + mImageFormat;
            fos = new FileOutputStream(filepath);
            if (mImageFormat.equals("png")) {
                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else if (mImageFormat.equals("jpeg")) {
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else {
                croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            if (fos != null){
                fos.close();
            }
            mPreferences.edit().putInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, mPreferences.getInt(ScreenShotIt.KEY_NUMBER_TIMES_SAVED, 0) + 1).commit();
            // The gallery flag is set just before scanFile so that onScanCompleted for this file
            // reads it.
            mShowGallery = showGallery;
            mMediaScannerConnection.scanFile(filepath, "image/" + mImageFormat);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A null return tells callers that nothing was saved; the stream is still closed if it
            // was opened.
            filepath = null;
            if (fos != null){
                try {
                    fos.close();
                }
                catch (Exception exc) {exc.printStackTrace();}
            }
        }
        return filepath;
    }

    /**
     * Discards all edits by decoding the original file again, then returns to the idle view with
     * restore hidden.
     */
    private void restore() {
        mBitmap.recycle();
        mBitmap = BitmapFactory.decodeFile(mBitmapPath);
        startCrop(false);
        mActionDialog.show();
        ((Button) mActionDialog.findViewById(R.id.restore_button)).setVisibility(View.GONE);
    }

    /**
     * Enters drawing mode with line drawing selected; the tools are reached from the options menu,
     * as the toast says. Ignored when the capture failed.
     */
    private void startDraw() {
        if (!mImageError) {
            mImageView.setDrawMode(MODE_NONE);
            mMode = MODE_DRAWING;
            final Toast toast = Toast.makeText(Crop.this, R.string.menu_for_drawing_tools, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Rebuilds the view for mBitmap and always builds a highlight, but adds it only when show is
     * true. mCrop changes only when exactly one highlight is present afterwards.
     */
    private void startCrop(boolean show) {
        if (show) {
            mMode = MODE_CROPPING;
        } else {
            mMode = MODE_NONE;
        }
        if (!mImageError) {
            mImageView.mHighlightViews.clear();
            mImageView.clear();
      
            mImageView.setImageBitmapResetBase(mBitmap, true);
      
            if (mImageView.getScale() == 1F) {
                mImageView.center(true, true);
            }
            
            final Matrix imageMatrix = mImageView.getImageMatrix();
            final HighlightView hv = new HighlightView(mImageView);
            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();
            final Rect imageRect = new Rect(0, 0, width, height);
            
            // The default box is a centered square four fifths of the shorter side. Example: a 480
            // by 800 image gives a 384 square at (48, 208).
            int cropWidth = Math.min(width, height) * 4 / 5;
            int cropHeight = cropWidth;
            
            int x = (width - cropWidth) / 2; 
            int y = (height - cropHeight) / 2;
            
            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            hv.setup(imageMatrix, imageRect, cropRect, getWindowManager().getDefaultDisplay().getHeight());
            if (show) {
                mImageView.add(hv);
            }
            mImageView.invalidate();
        
            // When show is false the list was just cleared, so mCrop keeps the highlight from the
            // last crop.
            if (mImageView.mHighlightViews.size() == 1) {
                mCrop = mImageView.mHighlightViews.get(0);
                mCrop.setFocus(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back commits the drawing in drawing mode and drops the box and reshows the dialog in
        // cropping mode. Otherwise it returns RESULT_OK and closes without an animation.
        if (mMode == MODE_DRAWING) {
            saveDrawnImage();
        } else if (mMode == MODE_CROPPING) {
            startCrop(false);
            mActionDialog.show();
        } else {
            setResult(RESULT_OK);
            finish();
            ParametersReflector.overridePendingTransition(Crop.this, 0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    private void license() {
    }

    /**
     * Removes the original capture file; any exception is ignored.
     */
    public void deleteScreenshot() {
        try {
            File f = new File(mBitmapPath);
            f.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Writes six lines of build information at the top left. Each line is drawn in white fill and
     * then as a black outline at the same spot, so it stays readable on any background.
     */
    private void overlayPhoneInformation(Canvas canvas) {
        final Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(42);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);

        final Paint textPaintOutline = new Paint();
        textPaintOutline.setAntiAlias(true);
        textPaintOutline.setTextSize(42);
        textPaintOutline.setColor(Color.BLACK);
        textPaintOutline.setStyle(Paint.Style.STROKE);
        textPaintOutline.setStrokeWidth(1);

        // The kernel line falls back to "Unknown" when the os.version property is missing.
        final String[] information = new String[] {"Device: " + Build.DEVICE, "Model: " + Build.MODEL, "Product: " + Build.PRODUCT, "Manufacturer: " + ParametersReflector.MANUFACTURER(),
                        "Firmware: " + Build.VERSION.RELEASE, "Kernel: " + (System.getProperty("os.version") == null ? "Unknown" : System.getProperty("os.version"))}; 

        for (int i = 0; i < information.length; i++) {
            // Lines are spaced by the 42-pixel text size, so the baselines fall at 42, 84 and so
            // on down to 252, all 20 pixels from the left edge.
            canvas.drawText(information[i], 20, textPaint.getTextSize() * (i + 1), textPaint);
            canvas.drawText(information[i], 20, textPaint.getTextSize() * (i + 1), textPaintOutline);
        }
    }
}
