/*
 * Gives a list or grid the FolderButton views that were built elsewhere, one per position, and
 * builds none itself. renewButtons swaps the list without telling the list view, so the caller
 * must ask for the redraw. removeItem drops a button by index, ignores out-of-range indexes and
 * does not redraw.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.norlevo.ikidslight.ScreenElements.FolderButton;

public class AppButtonAdapter extends BaseAdapter {

	private ArrayList<FolderButton> mAppButtons;

	public AppButtonAdapter(Context context,
			ArrayList<FolderButton> appButtons, int pageNum) {

		mAppButtons = appButtons;
	}

	public void renewButtons(ArrayList<FolderButton> buttons) {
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

		FolderButton view = (FolderButton) convertView;

		ViewHolder holder = new ViewHolder();

		if (view == null) {
			// On first use the button at this position is handed out as is, and the empty holder
			// is stored as its tag.
			view = mAppButtons.get(position);	
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
			// A recycled button is the list's own button of another position, so the button of this
			// position replaces it.
			view = mAppButtons.get(position);

		}
		
		return view;
	}

	@Override
	public int getCount() {
		// A null list means no buttons are shown.
		return mAppButtons == null ? 0 : mAppButtons.size();
	}

	class ViewHolder {
		FolderButton view;
	}

	public void removeItem(int position) {
		if (position < mAppButtons.size() && position >= 0)
			mAppButtons.remove(position);

	}
}
