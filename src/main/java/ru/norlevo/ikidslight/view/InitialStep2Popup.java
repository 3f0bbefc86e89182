/*
 * Shows a full-screen child-profile form and keeps a single static instance of it. The form's
 * fields are filled from HelperUtils; on save they are written back there and sent to the server.
 * showSettings and showPopup build the dialog on first use, or when called with a different
 * context, and then show the stored instance. The dismiss listener clears that instance, so the
 * next call builds a fresh form. The save button runs saveProfile, which checks the birth date,
 * stores the values and, only when the date passes, sends a profile request and closes the form.
 * setAvatar, reachable through getInstance, replaces the shown photo and the path that saveProfile
 * stores.
 */
package ru.norlevo.ikidslight.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.RegistrationActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ImageHelper;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class InitialStep2Popup extends Dialog implements TextView.OnEditorActionListener, BaseDialogInterface, View.OnClickListener {
	
	/**
	 * Static, so every instance shares it and each new dialog replaces it; hideKeyBoard, the toast
	 * and the server request all use it.
	 */
	private static Context mContext;
	/**
	 * The one live dialog; the constructor sets it and the dismiss listener clears it.
	 */
	private static InitialStep2Popup mInstance;
	Paint textPaint;
	EditText txtChildName;
	EditText txtChildBirthDay;
	EditText txtChildBirthMonth;
	EditText txtChildBirthYear;
	EditText txtChildHobby;
	Window window;
	ImageView childAvatar;
	Button btnSaveProfile;
	Button btnChangeAvatar;
	RadioGroup rgChildSex;
	/**
	 * Photo path saved by saveProfile; it starts from the stored photo and changes only when
	 * setAvatar gets a non-null path.
	 */
	private String mPhoto = null;
	/**
	 * One toast is reused for every message, so a new message replaces the text of the current one
	 * instead of queuing another toast.
	 */
	private Toast mPopupMessage;
	
	/**
	 * show popup message
	 * @param id - message id
	 */
	public void showPopupMessage(int id) {

		mPopupMessage.setText(id);
		mPopupMessage.show();

	}

	
	private InitialStep2Popup(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.nickname_settings);

		mInstance = this;
		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference makes the next showSettings or showPopup construct a new
				// dialog; cancelling hides any message still on screen.
				mInstance = null;
				mPopupMessage.cancel();
			}
		});

		initElements();
		initListeners();

	}

	public static void showSettings(Context context) {
		// A new dialog is built when none is live, or when the caller's context differs from the
		// one the live dialog was built with; the constructor stores itself in mInstance, so the
		// show below always targets the newest dialog.
		if (mInstance == null) {
			new InitialStep2Popup(context);
		} else {
			if (!mContext.equals(context)) {
				new InitialStep2Popup(context);
			}
		}
		mInstance.show();
	}

	public static InitialStep2Popup getInstance() {
		return mInstance;
	}


	/**
	 * Builds or reuses the dialog by the same rule as showSettings.
	 */
	public static void showPopup(Context context) {
		if (mInstance == null) {
			new InitialStep2Popup(context);
		} else {
			if (!mContext.equals(context)) {
				new InitialStep2Popup(context);
			}
		}
		mInstance.show();
	}

	@Override
	public void dismiss() {
		saveSettings();
		super.dismiss();
	}

	@Override
	public void initElements() {
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		IKidsApplication.getApplication(mContext).getEditFieldFont();
		rgChildSex = (RadioGroup)findViewById(R.id.childSexRadioGroup);
		// Child 0 of the radio group is taken as the boy option and child 1 as the girl option, so
		// the layout must keep that order.
		if (HelperUtils.isMale()) {
			((RadioButton)rgChildSex.getChildAt(0)).setChecked(true);
		} else {
			((RadioButton)rgChildSex.getChildAt(1)).setChecked(true);
		}
		
		childAvatar = (ImageView)findViewById(R.id.childAvatar);
		mPhoto = HelperUtils.getPhoto();
		setAvatar(mPhoto);
		ViewGroup relativeLayout = (ViewGroup) findViewById(R.id.popup_bg_layout);
		// Only direct children of the background layout get the font; TextView also covers buttons
		// and edit fields, and in a radio group only its first two buttons are set.
		for (int i=0; i<relativeLayout.getChildCount(); i++) {
		    View child = relativeLayout.getChildAt(i);
		    if (child instanceof TextView) {
		        ((TextView)child).setTypeface(typeface);
		    }
		    if (child instanceof RadioGroup) {
		    	((RadioButton)((RadioGroup)child).getChildAt(0)).setTypeface(typeface);
		    	((RadioButton)((RadioGroup)child).getChildAt(1)).setTypeface(typeface);
		    }
		}
		btnSaveProfile = (Button)findViewById(R.id.btnSaveProfile);
		btnChangeAvatar = (Button)findViewById(R.id.btnChangeAvatar);
		
		// Each field starts from the value stored in HelperUtils and hides the keyboard on its
		// editor action.
		txtChildName = (EditText)findViewById(R.id.childName);		
		txtChildName.setOnEditorActionListener(this);
		txtChildName.setText(HelperUtils.getName());
		
		txtChildBirthDay = (EditText)findViewById(R.id.childBirthDay);
		txtChildBirthDay.setOnEditorActionListener(this);
		txtChildBirthDay.setText(HelperUtils.getBirthDay());

		txtChildBirthMonth = (EditText)findViewById(R.id.childBirthMonth);
		txtChildBirthMonth.setOnEditorActionListener(this);
		txtChildBirthMonth.setText(HelperUtils.getBirthMonth());

		txtChildBirthYear = (EditText)findViewById(R.id.childBirthYear);
		txtChildBirthYear.setOnEditorActionListener(this);
		txtChildBirthYear.setText(HelperUtils.getBirthYear());

		txtChildHobby = (EditText)findViewById(R.id.childHobby);
		txtChildHobby.setOnEditorActionListener(this);
		txtChildHobby.setText(HelperUtils.getHobby());
	}

	@Override
	public void initListeners() {
		btnSaveProfile.setOnClickListener(this);
		btnChangeAvatar.setOnClickListener(this);
	}

	private void openSelectFotoSource() {
		// The flag is set before the chooser opens; the chooser calls back the activity under it.
		BaseActivity.isRegistrationFoto = true;
		new AvatarSourcePopup(mContext);
	}

	private void saveProfile() {
		// validate fields
		boolean isOk = true;
		// Name, sex and hobby are stored before the date is checked, so they are kept even when
		// the date is rejected and nothing is sent.
		HelperUtils.setName(txtChildName.getText().toString());
		HelperUtils.setMale(rgChildSex.getCheckedRadioButtonId() == R.id.radioButtonChildBoy);
		HelperUtils.setHobby(txtChildHobby.getText().toString());
		try {
			int childBirthDay,childBirthMonth,childBirthYear;
			Calendar time = Calendar.getInstance();
			childBirthDay = Integer.parseInt(txtChildBirthDay.getText().toString());
			// The entered month is 1-based while Calendar months run from 0, so typing 2 gives 1,
			// which is FEBRUARY.
			childBirthMonth = Integer.parseInt(txtChildBirthMonth.getText().toString()) - 1;
			childBirthYear = Integer.parseInt(txtChildBirthYear.getText().toString());
			if (childBirthMonth > Calendar.DECEMBER || childBirthMonth < Calendar.JANUARY)  {
				showPopupMessage(R.string.settings_popup_incorrect_month_text);
				isOk = false;
			} else {
				// day 1 keeps the month from rolling over when today's day doesn't exist in it
				time.set(Calendar.DAY_OF_MONTH, 1);
				time.set(Calendar.YEAR, childBirthYear);
				time.set(Calendar.MONTH, childBirthMonth);
				// The day limit comes from the chosen month and year: for month 2 and year 2016
				// the maximum is 29, so day 30 is rejected with the day message.
				if (childBirthDay < 1 || childBirthDay > time.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					isOk = false;
					showPopupMessage(R.string.settings_popup_incorrect_day_text);
				} else {
					GregorianCalendar childBirthDate = new GregorianCalendar(childBirthYear, childBirthMonth, childBirthDay);
					HelperUtils.setBirthDate(childBirthDate.getTimeInMillis());
				}
			}
		} catch(Exception ex) {
			// A blank or non-numeric day, month or year makes parseInt throw, which lands here
			// with the general date message.
			isOk = false;
			showPopupMessage(R.string.settings_popup_incorrect_date_text);
		}
		// save photo
		HelperUtils.setPhoto(mPhoto);
		// send data to server
		if (isOk) {
			// The request values are read back from HelperUtils, so the date sent is the one just
			// stored.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("email", HelperUtils.getEmail());
			data.put("pass", HelperUtils.getParentPass());
			long birthday = HelperUtils.getBirthDate();
			// With this pattern, 5 March 2014 is sent as "05.03.14"; the year keeps only two
			// digits.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy");
			data.put("birthday", format.format(new Date(birthday)));
			data.put("nickname", HelperUtils.getName());
			data.put("sex",  HelperUtils.isMale() ? "Male" : "Female");
			data.put("hobby", HelperUtils.getHobby());
			// profile update
			new ServerApiHelper(data, mContext).execute(new Integer[] { ServerApiHelper.METHOD_NEW_USER });
			// Dismissing also clears mInstance through the dismiss listener; when the form was
			// opened over the registration screen, that activity is closed as well.
			this.dismiss();
			if (mContext instanceof RegistrationActivity) ((Activity) mContext).finish();
		}
	}

	private void saveSettings() {

	}
	
	/**
	 * A null path shows the default avatar and keeps the previous mPhoto. A non-null path is
	 * always stored; if it cannot be decoded, the default image is shown but the path is still
	 * saved later.
	 */
	public void setAvatar(String path) {
		if (path == null) {
			childAvatar.setImageResource(R.drawable.def_avatar);	
		} else {
			mPhoto = path;
			Bitmap bmp = ImageHelper.decodeFile(path, ImageHelper.AVATAR_IMAGE_SIZE);
			if (bmp == null) {
				childAvatar.setImageResource(R.drawable.def_avatar);	
			} else {
				childAvatar.setImageBitmap(bmp);	
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnChangeAvatar:
			openSelectFotoSource();
			break;
		case R.id.btnSaveProfile:
			saveProfile();
			break;
		}		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		hideKeyBoard(v);
		return false;
	}
	
	public void hideKeyBoard(TextView v) {
		// The keyboard is hidden for the window that holds the given view.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
}
