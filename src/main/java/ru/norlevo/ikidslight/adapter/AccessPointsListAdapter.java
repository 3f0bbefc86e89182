/*
 * Shows Wi-Fi scan results as AccessPointsListItem rows. The owner passes the first scan list and
 * the WifiManager at construction and passes later scan lists to update, which swaps the list and
 * asks the attached list view to redraw. getView then either builds a row for a position or feeds
 * that position's scan result to a recycled row.
 */
package ru.norlevo.ikidslight.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.norlevo.ikidslight.ScreenElements.AccessPointsListItem;

public class AccessPointsListAdapter extends BaseAdapter {

    private List<ScanResult> items;
    private WifiManager wifi;
    private Context mContext;

    public AccessPointsListAdapter(Context cont, List<ScanResult> wifiList, WifiManager wifiManager) {
        items = wifiList;
        mContext = cont;
        wifi = wifiManager;
    }

    public void update(List<ScanResult> wifiList) {
        items = wifiList;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast expects every recycled view to be an AccessPointsListItem, as this adapter only
        // ever returns those.
        AccessPointsListItem apItem = (AccessPointsListItem) convertView;

        if (apItem == null) {
            apItem = new AccessPointsListItem(mContext, wifi, items.get(position));
        }else{
            apItem.update(items.get(position));
        }

        return apItem;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can exist before any scan list arrives.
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
}
