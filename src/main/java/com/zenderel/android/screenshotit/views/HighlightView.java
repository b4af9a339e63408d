package com.zenderel.android.screenshotit.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.zenderel.android.screenshotitfull.R;

/**
 * Crop box shown over a CropImageView. The box is kept in image pixels and mapped to the view
 * through a copy of the view's image matrix for drawing and hit tests.
 */
public class HighlightView {
	static final int GROW_NONE = 0;
	static final int GROW_LEFT_EDGE = 1;
	static final int GROW_RIGHT_EDGE = 2;
	static final int GROW_TOP_EDGE = 4;
	static final int GROW_BOTTOM_EDGE = 8;
	static final int MOVE = 16;

	// Smallest box side in image pixels
	private static final float MIN_SIZE = 25F;

	private final CropImageView mView;
	final Matrix mMatrix = new Matrix();
	private final RectF mImageRect = new RectF();
	private final RectF mCropRect = new RectF();
	private boolean mIsFocused;
	// Distance in view pixels within which a touch grabs an edge
	private float mHysteresis;
	private final Drawable mResizeWidth;
	private final Drawable mResizeHeight;
	private final Paint mDimPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(CropImageView view) {
		mView = view;
		mResizeWidth = view.getResources().getDrawable(R.drawable.camera_crop_width);
		mResizeHeight = view.getResources().getDrawable(R.drawable.camera_crop_height);
		mDimPaint.setColor(0x88000000);
		mOutlinePaint.setColor(0xFFFF8A00);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setAntiAlias(true);
	}

	/**
	 * The edge grab distance is a twentieth of the display height.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, int displayHeight) {
		mMatrix.set(m);
		mImageRect.set(imageRect);
		mCropRect.set(cropRect);
		mHysteresis = displayHeight / 20F;
	}

	public Rect getCropRect() {
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right,
				(int) mCropRect.bottom);
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	private RectF viewRect() {
		final RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return r;
	}

	void draw(Canvas canvas) {
		final RectF r = viewRect();
		final int w = mView.getWidth();
		final int h = mView.getHeight();
		canvas.drawRect(0, 0, w, r.top, mDimPaint);
		canvas.drawRect(0, r.bottom, w, h, mDimPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mDimPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, mDimPaint);
		canvas.drawRect(r, mOutlinePaint);
		if (mIsFocused) {
			final int cx = (int) r.centerX();
			final int cy = (int) r.centerY();
			drawHandle(canvas, mResizeWidth, (int) r.left, cy);
			drawHandle(canvas, mResizeWidth, (int) r.right, cy);
			drawHandle(canvas, mResizeHeight, cx, (int) r.top);
			drawHandle(canvas, mResizeHeight, cx, (int) r.bottom);
		}
	}

	private void drawHandle(Canvas canvas, Drawable d, int x, int y) {
		final int hw = d.getIntrinsicWidth() / 2;
		final int hh = d.getIntrinsicHeight() / 2;
		d.setBounds(x - hw, y - hh, x + hw, y + hh);
		d.draw(canvas);
	}

	/**
	 * Returns the edges near the view point (x, y), MOVE inside the box away from the edges, or
	 * GROW_NONE.
	 */
	int getHit(float x, float y) {
		final RectF r = viewRect();
		final boolean vertical = y >= r.top - mHysteresis && y < r.bottom + mHysteresis;
		final boolean horizontal = x >= r.left - mHysteresis && x < r.right + mHysteresis;
		int hit = GROW_NONE;
		if (vertical && Math.abs(r.left - x) < mHysteresis) {
			hit |= GROW_LEFT_EDGE;
		}
		if (vertical && Math.abs(r.right - x) < mHysteresis) {
			hit |= GROW_RIGHT_EDGE;
		}
		if (horizontal && Math.abs(r.top - y) < mHysteresis) {
			hit |= GROW_TOP_EDGE;
		}
		if (horizontal && Math.abs(r.bottom - y) < mHysteresis) {
			hit |= GROW_BOTTOM_EDGE;
		}
		if (hit == GROW_NONE && r.contains(x, y)) {
			hit = MOVE;
		}
		return hit;
	}

	/**
	 * Moves the box or the grabbed edges by a view distance, kept inside the image and no smaller
	 * than MIN_SIZE.
	 */
	void handleMotion(int edge, float dx, float dy) {
		final float[] d = new float[] {dx, dy};
		final Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		inverse.mapVectors(d);
		final RectF r = mCropRect;
		if (edge == MOVE) {
			r.offset(Math.max(mImageRect.left - r.left, Math.min(d[0], mImageRect.right - r.right)),
					Math.max(mImageRect.top - r.top, Math.min(d[1], mImageRect.bottom - r.bottom)));
		} else {
			if ((edge & GROW_LEFT_EDGE) != 0) {
				r.left = Math.max(mImageRect.left, Math.min(r.left + d[0], r.right - MIN_SIZE));
			}
			if ((edge & GROW_RIGHT_EDGE) != 0) {
				r.right = Math.min(mImageRect.right, Math.max(r.right + d[0], r.left + MIN_SIZE));
			}
			if ((edge & GROW_TOP_EDGE) != 0) {
				r.top = Math.max(mImageRect.top, Math.min(r.top + d[1], r.bottom - MIN_SIZE));
			}
			if ((edge & GROW_BOTTOM_EDGE) != 0) {
				r.bottom = Math.min(mImageRect.bottom, Math.max(r.bottom + d[1], r.top + MIN_SIZE));
			}
		}
		mView.invalidate();
	}
}
