/*
 * Shows one page of a paged grid of buttons and decides what a tapped button opens: a video
 * screen, a music popup, a downloaded APK handed to the installer, a browser, an installed app, or
 * a folder screen behind a time lock and password. The host fills the button list through
 * createButtons or addButton, either before or after the view exists. onCreateView wires the grid
 * listeners and builds an adapter over that same list, and addButton and removeButton rebuild the
 * adapter so the grid follows changes. The page number turns a grid position into a global index
 * as position plus page times FOLDER_NUM_ON_SCREEN. Two static fields, shared by every page,
 * record the last tapped download button and folder button.
 */
package ru.norlevo.ikidslight.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.adapter.AppButtonAdapter;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;

/**
 * The lint check is suppressed because the fragment keeps a constructor that takes arguments.
 */
@SuppressLint("ValidFragment")
public class ObjectFragment extends Fragment {

    public static final String OUT_INDEX = "index";
    public static final String OUT_CATEGORY_ID = "category";

    private Context mContext;
    private GridView mAppGridVIew;
    private String mName;
    private ArrayList<FolderButton> mButtons;
    private AppButtonAdapter mAdapter;
    private int mPagenum;
    private ViewGroup rootView;
    /**
     * Cleared on every tap and set only in the download branch, so after any tap it holds either
     * the button being downloaded or null.
     */
    public static FolderButton mCurrentPackageButton = null;
    /**
     * Set only when a folder button is tapped, and left unchanged by taps of any other kind.
     */
    public static FolderButton mCurrentCategoryButton = null;
    private String mInstallPackageName;

    /**
     * Position in MainActivity.getCategories() whose id is compared with the current folder's
     * category to decide whether package buttons open the browser.
     */
    public static int WEB_BTN = 9;

    /**
     * Leaves the context, name and page number unset (null, null and 0).
     */
    public ObjectFragment() {
    }

    public ObjectFragment(Context context, String name, int pagenum) {
        mContext = context;
        mName = name;
        mPagenum = pagenum;
    }

    /**
     * Throws if the list was never supplied or the index is outside it.
     */
    public FolderButton getButton(int index) {
        return mButtons.get(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so that destroyButtons can empty it later.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        mAppGridVIew = (GridView) rootView.findViewById(R.id.folderBtnGridView);

        mAppGridVIew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int ind, long id) {
                mCurrentPackageButton = null;
                // The checks run in a fixed order: type 2, then type 3, then the download flag,
                // then the package flag, and otherwise a folder. A button of type 2 therefore
                // always opens video, even if other flags are set.
                if (mButtons.get(ind).getType() == 2) {
                    // CLEAR_TOP reuses an existing instance of the target activity by finishing
                    // the activities above it, and the button's web link is passed as "url".
                    Intent intent = new Intent("android.intent.action.VIDEOACTIVITY");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", mButtons.get(ind).getWebLink());
                    mContext.startActivity(intent);
                } else if (mButtons.get(ind).getType() == 3) {
                    MusicPlayPopup.showPopup(mContext, mButtons.get(ind).getWebLink(), mButtons.get(ind).getName());
                } else if (mButtons.get(ind).isMailRu()) {
                    mCurrentPackageButton = mButtons.get(ind);
                    // Holds the button's web link, a URL, which becomes the only argument to the
                    // download task.
                    mInstallPackageName = mButtons.get(ind).getWebLink();
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile.execute(mInstallPackageName);
                } else if (mButtons.get(ind).isPackage()) {
                    // Inside the web category, a package button's name is a URL that opens in the
                    // browser. Anywhere else, the name is a package to launch, and its start time
                    // is recorded under the current category first.
                    if (FolderActivity.getCategory() == MainActivity.getCategories().get(WEB_BTN).getId()) {
                        BrowserActivity.disposeLastUrl();
                        Intent intent = new Intent("android.intent.action.BROWSERACTIVITY");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("url", mButtons.get(ind).getName());
                        mContext.startActivity(intent);
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                        HelperUtils.setStartPackageTime(FolderActivity.getCategory(), mButtons.get(ind).getName());
                        PackageHelper.launchApp(mButtons.get(ind).getName(), mContext);
                    }
                } else {
                    Intent intent = null;
                    // With 9 buttons per screen, position 4 on page 2 gives 4 + 2 * 9 = 22.
                    final int index = ind + mPagenum * BaseActivity.FOLDER_NUM_ON_SCREEN;
                    MainActivity.setOpenedFolder(mButtons.get(ind));
                    mCurrentCategoryButton = mButtons.get(ind);
                    // A time-locked folder opens directly only in parent mode. Otherwise the
                    // password popup receives the category id, and nothing is started here.
                    if (HelperUtils.isFolderLockedTime(mButtons.get(ind)) && !MainActivity.getParentMode()) {
                        PasswordPopup.showPopup(mContext, PasswordPopup.OPEN_DIR, mButtons.get(ind).getCatId());
                    } else {
                        // Index -1 starts the browser. Every other index clears
                        // FolderActivity.mPackages and starts the folder screen with the category
                        // id and the global index.
                        switch (index) {
                            case -1:
                                BrowserActivity.disposeLastUrl();
                                intent = new Intent("android.intent.action.BROWSERACTIVITY");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                break;
                            default:
                                FolderActivity.mPackages = null;
                                intent = new Intent("android.intent.action.FOLDERACTIVITY");
                                intent.putExtra(OUT_CATEGORY_ID, mButtons.get(ind).getCatId());
                                intent.putExtra(OUT_INDEX, index);
                                break;
                        }
                        if (intent != null) {
                            ((BaseActivity) mContext).onFolderOpen(mButtons.get(ind).getLockInterval());
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });

        mAppGridVIew.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int ind, long id) {
                // Uses the same global-index formula as a tap. Returning true consumes the long
                // press, so the click listener does not fire as well.
                new RemoveFolderPopup(mContext, mButtons.get(ind).getLabel(),
                        mPagenum * BaseActivity.FOLDER_NUM_ON_SCREEN + ind);
                return true;
            }
        });

        // The adapter shares the mButtons reference, so buttons must be supplied before the view
        // is created for them to appear on first display.
        mAdapter = new AppButtonAdapter(mContext, mButtons, mPagenum);
        mAppGridVIew.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up on
     * this page.
     */
    public void createButtons(ArrayList<FolderButton> buttons) {
        mButtons = buttons;
    }

    /**
     * Buttons added before the view exists are only stored. onCreateView displays them once the
     * grid is built.
     */
    public void addButton(FolderButton button) {
        if (mButtons == null) {
            mButtons = new ArrayList<FolderButton>();
        }
        mButtons.add(button);

        if (mAppGridVIew != null) {
            mAdapter = new AppButtonAdapter(mContext, mButtons, mPagenum);
            mAppGridVIew.setAdapter(mAdapter);
        }
    }

    public boolean canAddButton() {
        // A page with no list counts as having room, and a page is full at FOLDER_NUM_ON_SCREEN
        // buttons.
        return mButtons == null || mButtons.size() < BaseActivity.FOLDER_NUM_ON_SCREEN;
    }

    public FolderButton removeButton(int ind) {
        // Later buttons shift down one place, so their global indices drop by one. An index out of
        // range throws.
        FolderButton res = mButtons.remove(ind);
        if (mAppGridVIew != null) {
            mAdapter = new AppButtonAdapter(mContext, mButtons, mPagenum);
            mAppGridVIew.setAdapter(mAdapter);
        }
        return res;
    }

    public boolean isLastButton() {
        return (mButtons == null || mButtons.size() == 0);
    }

    public void destroyButtons() {
       // Needs onCreateView to have run, because rootView is assigned only there.
       rootView.removeAllViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown and empties the page's root view group.
        destroyButtons();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Downloads an APK into the iKids folder on external storage, reporting progress
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * Created in onPreExecute and updated and dismissed only from the UI-thread callbacks.
         */
        private ProgressInfoPopup progressDialog;

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                // Only the first argument is used.
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // This value is -1 when the server gives no length, and then no progress is
                // published.
                int fileLength = connection.getContentLength();

                // The bytes come from a fresh stream opened on the URL, and the connection above
                // is used only for the length.
                InputStream input = new BufferedInputStream(url.openStream());

                File external_path = Environment.getExternalStorageDirectory();
                File path = new File(external_path.getAbsolutePath() + "/iKids/");

                if(!path.exists())
                    path.mkdirs();

                // The name is fixed, so each download overwrites the previous file.
                String file_name = path.getAbsolutePath() + "/" + "temporary.apk";

                File file = new File(file_name);

                FileOutputStream output = new FileOutputStream(file);
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();


                // The installer is started only after the whole file has been written, using its
                // file URI and the APK MIME type.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                mContext.startActivity(intent);

            } catch (Exception e) {
                // Any exception is logged, and then the installer is not started.
                Log.e("@Mail.Ru", "Load app error: " + e.toString());
            }

            // The result is always null, so onPostExecute relies only on its being called.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressInfoPopup(
                    ObjectFragment.this.mContext,
                    ObjectFragment.this.mContext.getResources().getString(R.string.load_mail_ru_app_message),
                    ObjectFragment.this.mContext.getResources().getString(R.string.load_mail_ru_app_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks the task to stop and interrupts the worker thread.
                            cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, whether the download succeeded
            // or failed.
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Receives a percentage from 0 to 100.
            progressDialog.updateProgress(progress[0]);
        }
    }
}
