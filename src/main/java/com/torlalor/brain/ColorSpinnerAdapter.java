/*
 * Builds the views for a color-picker spinner. In colors-only mode each position is mapped through
 * Item.sortOrderAt over the colors array, and Item.colorForIndex turns that result into a tint.
 * Otherwise position 0 is an extra no-category entry drawn in theme colors, and every later
 * position is shifted down by one. getView and getDropDownView both go through createView and
 * differ only in the layout and the child id that receives the color.
 */
package com.torlalor.brain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

class ColorSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private Context context;
	private boolean colorsOnly;
	private int[] colors;
	/**
	 * Theme colors read once in the constructor. They are used for the no-category entry and for
	 * any position whose color lookup returns -1.
	 */
	private int noCategoryBackground;
	private int noCategoryText;

	public ColorSpinnerAdapter(Context context, boolean colorsOnly, int[] colors) {

		super();
		this.context = context;
		this.colorsOnly = colorsOnly;
		this.colors = colors;
		noCategoryBackground = BrainUtils.getThemeColor(context, R.attr.clrNoCat);
		noCategoryText = BrainUtils.getThemeColor(context, R.attr.clrNoCatText);
	}

	@Override
	public int getCount() {
		if(colorsOnly){
			return Item.COLOR_COUNT;
		}else {
			// In category mode the no-category entry takes position 0, which leaves positions 1 to
			// 14 for colors.
			return 15;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		if(colorsOnly){
			return position;
		}else {
			// Shifts ids so the no-category entry gets -1 and position 1 gets 0, matching the
			// position - 1 that createView uses for the color lookup.
			return position - 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With idColor 0 only a layout whose root is an ImageView gets tinted.
		return createView(position, parent, R.layout.color_spinner_item, 0, 0);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, parent, R.layout.color_spinner_view, R.id.ivColor, 0);
	}

	private View createView(int position, ViewGroup parent, int layout, int idColor, int idUpDown) {

		View v = LayoutInflater.from(context)
			.inflate(layout, parent, false);

		ImageView colorImageView = null; // an image view used to set a color
		TextView colorTextView = null; // a text view used to set a color
		ImageView ivUpDown = null; // optional up/down overlay

		// The root is the image target when it is an ImageView; a child found through idColor
		// replaces it.
		if (v instanceof ImageView) {
			colorImageView = (ImageView) v;
		}
		if (idColor != 0) {
			View colorView = v.findViewById(idColor);
			if (colorView instanceof ImageView) {
				colorImageView = (ImageView) colorView;
			}
			else if (colorView instanceof TextView) {
				colorTextView = (TextView) colorView;
			}
		}
		if (idUpDown != 0) {
			ivUpDown = (ImageView) v.findViewById(idUpDown);
		}

		if (colorsOnly) {

			if (colorImageView == null){
				// Only ImageView is supported when no cat
				return v;
			}
			// A -1 from colorForIndex leaves the view untinted.
			int iColor = Item.sortOrderAt(position, colors);

			iColor = Item.colorForIndex(iColor, null);
			if (iColor != -1)
				colorImageView.setColorFilter(iColor);
		}
		else {

			if (position == 0) // No category
			{
				// No category - up
				if (colorImageView != null) {
					colorImageView.setColorFilter(noCategoryBackground);
				}
				if (colorTextView == null) {
					return v;
				}
				colorTextView.setBackgroundColor(noCategoryBackground);
				colorTextView.setTextColor(noCategoryText);

				if (ivUpDown == null) {
					return v;
				}
				ivUpDown.setImageResource(R.drawable.overlay_up);
				ivUpDown.setVisibility(View.VISIBLE);
				return v; // Done
			}

			// Color positions start at 1 in this mode, so position 1 is looked up as sort index 0.
			int iColor = Item.sortOrderAt(position - 1, colors);

			iColor = Item.colorForIndex(iColor, null);
			if (iColor != -1) {
				if (colorImageView != null) {
					colorImageView.setColorFilter(iColor);
				}
				if (colorTextView != null) {
					colorTextView.setBackgroundColor(iColor);
				}
				return v; // Finished here
			}

			// Down for others
			if (colorImageView != null) {
				colorImageView.setColorFilter(noCategoryBackground);
			}
			if (colorTextView == null) {
				return v;
			}
			colorTextView.setBackgroundColor(noCategoryBackground);
			colorTextView.setTextColor(noCategoryText);
			if (ivUpDown == null) {
				return v;
			}
			ivUpDown.setImageResource(R.drawable.overlay_down);
			ivUpDown.setVisibility(View.VISIBLE);
		}

		return v;
	}
}
