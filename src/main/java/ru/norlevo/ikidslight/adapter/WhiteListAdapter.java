/*
 * Shows a list of Package entries, each as a row with its name and a delete button. Pressing
 * delete opens a confirmation dialog through removeSite. Confirming removes the entry, marks it
 * deleted, passes it to PackageHelper.delPackage and redraws. When the context is a FolderActivity
 * on its web button page, the folder at the same index is removed too. addSite and update change
 * the list and redraw.
 */
package ru.norlevo.ikidslight.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.ObjectFragment;

public class WhiteListAdapter extends BaseAdapter {

    private List<Package> mWhiteList;
    private Context mContext;

    public WhiteListAdapter(Context context, List<Package> whiteList) {

        mWhiteList = whiteList;
        mContext = context;
    }

    public void addSite(Package site) {
        mWhiteList.add(site);
        notifyDataSetChanged();
    }

    public void update(List<Package> whiteList) {
        mWhiteList = whiteList;
        notifyDataSetChanged();
    }

    /**
     * ind is the row position taken from the holder when delete was pressed. text is added to the
     * confirmation message so the dialog names the entry.
     */
    public void removeSite(final int ind, String text) {

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext)
                .setMessage(
                        mContext.getResources()
                                .getString(
                                        R.string.white_list_comfirm_del_popup_text)
                                + text)
                .setTitle(R.string.white_list_comfirm_del_popup_title)
                .setPositiveButton(
                        mContext.getResources().getString(
                                R.string.del_folder_popup_del_btn_text),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // remove returns the entry, so it can be flagged as deleted and
                                // passed to PackageHelper after it has left the list.
                                Package pack = mWhiteList.remove(ind);
                                pack.setIsDeleted(1);
                                PackageHelper.delPackage(pack);
                                notifyDataSetChanged();
                                // A folder is removed as well only on the FolderActivity page
                                // whose index equals ObjectFragment.WEB_BTN, at the same index as
                                // the deleted entry.
                                if (mContext instanceof FolderActivity
                                        && ((FolderActivity) mContext)
                                        .getIndex() == ObjectFragment.WEB_BTN) {
                                    ((FolderActivity) mContext).removeFolder(ind);
                                }

                            }
                        })
                .setNegativeButton(
                        mContext.getResources().getString(
                                R.string.del_folder_popup_cancel_btn_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setCancelable(true);
        dlgAlert.create().show();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder holder;
        // A new row is inflated and its views are looked up once; the holder is kept in the view's
        // tag so that recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.white_list_item, null);
            holder = new ViewHolder();
            holder.site = (TextView) view.findViewById(R.id.site_url);
            holder.del = (Button) view
                    .findViewById(R.id.white_list_item_del_btn);
            // The listener is attached once per inflated row and reads the holder at click time.
            // After recycling, it therefore acts on the position and name the row shows now.
            holder.del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    removeSite(holder.itemNum, holder.text);
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // This runs for new and recycled rows alike; for example, a row reused for position 3 gets
        // itemNum 3 and that entry's name.
        holder.itemNum = position;
        holder.site.setText(mWhiteList.get(position).getName());
        holder.text = mWhiteList.get(position).getName();
        return view;
    }

    @Override
    public int getCount() {
        return mWhiteList == null ? 0 : mWhiteList.size();
    }

    class ViewHolder {
        int itemNum;
        Button del;
        TextView site;
        String text;
    }

    /**
     * Unlike removeSite, this removes at once, with no dialog and no PackageHelper call;
     * out-of-range indexes are ignored.
     */
    public void removeItem(int position) {
        if (position < mWhiteList.size() && position >= 0) {
            mWhiteList.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
