/*
 * Lets the user edit a minimum and maximum time for each category in a list, then writes them
 * back. initElements fills the list from MainActivity.getCategoriesCopy through
 * DirAccessListAdapter. Save copies each entry's times into MainActivity.getCategories(), stores
 * every category through PackageHelper and refreshes MainActivity's folders. Close dismisses
 * without copying anything back.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.adapter.DirAccessListAdapter;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.helper.PackageHelper;

public class DirAccessSettingsPopup extends BaseDialog {

	private Button btnSave;
	private Button btnClose;

	private ArrayList<Category> mCategories;
	private ListView mListView;

	public DirAccessSettingsPopup(Context context) {
		super(context, R.layout.dir_access_settings_popup);
	}

	/**
	 * btnSave and btnClose are assigned in initElements, so that method must run before this one
	 * or these calls throw NullPointerException.
	 */
	@Override
	public void initListeners() {
		View.OnClickListener lOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnDirRangeSettingsSave:
					saveDirAccessSettings();
					break;
				case R.id.btnDirAccessSettingsClose:
					dismiss();
					break;
				}
			}
		};

		btnSave.setOnClickListener(lOnClick);
		btnClose.setOnClickListener(lOnClick);
	}

	/**
	 * Entries are matched by index, so mCategories must be in the same order as
	 * MainActivity.getCategories() and hold at least as many entries. Every category is written
	 * through PackageHelper, changed or not, before the folders are rebuilt.
	 */
	private void saveDirAccessSettings() {
		ArrayList<Category> categories = MainActivity.getCategories();
		for (int i = 0; i < categories.size(); i++) {
			categories.get(i).setMinTime(mCategories.get(i).getMinTime());
			categories.get(i).setMaxTime(mCategories.get(i).getMaxTime());
			PackageHelper.updateCategory(categories.get(i));
		}
		MainActivity.updateFolders(mContext);
		dismiss();
	}

	@Override
	public void initElements() {
		Typeface lTypeFace = IKidsApplication.getApplication(mContext)
				.getFont();

		btnSave = (Button) findViewById(R.id.btnDirRangeSettingsSave);
		btnSave.setTypeface(lTypeFace);

		btnClose = (Button) findViewById(R.id.btnDirAccessSettingsClose);
		btnClose.setTypeface(lTypeFace);

		// The adapter edits this list, and Save reads the min and max times back from it.
		mCategories = MainActivity.getCategoriesCopy();
		mListView = (ListView) findViewById(R.id.dirSettingsListView);
		DirAccessListAdapter lAdapter = new DirAccessListAdapter(mContext,
				mCategories);
		mListView.setAdapter(lAdapter);
		mListView.setDividerHeight(0);
		mListView.setFastScrollEnabled(true);
		mListView.setFastScrollAlwaysVisible(false);
	}

}
