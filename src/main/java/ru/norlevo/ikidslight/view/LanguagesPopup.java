/*
 * Shows a full-screen language list, kept as a single static instance, and switches the app
 * language after the user confirms. Tapping a row reads the language code at the same position in
 * the languages_short array. It compares that code with the SELECTED_LANGUAGE preference, which
 * defaults to the device language. A different code opens a confirmation dialog on the host
 * BaseActivity, and confirming stores the code and ends the process. The same code just closes the
 * list.
 */
package ru.norlevo.ikidslight.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.adapter.SelectLanguageAdapter;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class LanguagesPopup extends Dialog implements View.OnClickListener,
		BaseDialogInterface {

	private static Context mContext;
	private static LanguagesPopup mInstance;

	private RelativeLayout mBackground;
	private Button btnClose;
	private ListView listLanguages;
	private Toast mPopupMessage;

	@Override
	public void onClick(View view) {

	}

	/**
	 * show popup message
	 * 
	 * @param id
	 *            - message id
	 */
	public void showPopupMessage(int id) {

		mPopupMessage.setText(id);
		mPopupMessage.show();

	}

	private LanguagesPopup(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.select_language);

		mInstance = this;
		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference lets the next showPopup build a new dialog; cancelling
				// hides any message still shown.
				mInstance = null;
				mPopupMessage.cancel();
			}
		});

		initElements();
		initListeners();
	}
	
	/**
	 * With an empty cancel the back key does not close the list, so the close button is the way
	 * out.
	 */
	@Override
	public void cancel() {
	}

	public static void showPopup(Context context) {
		// A new dialog is built when none is live or when the caller's context differs from the
		// stored one.
		if (mInstance == null) {
			new LanguagesPopup(context);
		} else {
			if (!mContext.equals(context)) {
				new LanguagesPopup(context);
			}
		}
		mInstance.show();
	}

	@Override
	public void initElements() {
		mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
		if (mBackground != null) {
			mBackground.setBackgroundResource(R.drawable.bg);
		}

		IKidsApplication.getApplication(mContext).getFont();

		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		listLanguages = (ListView) findViewById(R.id.listView);
		// The context is cast to Activity here and to BaseActivity on a row tap, so the popup must
		// be opened from a BaseActivity.
		SelectLanguageAdapter adapter = new SelectLanguageAdapter(
				(Activity) mContext);
		listLanguages.setAdapter(adapter);
		listLanguages
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Resources resources = mContext.getResources();
						// List rows and the languages_short array share positions; each array
						// entry refers to a string resource holding the code, and the typed array
						// is recycled once read.
						TypedArray languages_text = mContext.getResources()
								.obtainTypedArray(R.array.languages_short);
						final String loc = resources.getString(languages_text
								.getResourceId(position, -1));
						languages_text.recycle();
						
						final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
						String currentLocal = settings.getString("SELECTED_LANGUAGE", Locale
								.getDefault().getLanguage());
						
						if (!currentLocal.equalsIgnoreCase(loc)) {
							((BaseActivity) mContext).showDialogPopup(R.string.reload_dlg_message, R.string.reload_dlg_ok, R.string.reload_dlg_cancel, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SharedPreferences.Editor edit = settings.edit();
									edit.putString("SELECTED_LANGUAGE", loc);
									// commit writes synchronously, so the new language is saved
									// before the process is killed on the next line.
									edit.commit();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}, null);
						} else 
							dismiss();
					}
				});
	}

	@Override
	public void initListeners() {

	}
}
