/*
 * Reads three parallel resource arrays once in the constructor and serves them to a list. getView
 * reuses a row when it is given one and only rebinds the flag and the name. getItem hands out the
 * short code for a position.
 */
package ru.norlevo.ikidslight.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;

/**
 * One row per language, in the order of languages_short: the flag from languages_icons and the
 * name from languages (the three arrays are parallel). getItem gives the short code.
 */
public class SelectLanguageAdapter extends BaseAdapter {

	private Activity mActivity;
	private String[] mShortNames;
	private String[] mNames;
	private int[] mFlags;

	public SelectLanguageAdapter(Activity activity) {
		mActivity = activity;

		Resources resources = activity.getResources();
		mShortNames = resources.getStringArray(R.array.languages_short);
		mNames = resources.getStringArray(R.array.languages);

		TypedArray icons = resources.obtainTypedArray(R.array.languages_icons);
		// Sized by languages_short, so the icon array must hold at least as many entries. An entry
		// that is not a resource reference gives id 0.
		mFlags = new int[mShortNames.length];
		for (int i = 0; i < mFlags.length; i++) {
			mFlags[i] = icons.getResourceId(i, 0);
		}
		// The ids are copied into mFlags first, because a recycled TypedArray must not be used
		// again.
		icons.recycle();
	}

	@Override
	public int getCount() {
		return mShortNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mShortNames[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The font is set only when a row is first inflated; a reused row already has it.
		if (row == null) {
			row = mActivity.getLayoutInflater().inflate(R.layout.language_row, parent, false);
			Typeface typeface = IKidsApplication.getApplication(mActivity).getFont();
			((TextView) row.findViewById(R.id.textView)).setTypeface(typeface);
		}

		((ImageView) row.findViewById(R.id.imageView)).setImageResource(mFlags[position]);
		((TextView) row.findViewById(R.id.textView)).setText(mNames[position]);

		return row;
	}
}
