/*
 * Asks for a name and creates a new folder category from it. The constructor registers a receiver
 * for the app's keyboard show and hide broadcasts. It moves the popup up by 100 pixels while the
 * keyboard is open and back to its starting position afterwards, and dismiss hides the keyboard
 * and unregisters that receiver. The create button and the keyboard's editor action both lead to
 * createNewFolder, which checks the name, adds the category to PackageHelper and to the
 * MainActivity, and closes the popup.
 */
package ru.norlevo.ikidslight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;

public class NewFolderPopup extends BaseDialog implements View.OnClickListener
{
	private EditText mFolderName;
	
	private Receiver mReceiver;
	/**
	 * Vertical position of the popup view captured in the constructor; the receiver moves the view
	 * relative to this value.
	 */
	private float defaultY;
	private View popupView;
	
	public NewFolderPopup(Context context)
	{
		super(context, R.layout.new_folder_popup);
		mContext = context;
		IntentFilter filter = new IntentFilter();
		mReceiver = new Receiver();
		filter.addAction(HelperUtils.KEYBOARD_SHOW);
		filter.addAction(HelperUtils.KEYBOARD_HIDE);
		popupView = findViewById(R.id.popup_bg_layout);
		defaultY = popupView.getY();
		// Balanced by the unregisterReceiver call in dismiss, once per popup.
		mContext.registerReceiver(mReceiver, filter);
		
	}
	
	@Override
	public void initElements()
	{
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		Typeface editFieldTypeface = IKidsApplication.getApplication(mContext).getEditFieldFont();
		mFolderName = (EditText)findViewById(R.id.new_folder_name_text_edit);
		mFolderName.setTypeface(editFieldTypeface);
		
		mFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( mFolderName.getWindowToken(), 0 );
				createNewFolder();
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the folder attempt.
                return false;
			}
		});
		mFolderName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Gaining focus on the name field forces the soft keyboard up.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			}
		});
		
		Button createFolderBtn = (Button)findViewById(R.id.new_folder_create_btn);
		createFolderBtn.setOnClickListener(this);
		createFolderBtn.setTypeface(typeface);
		
		Button closeFolderBtn = (Button)findViewById(R.id.new_folder_popup_close_btn);
		closeFolderBtn.setOnClickListener(this);
	} // initElements
	
	@Override
	public void dismiss()
	{
		// Hides the keyboard before closing so it does not stay open over the activity.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( mFolderName.getWindowToken(), 0 );
		
		mContext.unregisterReceiver(mReceiver);
		super.dismiss();
	}
	
	class Receiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (HelperUtils.KEYBOARD_SHOW.equals(intent.getAction()))
			{
				popupView.setY(defaultY - 100);
			}
			else if (HelperUtils.KEYBOARD_HIDE.equals(intent.getAction()))
			{
				popupView.setY(defaultY);
			}
			
		}
		
	}

	@Override
	public void onClick(View v)
	{
		mContext.getResources();
		switch (v.getId()) 
		{
			case R.id.new_folder_create_btn:
			{
				createNewFolder();
				break;
			}
			case R.id.new_folder_popup_close_btn:
			{
				dismiss();
				break;
			}
			default: break;
		} // switch
	} // onClick
	
	private void createNewFolder()
	{
		String folderName = mFolderName.getText().toString();
		// Names need at least four characters, so "abc" is rejected. A name equal to an existing
		// category regardless of case, such as "Games" against "games", shows a message and leaves
		// the popup open.
		if (folderName.length() > 3)
		{
			// если такая папка уже существует
			for(Category category : PackageHelper.getCategoryList())
			{
				if (category.getName().toLowerCase().equals(folderName.toLowerCase()))
				{
					showPopupMessage(R.string.new_folder_popup_folder_alredy_exist);
					return;
				}
			}
			
			// The new category gets a random folder background. The context must be a
			// MainActivity, since the cast below hands it the category to display.
			Category cat = new Category(folderName, BaseActivity.getRandomeFolderBG());
			PackageHelper.addCategory(cat);
			
			((MainActivity)mContext).addFolder(cat);
			
			dismiss();
		}
		else
		{
			showPopupMessage(R.string.new_folder_popup_short_folder_name);
		}
	}
}
