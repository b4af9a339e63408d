package com.zenderel.android.screenshotit;

/**
 * One recorded point of a finger stroke, in view coordinates. The first point of each stroke is
 * an end point, so a new stroke does not join the previous one.
 */
public class Point {
	public float mX;
	public float mY;
	public boolean mEndPoint;
	public int mColor;
	public float mWidth;
}
