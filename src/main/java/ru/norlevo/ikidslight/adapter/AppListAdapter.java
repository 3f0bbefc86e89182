/*
 * Turns a list of application names into AppButton rows, building a button for a new row and
 * renaming a recycled one with renew. removeItem deletes a name by index, ignores out-of-range
 * indexes and redraws. The adapter keeps the caller's own list object, so a removal also shows in
 * the caller's list.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.norlevo.ikidslight.ScreenElements.AppButton;

public class AppListAdapter extends BaseAdapter {

	private List<String> mAppName;
	private Context mContext;

	public AppListAdapter(Context context, List<String> appName) {

		mAppName = appName;
		mContext = context;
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

		AppButton view = (AppButton) convertView;

		ViewHolder holder = new ViewHolder();

		if (view == null) {
			view = new AppButton(mContext, mAppName.get(position));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			// A recycled button is reused by giving it the name at the new position, not by
			// building a new one.
			view.renew(mAppName.get(position));

		}

		return view;
	}

	@Override
	public int getCount() {
		// A null name list shows no buttons.
		return mAppName == null ? 0 : mAppName.size();
	}

	class ViewHolder {
		View view;
	}

	public void removeItem(int position) {
		if (position < mAppName.size() && position >= 0) {
			mAppName.remove(position);
			notifyDataSetChanged();
		}
	}
}
