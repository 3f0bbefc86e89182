/*
 * A dialog lists the allowed websites, stored as packages in the web category, and opens a tapped
 * site in the browser activity. initWhiteList merges the site names listed in the def_packages
 * resource at index WEB_BTN into the stored list through PackageHelper. It then keeps only entries
 * that are not deleted and belong to that category, in the static mWhiteList that the adapter and
 * the click handler share. showPopup refreshes the live dialog for the same context and builds a
 * new one otherwise. Dismiss and cancel both clear mInstance.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.adapter.WhiteListAdapter;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class WhiteListPopup extends Dialog implements BaseDialogInterface {
    private static WhiteListPopup mInstance;
    /**
     * Static; initWhiteList reads resources through it, so a dialog must have been constructed at
     * least once before initWhiteList is called.
     */
    private static Context mContext;
    private RelativeLayout mBackground;
    private Toast mPopupMessage;
    private ListView mWhiteListView;
    /**
     * Shared list the adapter shows and item clicks index into; initWhiteList replaces it with a
     * new list each time.
     */
    private static List<Package> mWhiteList;
    private WhiteListAdapter mAdapter;

    public WhiteListAdapter getAdapter() {
        return mAdapter;
    }

    public static WhiteListPopup getInstance() {
        return mInstance;
    }

    /**
     * Only forgets the reference and does not dismiss anything; the next showPopup builds a new
     * dialog.
     */
    public static void dropInstance() {
        mInstance = null;
    }

    public void showPopupMessage(int id) {
        mPopupMessage.setText(id);
        mPopupMessage.show();
    }

    /**
     * Public, unlike the other popups' constructors, but it still registers itself as mInstance,
     * so direct construction also replaces the tracked dialog.
     */
    public WhiteListPopup(final Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.white_list_popup);
        mInstance = this;
        if (mPopupMessage == null) {
            mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
            mPopupMessage.setDuration(Toast.LENGTH_LONG);
        }
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mInstance = null;
                mPopupMessage.cancel();
            }
        });
        initElements();
        initListeners();

        mWhiteListView = (ListView) findViewById(R.id.whiteListView);
        final ImageButton closeBtn = (ImageButton) findViewById(R.id.add_app_popup_close_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button addSiteBtn = (Button) findViewById(R.id.add_app_popup_add_site_btn);
        addSiteBtn.setOnClickListener(new View.OnClickListener() {
            // The context must be a BaseActivity; any other context makes this cast fail when the
            // button is pressed.
            @Override
            public void onClick(View v) {
                ((BaseActivity)context).showAddSitePopup();
            }
        });

        // The list must be built before the adapter, which receives mWhiteList.
        initWhiteList();
        mAdapter = new WhiteListAdapter(context, mWhiteList);
        mWhiteListView.setAdapter(mAdapter);

        mWhiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int ind, long id) {
                BrowserActivity.disposeLastUrl();
                // Implicit intent with a custom action; the site name goes in the "url" extra.
                // REORDER_TO_FRONT brings a running browser activity forward instead of stacking a
                // new one.
                final Intent intent = new Intent("android.intent.action.BROWSERACTIVITY");
                intent.putExtra("url", mWhiteList.get(ind).getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(intent);
            }
        });
    }

    public static void initWhiteList() {
        List<Package> whiteList;
        whiteList = PackageHelper.getWhiteList();
        Resources res = mContext.getResources();
        // def_packages is an array of references to string arrays; the entry at WEB_BTN holds the
        // default site names. getResourceId returns 0 when that entry is not a reference.
        TypedArray ta = res.obtainTypedArray(R.array.def_packages);
        int n = ta.length();
        String[][] array = new String[n][];
        int id = ta.getResourceId(ObjectFragment.WEB_BTN, 0);
        if (id > 0) {
            array[0] = res.getStringArray(id);
        }
        ta.recycle();
        // Category id of the web button; added sites are stored with it and the final list is
        // filtered by it.
        int category = MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId();

        // Default sites not already stored, matched by name, are added with the web category. The
        // list is then reread so the additions appear.
        if (array[0] != null) {  //add sites to white list from application resource
            ArrayList<String> packNames = new ArrayList<String>();
            if (whiteList.size() != 0) {
                for (Package pack : whiteList) {
                    packNames.add(pack.getName());
                }
            }
            for (String packName : array[0]) {
                if (!packNames.contains(packName)) {
                    PackageHelper.addPackage(new Package(packName, category));
                }
            }
            whiteList = PackageHelper.getAllowedPackageList(category);
        }
        mWhiteList = new ArrayList<Package>();
        if (whiteList != null){
            for (Package pack : whiteList) {
                // Entries marked deleted or stored under another category are left out of the
                // shown list.
                if (pack.getIsDeleted() == 0 && pack.getCategory_id() == category) {
                    mWhiteList.add(pack);
                }
            }
        }

    }

    public static void showPopup(Context context) {
        if (mInstance == null) {
            new WhiteListPopup(context);
        } else {
            if (!mContext.equals(context)) {
                new WhiteListPopup(context);
            } else {
                // For the same context the live dialog is kept; its list is rebuilt and pushed to
                // the adapter, because initWhiteList creates a new list object.
                initWhiteList();
                mInstance.getAdapter().update(mWhiteList);
            }
        }
        mInstance.show();

    }

    /**
     * Back press closes the dialog and drops the tracked instance. The next showPopup then builds
     * a new dialog.
     */
    @Override
    public void cancel() {
        mInstance = null;
        super.cancel();
    }

    public void addSite(final Package pack) {
        // Hands the site to the adapter only; mWhiteList itself is not changed here.
        mAdapter.addSite(pack);
    }

    public void initElements() {
        mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
        if (mBackground != null) {
            mBackground.setBackgroundResource(R.drawable.bg);
        }


    }

    public void initListeners() {
    }

}
