package com.zenderel.android.screenshotit;

/**
 * One placed text: its left baseline point in view coordinates, its text, color and size.
 */
public class Text {
	public float mX;
	public float mY;
	public String mText;
	public int mColor;
	public float mSize;
}
