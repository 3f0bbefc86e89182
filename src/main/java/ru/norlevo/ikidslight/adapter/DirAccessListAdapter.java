/*
 * Shows a list of Category objects as DirAccessListItem rows, building a row for a new position
 * and refreshing a recycled one with update. The adapter keeps the caller's own list object.
 * removeItem ignores out-of-range indexes, and otherwise deletes the category from that shared
 * list and redraws.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.norlevo.ikidslight.ScreenElements.DirAccessListItem;
import ru.norlevo.ikidslight.data.Category;

public class DirAccessListAdapter extends BaseAdapter {

    private ArrayList<Category> items;
    private Context mContext;

    public DirAccessListAdapter(Context cont, ArrayList<Category> cats) {
        items = cats;
        mContext = cont;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast expects every recycled view to be a DirAccessListItem, the only row type this
        // adapter returns.
        DirAccessListItem dirItem = (DirAccessListItem) convertView;

        if (dirItem == null) {
            dirItem = new DirAccessListItem(mContext, items.get(position));
        } else {
            dirItem.update(items.get(position));
        }

        return dirItem;
    }

    @Override
    public int getCount() {
        // A null category list shows zero rows.
        return items == null ? 0 : items.size();
    }


    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        View view;
    }

    public void removeItem(int position) {
        // For example, with 3 categories, positions 0 to 2 are removed and 3 or -1 are ignored.
        if (position < items.size() && position >= 0) {
            items.remove(position);
            notifyDataSetChanged();
        }

    }
}
