/*
 * Builds the menu bar from menuButton views made from the menu_buttons string array, split into
 * two alternating rows in portrait orientation. Whether the host is a FolderActivity decides which
 * entries appear and the text of the add button.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.menuButton;
import ru.norlevo.ikidslight.activity.FolderActivity;

public class MenuView extends LinearLayout {
	
	private Context mContext;
	private boolean isFolder = false;
	
	LinearLayout mLine1 = null;
	LinearLayout mLine2 = null;
	
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		if (mContext instanceof FolderActivity)
			isFolder = true;
		init();
	}
	
	private void init()
	{
		// контейнер для первой строки кнопок, в портретной ориентации добавляется вторая
		mLine1 = new LinearLayout(mContext);
		mLine1.setOrientation(HORIZONTAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		mLine1.setLayoutParams(layoutParams);
		addView(mLine1);
		
		Configuration config = getResources().getConfiguration();
		// Orientation is read once, at construction; the second row exists only in portrait, and
		// only the portrait branch below adds to it.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mLine2 = new LinearLayout(mContext);
			mLine2.setOrientation(HORIZONTAL);
			mLine2.setLayoutParams(layoutParams);
			addView(mLine2);
		}
		
		int button_num = 0;
		String [] menuBtnNames = getResources().getStringArray(R.array.menu_buttons); 
		
		// вне папки первая кнопка не выводится
		for(int i = (isFolder) ? 0 : 1; i < menuBtnNames.length - 1; ++i)
		{	
			View button = null;
			// в папке у кнопки свой текст
			if (isFolder && i == menuButton.ADD_CATEGORY_BTN)
				button = new menuButton(mContext, mContext.getResources().getString(R.string.folder_add_btn_text), i);
			else
				button = new menuButton(mContext, menuBtnNames[i], i);
			// In portrait, even button counts go to the first row and odd ones to the second. With
			// five names outside a folder, entries 1 and 3 land in row one and entry 2 in row two,
			// and entry 4, the last, is never shown because the loop stops one short.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT && button_num % 2 != 0)
				mLine2.addView(button);
			else
				mLine1.addView(button);
			button_num++;
		}
	}
}
