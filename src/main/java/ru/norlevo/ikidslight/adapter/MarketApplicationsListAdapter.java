/*
 * Hands out ready-made views, one per position, and ignores any recycled view, so each row keeps
 * its own view object. renewButtons swaps the list but does not notify the list view, so the
 * caller must ask for the redraw.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MarketApplicationsListAdapter extends BaseAdapter {

	private ArrayList<View> mAppButtons;

	public MarketApplicationsListAdapter(Context context,
			ArrayList<View> appButtons) {

		mAppButtons = appButtons;
	}

	public void renewButtons(ArrayList<View> buttons) {
		mAppButtons = buttons;

	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mAppButtons == null ? null: mAppButtons.get(position);
	}

	@Override
	public int getCount() {
		return mAppButtons == null ? 0 : mAppButtons.size();
	}

}
