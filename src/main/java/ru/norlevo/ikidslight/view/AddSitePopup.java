/*
 * Adds a website to the allowed list from a text field. Pressing Enter, the keyboard action or the
 * add button all call addNewSite, which shortens the URL with BrowserActivity.getShortUrl, checks
 * its form and checks for duplicates. It then stores the site as a package in the web category and
 * passes the stored package to any open WhiteListPopup and to the current folder when that folder
 * is the web one.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;

public class AddSitePopup extends BaseDialog implements View.OnClickListener {
    
    private EditText mSiteName;
    
    public AddSitePopup(Context context) {
        super(context, R.layout.add_site_popup);

        // Resizes the window when the keyboard opens so the field and buttons stay on screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }
    
    public void initElements() {
        Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
        Typeface editFieldTypeface = IKidsApplication.getApplication(mContext).getEditFieldFont();


        mSiteName = (EditText) findViewById(R.id.add_site_name_text_edit);

        mSiteName.setTypeface(editFieldTypeface);

        mSiteName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Only the key-down of Enter is consumed; every other event returns false and gets
                // normal handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AddSitePopup.this.addNewSite();
                    InputMethodManager imm = (InputMethodManager) AddSitePopup.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSiteName.getWindowToken(), 0);

                    res = true;
                }
                return res;
            }
        });

        mSiteName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                InputMethodManager imm = (InputMethodManager) AddSitePopup.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(mSiteName.getWindowToken(), 0);
                AddSitePopup.this.addNewSite();
                // Returning false keeps the default editor-action handling after the site is
                // added.
                return false;
            }
        });
        mSiteName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) AddSitePopup.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is toggled and then shown with SHOW_FORCED, so it opens
                    // whenever the field gains focus.
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }
            }
        });


        Button addSiteBtn =(Button) findViewById(R.id.add_site_btn);
        addSiteBtn.setOnClickListener(this);
        addSiteBtn.setTypeface(typeface);
        Button closeBtn = (Button) findViewById(R.id.add_site_popup_close_btn);
        closeBtn.setOnClickListener(this);
    }

    public void onClick (View view) {
        switch (view.getId()) {
            case R.id.add_site_popup_close_btn:
                dismiss();
                break;
            case R.id.add_site_btn:
                addNewSite();
                break;
        }
    }

    private void addNewSite () {
        String siteUrl = BrowserActivity.getShortUrl(mSiteName.getText().toString());
        
        // The shortened URL needs a dot and more than four characters: "a.bc" (4) is rejected and
        // "ab.cd" (5) is accepted.
        if (siteUrl.contains(".") && siteUrl.length()>4) {
            if (PackageHelper.isSiteInWhiteList(siteUrl)) {
                showPopupMessage(R.string.add_site_popup_alredy_in_list);
                
            } else {
                // Requests the site's favicon through the image loader with no target view, over
                // plain http.
                HelperUtils.getImageLoader().DisplayImage("http://"+siteUrl+"/favicon.ico",null);
                
                ru.norlevo.ikidslight.data.Package pack = new ru.norlevo.ikidslight.data.Package(siteUrl, MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId().intValue());
                // The package returned by addPackage replaces the local one, and that stored
                // object is what the whitelist and the folder receive.
                pack = PackageHelper.addPackage(pack);
                WhiteListPopup whiteList = WhiteListPopup.getInstance();
                if (whiteList != null) {
                    whiteList.addSite(pack);
                }
                dismiss();
                // The package is added to the folder only when the current folder index equals
                // ObjectFragment.WEB_BTN, the same index used to pick the category above.
                if (mContext instanceof FolderActivity) {
                    if (((FolderActivity) mContext).getIndex()==ObjectFragment.WEB_BTN) {
                        ((FolderActivity) mContext).addPackage(pack);
                    }
                }
            }
            
        } else {
            showPopupMessage(R.string.add_site_popup_incorrect);
        }
    }

}
