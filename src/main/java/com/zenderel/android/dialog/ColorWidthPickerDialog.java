/*
 * Shows a list of colors from a typed array and a list of line widths from an int array, each
 * boxed into an Integer[] for an ArrayAdapter. The initial color and width choose the rows to
 * check. A click on either list overwrites mColor or mWidth, and rowView greys the row that its
 * list reports as checked. OK calls both listeners with the current pair and dismisses; Cancel
 * dismisses without calling either.
 */
package com.zenderel.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenderel.android.screenshotitfull.R;

import java.util.Arrays;

/**
 * Lets the user pick a drawing color from R.array.colors and a line width from R.array.lines.
 * The lists start at the given color and width; OK hands the chosen ones to the listeners.
 */
public class ColorWidthPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public interface OnLineChangedListener {
		void lineChanged(int width);
	}

	private final OnColorChangedListener mColorListener;
	private final OnLineChangedListener mLineListener;
	private int mColor;
	private int mWidth;

	public ColorWidthPickerDialog(Context context, OnColorChangedListener colorListener,
			OnLineChangedListener lineListener, int initialColor, int initialWidth) {
		super(context);
		mColorListener = colorListener;
		mLineListener = lineListener;
		mColor = initialColor;
		mWidth = initialWidth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_width_picker);

		final TypedArray colorArray = getContext().getResources().obtainTypedArray(R.array.colors);
		// Boxed values let Arrays.asList(colors).indexOf(mColor) below compare by value; an entry
		// that is not a color is read as 0.
		final Integer[] colors = new Integer[colorArray.length()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = colorArray.getColor(i, 0);
		}
		// The values are already copied into colors, so the typed array can go back to the pool
		// here.
		colorArray.recycle();
		final int[] lineArray = getContext().getResources().getIntArray(R.array.lines);
		final Integer[] lines = new Integer[lineArray.length];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lineArray[i];
		}

		final ListView colorList = (ListView) findViewById(R.id.colors);
		colorList.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.color_elem, colors) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View row = rowView(R.layout.color_elem, position, convertView, parent);
				row.findViewById(R.id.color).setBackgroundColor(getItem(position));
				return row;
			}
		});
		final ListView lineList = (ListView) findViewById(R.id.lines);
		lineList.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.line_elem, lines) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View row = rowView(R.layout.line_elem, position, convertView, parent);
				final View line = row.findViewById(R.id.line);
				// The width becomes the bar's height in pixels, so a width of 4 draws a 4 px bar;
				// requestLayout makes the changed LayoutParams take effect.
				line.getLayoutParams().height = getItem(position);
				line.requestLayout();
				return row;
			}
		});
		// indexOf gives -1 when the initial value is not in the list, e.g. width 7 against widths
		// 2, 4 and 8; select then checks no row, and mWidth stays 7 until a row is clicked.
		select(colorList, Arrays.asList(colors).indexOf(mColor));
		select(lineList, Arrays.asList(lines).indexOf(mWidth));

		final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// One listener serves both lists, so the list's identity decides which field the
				// clicked position updates.
				if (parent == colorList) {
					mColor = colors[position];
				} else {
					mWidth = lines[position];
				}
				// Redraws the rows so the chosen one is marked
				((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
			}
		};
		colorList.setOnItemClickListener(clickListener);
		lineList.setOnItemClickListener(clickListener);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both listeners are called on every OK, even when neither value changed.
				mColorListener.colorChanged(mColor);
				mLineListener.lineChanged(mWidth);
				dismiss();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * rowView greys the checked row, and setSelection scrolls it into view; a negative position,
	 * from a value not in the list, is ignored.
	 */
	private void select(ListView list, int position) {
		if (position >= 0) {
			list.setItemChecked(position, true);
			list.setSelection(position);
		}
	}

	/**
	 * Row of a list, with the checked row marked by a grey background.
	 */
	private View rowView(int layout, int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: getLayoutInflater().inflate(layout, parent, false);
		// Reused rows keep their old background, so it is set on every call; with nothing checked
		// the list reports -1 and no row is grey.
		row.setBackgroundColor(((ListView) parent).getCheckedItemPosition() == position ? Color.GRAY : Color.TRANSPARENT);
		return row;
	}
}
