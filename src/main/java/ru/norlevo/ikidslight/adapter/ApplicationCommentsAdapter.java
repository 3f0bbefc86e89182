/*
 * Hands out views built elsewhere, one per position, returning the stored view as is and ignoring
 * any recycled view. renewButtons swaps in a new list but does not notify the list view, so the
 * caller must ask for the redraw.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ApplicationCommentsAdapter extends BaseAdapter {

    private ArrayList<View> mAppButtons;

    public ApplicationCommentsAdapter(Context context, ArrayList<View> appButtons) {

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
        return mAppButtons == null ? null : mAppButtons.get(position);
    }

    @Override
    public int getCount() {
        // With a null list the count is zero, so the list view asks getView for no rows.
        return mAppButtons == null ? 0 : mAppButtons.size();
    }

}
