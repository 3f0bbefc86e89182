/*
 * A menu entry view that inflates menu_btn_view into itself, picks an icon from the id passed to
 * the constructor, and sets the same caption and application font on three text views. The id is
 * kept in mCurrID and checked again on click. Some ids start another activity through an intent
 * that moves an already running instance to the front. Others open a password or settings popup in
 * the current context, and the home id acts only inside FolderActivity.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.SettingsPopup;

public class menuButton extends RelativeLayout
{
	/**
	 * Values passed as aID; each one selects both the icon and the click action.
	 */
	public static final int HOME_BTN         = 0;
	public static final int CAMERA_BTN       = 1;
	public static final int WEB_BTN          = 2;
	public static final int PARENT_MODE_BTN  = 3;
	public static final int ADD_CATEGORY_BTN = 4;
	public static final int SETTINGS_BTN     = 5;
	public static final int MARKET_BTN       = 6;
	
	private Context mContext;
	private int mCurrID;
	
	public menuButton(Context context, String text, int aID) 
	{
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.menu_btn_view, this);
		mCurrID = aID;
		
		ImageView image = (ImageView) findViewById(R.id.img_btn);
		// An id outside the known constants leaves imgRes at 0, so no background is set and the
		// layout's default image stays.
		int imgRes = 0;
		switch (mCurrID) {
		case HOME_BTN:
			imgRes = R.drawable.home_btn;
			break;
		case CAMERA_BTN:
			imgRes = R.drawable.camera_btn;
			break;
		case WEB_BTN:
			imgRes = R.drawable.internet_btn;
			break;
		case PARENT_MODE_BTN:
			imgRes = R.drawable.parent_control_btn;
			break;
		case ADD_CATEGORY_BTN:
			imgRes = R.drawable.add_category_btn;
			break;		
		case SETTINGS_BTN:
			imgRes = R.drawable.settings_btn;
			break;
		case MARKET_BTN:
			imgRes = R.drawable.market_btn;
			break;
		}

		if (imgRes != 0)
			image.setBackgroundResource(imgRes);
		
		TextView btnText = (TextView) findViewById(R.id.btn_text);
		btnText.setTypeface(IKidsApplication.getApplication(context).getFont());
		btnText.setText(text);
		
		
		TextView btnText2 = (TextView) findViewById(R.id.btn_text2);
		btnText2.setTypeface(IKidsApplication.getApplication(context).getFont());
		btnText2.setText(text);

		TextView btnText3 = (TextView) findViewById(R.id.btn_text3);
		btnText3.setTypeface(IKidsApplication.getApplication(context).getFont());
		btnText3.setText(text);

		
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = null;
				switch (mCurrID){
				case HOME_BTN:
					// Goes back to the previous category only when hosted by FolderActivity. The
					// return runs either way, so this id never reaches the intent start below.
					if (mContext instanceof FolderActivity)
						((BaseActivity)mContext).onBackPressed(); // предыдущая категория
						return;
				case CAMERA_BTN:
					i = new Intent("android.media.action.STILL_IMAGE_CAMERA");
					break;
				case WEB_BTN:
					// Clearing the stored URL makes BrowserActivity.onStart read the url extra
					// again. This intent carries none, so the browser opens without loading a
					// page.
					BrowserActivity.disposeLastUrl();
					i = new Intent("android.intent.action.BROWSERACTIVITY");
					break;
				case PARENT_MODE_BTN:
					// The popup branches leave i null, so nothing is started below.
					PasswordPopup.showPopup(mContext, PasswordPopup.DEF_LOUNCHER);
					break;
				case ADD_CATEGORY_BTN:
					PasswordPopup.showPopup(mContext, PasswordPopup.ADD_BUTTON);
					break;
				case SETTINGS_BTN: 
					SettingsPopup.showSettings(mContext);
					break;
				case MARKET_BTN: 
					i = new Intent("android.intent.action.MARKETACTIVITY");
					break;
				}
					
				if (i != null) {
					// Moves a running instance of the target activity to the front instead of
					// stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mContext.startActivity(i);
				}
			}
		});
		
		this.setBackgroundResource(android.R.color.transparent);		
	}
}
