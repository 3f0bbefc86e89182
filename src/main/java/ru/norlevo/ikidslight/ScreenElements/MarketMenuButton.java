/*
 * A menu tile for the market screen. Its id, one of the constants below, picks both the icon and
 * the click action. Tapping home closes the market activity; camera and web start an activity
 * through an intent; parent mode and settings open popups.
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
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.SettingsPopup;

public class MarketMenuButton extends RelativeLayout {

	public static final int MARKET_HOME_BTN = 0;
	public static final int MARKET_SEARCH_BTN = 1;
	public static final int MARKET_CAMERA_BTN = 2;
	public static final int MARKET_WEB_BTN = 3;
	public static final int MARKET_PARENT_MODE_BTN = 4;
	public static final int MARKET_SETTINGS_BTN = 5;
	
	private int mCurrID;
	private Context mContext;
	
	public MarketMenuButton(Context context, String name, int id) {
		super(context);
		mContext = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.menu_btn_view, this);

		mCurrID = id;
		ImageView image = (ImageView) findViewById(R.id.img_btn);
		int imgResId = 0;
		// An id outside the constants leaves imgResId at 0, so no background is set.
		switch (mCurrID) {
		case MARKET_HOME_BTN: 
			imgResId = R.drawable.home_btn;
			break;

		case MARKET_SEARCH_BTN:
			imgResId = R.drawable.search_btn;
			break;

		case MARKET_CAMERA_BTN:
			imgResId = R.drawable.camera_btn;
			break;

		case MARKET_WEB_BTN:
			imgResId = R.drawable.internet_btn;
			break;

		case MARKET_PARENT_MODE_BTN:
			imgResId = R.drawable.parent_control_btn;
			break;
			
		case MARKET_SETTINGS_BTN:
			imgResId = R.drawable.settings_btn;
			break;
		}
		if(imgResId != 0)
			image.setBackgroundResource(imgResId);

		TextView text = (TextView) findViewById(R.id.btn_text);
		text.setTypeface(IKidsApplication.getApplication(context).getFont());
		text.setText(name);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = null;
				switch (mCurrID) {
				case MARKET_HOME_BTN:
					((MarketActivity) mContext).finish();
					break;
				case MARKET_CAMERA_BTN:
					i = new Intent("android.media.action.STILL_IMAGE_CAMERA");
					break;
				case MARKET_WEB_BTN:
					// The last browser URL is cleared before the browser opens.
					BrowserActivity.disposeLastUrl();
					i = new Intent("android.intent.action.BROWSERACTIVITY");
					break;
				case MARKET_PARENT_MODE_BTN:
					PasswordPopup.showPopup(mContext, PasswordPopup.DEF_LOUNCHER);
					break;
				case MARKET_SETTINGS_BTN:
					SettingsPopup.showSettings(mContext);
					break;
				}

				// Only the camera and web cases create an intent; the other actions already ran
				// inside the switch.
				if (i!=null){
					// If an instance of the target activity already exists, it is brought to the
					// front instead of starting a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mContext.startActivity(i);
				}
			}
		});
		setBackgroundResource(android.R.color.transparent);
	}

}
