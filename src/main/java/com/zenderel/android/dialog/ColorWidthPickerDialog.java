package com.zenderel.android.dialog;

import android.app.Dialog;
import android.content.Context;

// SKELETON: to be written (issue 5)
public class ColorWidthPickerDialog extends Dialog {
	public interface OnColorChangedListener { void colorChanged(int color); }
	public interface OnLineChangedListener { void lineChanged(int width); }
	public ColorWidthPickerDialog(Context context, OnColorChangedListener c, OnLineChangedListener l, int color, int width) { super(context); }
}
