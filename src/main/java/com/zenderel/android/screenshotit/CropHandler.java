package com.zenderel.android.screenshotit;

import android.os.Handler;

import com.zenderel.android.screenshotit.activities.Crop;

/**
 * Handler that Crop creates and keeps. No messages are sent to it, so it only holds its screen.
 */
public class CropHandler extends Handler {
	private final Crop mCrop;

	public CropHandler(Crop crop) {
		mCrop = crop;
	}
}
