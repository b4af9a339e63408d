package com.zenderel.android.screenshotit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenderel.android.screenshotit.ParametersReflector;
import com.zenderel.android.screenshotit.Point;
import com.zenderel.android.screenshotit.Text;
import com.zenderel.android.screenshotit.activities.Crop;

import java.util.ArrayList;

/**
 * Image view for Crop: shows the bitmap fitted to the view and centred through its image matrix,
 * draws the highlight boxes, the recorded strokes and texts and the optional phone information
 * over it, and turns touches into box moves and resizes or into strokes and texts. Strokes and
 * texts are kept in view coordinates; Crop maps them back to the bitmap with the inverted image
 * matrix.
 */
public class CropImageView extends ImageView {
	// Text size of a placed text, used as is when Crop draws it into the bitmap
	private static final float TEXT_SIZE = 42F;

	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();

	private Bitmap mBitmap;
	private final ArrayList<Point> mPoints = new ArrayList<Point>();
	private final ArrayList<Text> mTexts = new ArrayList<Text>();
	// 0 draws lines, 1 places texts
	private int mDrawMode;
	private int mLineColor = Color.RED;
	private int mLineWidth = 5;
	private boolean mOverlayPhoneInfo;
	private EditText mEditDummy;
	// Text that the edit dummy's typing goes to
	private Text mText;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Touch state of a highlight gesture
	private HighlightView mMotionHighlight;
	private int mMotionEdge;
	private boolean mMoved;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;

	private final TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mText != null) {
				mText.mText = s.toString();
				invalidate();
			}
		}
	};

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void clear() {
		setImageBitmapResetBase(null, true);
	}

	/**
	 * Shows the bitmap; with reset the image matrix fits it to the view and centres it.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (reset) {
			fit();
		}
	}

	private void fit() {
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			final float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
					(float) getHeight() / mBitmap.getHeight());
			final Matrix m = new Matrix();
			m.setScale(scale, scale);
			setImageMatrix(m);
			center(true, true);
		}
	}

	/**
	 * Scale of the picture on screen.
	 */
	public float getScale() {
		final float[] values = new float[9];
		getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Moves the picture to the middle of the view along the asked axes.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmap != null) {
			final Matrix m = new Matrix(getImageMatrix());
			final RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			m.mapRect(r);
			m.postTranslate(horizontal ? (getWidth() - r.width()) / 2 - r.left : 0,
					vertical ? (getHeight() - r.height()) / 2 - r.top : 0);
			setImageMatrix(m);
		}
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	/**
	 * Refits the picture when the view gets its size, and the boxes with it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fit();
			for (HighlightView hv : mHighlightViews) {
				hv.mMatrix.set(getImageMatrix());
			}
		}
	}

	public void setDrawMode(int mode) {
		mDrawMode = mode;
		mText = null;
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public int getDrawMode() {
		return mDrawMode;
	}

	public void setEditDummy(EditText e) {
		if (mEditDummy != null) {
			mEditDummy.removeTextChangedListener(mWatcher);
		}
		mEditDummy = e;
		mEditDummy.addTextChangedListener(mWatcher);
	}

	public void setOverlayPhoneInfo(boolean overlay) {
		mOverlayPhoneInfo = overlay;
		invalidate();
	}

	public ArrayList<Point> getPoints() {
		return mPoints;
	}

	public void clearPoints() {
		mPoints.clear();
		invalidate();
	}

	public ArrayList<Text> getTexts() {
		return mTexts;
	}

	public void clearTexts() {
		mTexts.clear();
		invalidate();
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public int getLineColor() {
		return mLineColor;
	}

	public void setLineWidth(int width) {
		mLineWidth = Math.min(width, Crop.MAX_LINE_WIDTH);
	}

	public int getLineWidth() {
		return mLineWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getAction();
		if (!mHighlightViews.isEmpty()) {
			if (action == MotionEvent.ACTION_DOWN) {
				mMotionHighlight = null;
				mMoved = false;
				mDownX = x;
				mDownY = y;
				for (HighlightView hv : mHighlightViews) {
					mMotionEdge = hv.getHit(x, y);
					if (mMotionEdge != HighlightView.GROW_NONE) {
						mMotionHighlight = hv;
						break;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && mMotionHighlight != null) {
				// A drag starts once the finger leaves the touch slop
				if (mMoved || Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext())
						.getScaledTouchSlop()) {
					mMotionHighlight.handleMotion(mMotionEdge, x - mLastX, y - mLastY);
					mMoved = true;
				} else {
					return true;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				if (mMotionHighlight != null && mMotionEdge == HighlightView.MOVE && !mMoved) {
					((Crop) getContext()).onSaveClicked();
				}
				mMotionHighlight = null;
			}
		} else if (mDrawMode == 0) {
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				final Point p = new Point();
				p.mX = x;
				p.mY = y;
				p.mEndPoint = action == MotionEvent.ACTION_DOWN;
				p.mColor = mLineColor;
				p.mWidth = mLineWidth;
				mPoints.add(p);
				invalidate();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			mText = new Text();
			mText.mX = x;
			mText.mY = y;
			mText.mColor = mLineColor;
			mText.mSize = TEXT_SIZE;
			mTexts.add(mText);
			mEditDummy.setText("");
			mEditDummy.requestFocus();
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(mEditDummy, InputMethodManager.SHOW_FORCED);
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews) {
			hv.draw(canvas);
		}

		// Strokes as Crop draws them into the bitmap: a dot at each point, lines between
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		Point last = null;
		for (Point p : mPoints) {
			if (p.mEndPoint) {
				last = p;
			}
			mPaint.setColor(p.mColor);
			mPaint.setStrokeWidth(last.mWidth);
			canvas.drawLine(last.mX, last.mY, p.mX, p.mY, mPaint);
			mPaint.setStrokeWidth(0F);
			canvas.drawCircle(p.mX, p.mY, last.mWidth / 2, mPaint);
			last = p;
		}
		for (Text t : mTexts) {
			mPaint.setColor(t.mColor);
			mPaint.setTextSize(t.mSize);
			canvas.drawText(t.mText, t.mX, t.mY, mPaint);
		}

		// The phone information that a save adds, placed on the picture as the save places it
		if (mOverlayPhoneInfo) {
			canvas.save();
			canvas.concat(getImageMatrix());
			final String[] information = new String[] {"Device: " + Build.DEVICE, "Model: " + Build.MODEL,
					"Product: " + Build.PRODUCT, "Manufacturer: " + ParametersReflector.MANUFACTURER(),
					"Firmware: " + Build.VERSION.RELEASE, "Kernel: " + (System.getProperty("os.version") == null
							? "Unknown" : System.getProperty("os.version"))};
			mPaint.setTextSize(42);
			for (int i = 0; i < information.length; i++) {
				mPaint.setColor(Color.WHITE);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawText(information[i], 20, 42 * (i + 1), mPaint);
				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(1);
				canvas.drawText(information[i], 20, 42 * (i + 1), mPaint);
			}
			canvas.restore();
		}
	}
}
