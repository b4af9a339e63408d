package com.zenderel.android.screenshotit;

// SKELETON: to be written (issue 5)
public class Point {
	public float mX;
	public float mY;
	public boolean mEndPoint;
	public int mColor;
	public float mWidth;
}
