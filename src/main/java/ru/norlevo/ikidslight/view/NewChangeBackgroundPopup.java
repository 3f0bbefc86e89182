/*
 * Lets the user preview and apply one of nine screen backgrounds. The large view shows the chosen
 * background, and eight thumbnails show the other eight, so the selected one never appears twice.
 * Tapping a thumbnail only changes the preview; the apply button saves the choice through
 * HelperUtils and asks the hosting BaseActivity to redraw. The latest instance is kept in a static
 * field that callers can read or clear.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;

public class NewChangeBackgroundPopup extends BaseDialog
{
	
	static private NewChangeBackgroundPopup mInstance = null;
	public static Object getInstance() { return mInstance; }
	public static void dropInstance() { mInstance = null; }
	
	private Button changeBgBtn;
	private Button closeBtn;
	private ArrayList<Integer> screensBg;
	private ArrayList<ImageView> backImages;
	/**
	 * Index into screensBg of the previewed background; it starts at the saved background number
	 * and must stay within 0 to 8.
	 */
	private int currScreenNum;
	
	private ImageView background;
	
	public NewChangeBackgroundPopup(Context context)
	{
		super(context, R.layout.change_background_popup_new);
		mInstance = this;
		initScreens();
		// updateScreen uses background and backImages, which initElements assigns, so it can run
		// only after they are set.
		updateScreen();
	}
	
	private void initScreens()
	{
		ImageView iv = (ImageView)findViewById(R.id.imageView1);
		iv.setImageBitmap(HelperUtils.getMenuBackgroundBitmap(mContext.getResources()));
		
		screensBg = new ArrayList<Integer>();
		screensBg.add(R.drawable.screen_bg1);
		screensBg.add(R.drawable.screen_bg2);
		screensBg.add(R.drawable.screen_bg3);
		screensBg.add(R.drawable.screen_bg4);
		screensBg.add(R.drawable.screen_bg5);
		screensBg.add(R.drawable.fon1);
		screensBg.add(R.drawable.fon2);
		screensBg.add(R.drawable.fon3);
		screensBg.add(R.drawable.fon4);
		
		currScreenNum = HelperUtils.getBackgroundNumber();
	}
	
	@Override
	public void initListeners()
	{
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.btnChangeBgClose:
					{
						dismiss();
						break;
					}
					case R.id.changeBgBtn:
					{
						// Pressing apply on the background that is already saved just closes;
						// otherwise the context must be a BaseActivity for the cast below.
						if (HelperUtils.getBackgroundNumber() == currScreenNum)
						{
							dismiss();
							break;
						}
						HelperUtils.setBackgroundNumber(currScreenNum);
						
						// уведомление об изменении фона, в каждой Activity свой способ изменения фона 
						((BaseActivity)mContext).updateBackgound();
						dismiss();
						break;
					}
				}
			}
		};
		changeBgBtn.setOnClickListener(clickListener);
		closeBtn.setOnClickListener(clickListener);
	}
	
	private void updateScreen()
	{
		background.setBackgroundResource(screensBg.get(currScreenNum));
		// Thumbnail i shows background i before the selected index and i + 1 from it on; with
		// currScreenNum = 2, the eight thumbnails show backgrounds 0, 1, 3, 4, 5, 6, 7, 8.
		for (int i = 0; i < backImages.size(); ++i)
		{
			// если номер картинки меньше, чем номер выделенного фона то рисуем теже картинки
			if (i < currScreenNum)
				backImages.get(i).setImageDrawable(mContext.getResources().getDrawable(screensBg.get(i)));
			else
				backImages.get(i).setImageDrawable(mContext.getResources().getDrawable(screensBg.get(i+1)));
		}
	}

	@Override
	public void initElements()
	{
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		changeBgBtn = (Button)findViewById(R.id.changeBgBtn);
		closeBtn = (Button)findViewById(R.id.btnChangeBgClose);
		changeBgBtn.setTypeface(typeface);
		int back_ids[] = {R.id.back1, R.id.back2, R.id.back3, R.id.back4, R.id.back5, R.id.back6, R.id.back7, R.id.back8};
		backImages = new ArrayList<ImageView>(); 
		for (int i = 0; i < back_ids.length; ++i)
		{
			final int cur_img = i;
			ImageView iv = (ImageView)findViewById(back_ids[i]);
			iv.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// если номер картинки меньше, чем номер выделенного фона
					if (cur_img < currScreenNum)
						currScreenNum = cur_img;
					else
						currScreenNum = cur_img + 1;
					// This inverts the thumbnail mapping: with background 2 selected, tapping
					// thumbnail 2 selects background 3. The thumbnails are then redrawn around the
					// new selection.
					updateScreen();
				}
			});
			backImages.add(iv);
		}
		background = (ImageView)findViewById(R.id.changeBackroundPopupBg);
	}

}
