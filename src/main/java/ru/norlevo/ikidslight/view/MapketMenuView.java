/*
 * Fills itself with one MarketMenuButton for each entry of the market_menu_buttons array, passing
 * each label with its index, and records whether it is hosted by a FolderActivity.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.MarketMenuButton;
import ru.norlevo.ikidslight.activity.FolderActivity;

public class MapketMenuView extends LinearLayout {

	private Context mContext;

	private boolean isFolder = false;
	
	public MapketMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		if (mContext instanceof FolderActivity) {
			isFolder = true; 
		}
		init();
	}

	private void init() {
		String[] menuBtnNames = getResources().getStringArray(R.array.market_menu_buttons);
		for (int i = 0; i < menuBtnNames.length; i++) {
			// The index i gives each button its position within the array.
			addView(new MarketMenuButton(mContext, menuBtnNames[i], i));
		}
	}
}
