package com.zenderel.android.screenshotit;

import android.os.Handler;

import com.zenderel.android.screenshotit.activities.Crop;

// SKELETON: to be written (issue 5)
public class CropHandler extends Handler {
	public CropHandler(Crop crop) { }
}
