package com.zenderel.android.screenshotit.views;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

// SKELETON: to be written (issue 5)
public class HighlightView {
	public HighlightView(CropImageView view) { }
	public void setup(Matrix m, Rect imageRect, RectF cropRect, int displayHeight) { }
	public Rect getCropRect() { return new Rect(); }
	public void setFocus(boolean f) { }
}
