package com.zenderel.android.screenshotit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenderel.android.screenshotit.Point;
import com.zenderel.android.screenshotit.Text;

import java.util.ArrayList;

// SKELETON: to be written (issue 5)
public class CropImageView extends ImageView {
	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	public CropImageView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void clear() { }
	public void setImageBitmapResetBase(Bitmap bitmap, boolean reset) { setImageBitmap(bitmap); }
	public float getScale() { return 1F; }
	public void center(boolean horizontal, boolean vertical) { }
	public void add(HighlightView hv) { mHighlightViews.add(hv); }
	public void setDrawMode(int mode) { }
	public int getDrawMode() { return 0; }
	public void setEditDummy(EditText e) { }
	public void setOverlayPhoneInfo(boolean b) { }
	public ArrayList<Point> getPoints() { return new ArrayList<Point>(); }
	public void clearPoints() { }
	public ArrayList<Text> getTexts() { return new ArrayList<Text>(); }
	public void clearTexts() { }
	public void setLineColor(int c) { }
	public int getLineColor() { return 0; }
	public void setLineWidth(int w) { }
	public int getLineWidth() { return 0; }
}
