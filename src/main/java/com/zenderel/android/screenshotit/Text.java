package com.zenderel.android.screenshotit;

// SKELETON: to be written (issue 5)
public class Text {
	public float mX;
	public float mY;
	public String mText;
	public int mColor;
	public float mSize;
}
