/*
 * Lets the user pick the menu background from eleven colour variants of one small bitmap. During
 * super construction, initElements finds ten thumbnails and the large preview and wires their
 * clicks, and initListeners wires the buttons. The constructor then builds the eleven bitmaps,
 * reads the saved index and calls updateScreen. updateScreen shows the selected variant at display
 * width and fills the ten thumbnails with the other ten. Applying a changed index saves it and
 * asks the activity to redraw its background. Dismissal recycles all eleven bitmaps.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.BitmapHelper;
import ru.norlevo.ikidslight.helper.HelperUtils;

public class ChangeMenuBackgroundPopup extends BaseDialog {
	private Button changeBgBtn;

	private Button closeBtn;

	private ImageView background;

	private int currScreenNum = 0;

	private ArrayList<ImageView> backImages;
	/**
	 * Index 0 is the untinted bitmap and indices 1 to 10 are the tints in the order added;
	 * currScreenNum and the saved number index this list, so they must stay within 0 to 10.
	 */
	private ArrayList<Bitmap> screensBg;

	private static ChangeMenuBackgroundPopup mInstance;
	
	public static Object getInstance(){
		return mInstance;
	}
	
	public static void dropInstance()
	{
		mInstance = null;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Frees every bitmap in the list after closing, including the original the tints were made
		// from; the thumbnails and preview still hold references to them.
		for (int i = 0; i < screensBg.size(); i++) {
			screensBg.get(i).recycle();
		}
	}
	/**
	 * The super constructor runs initElements before screensBg exists, so initScreens must run
	 * before updateScreen.
	 */
	public ChangeMenuBackgroundPopup(Context context) {
		super(context, R.layout.change_menu_background_popup);
		mInstance = this;
		initScreens();
		updateScreen();
	}

	private void initScreens() {
		screensBg = new ArrayList<Bitmap>();
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.menu_background_small);
		// The original is kept at index 0 and also serves as the source for each tint, so it must
		// not be recycled while the list is built.
		screensBg.add(bmp);
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_GREEN));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_BLUE));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_YELLOW));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_CYAN));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_MAGENTA));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_ORANGE));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_LIME));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_VIOLET));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_COLD));
		screensBg.add(BitmapHelper.ChangeBitmapColor(bmp, BitmapHelper.TO_GRAY));

		currScreenNum = HelperUtils.getMenuBackgroundNumber();

	}

	@Override
	public void initListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnChangeBgClose:
					dismiss();
					break;
				case R.id.changeBgBtn:
					if (HelperUtils.getMenuBackgroundNumber() == currScreenNum) {
						dismiss();
					} else {
						HelperUtils.setMenuBackgroundNumber(currScreenNum);
						((BaseActivity) mContext).updateBackgound();
						dismiss();
					}
					break;
				}
			}
		};
		changeBgBtn.setOnClickListener(clickListener);
		closeBtn.setOnClickListener(clickListener);
	}

	private void updateScreen() {
		// The selected variant is passed with ORIGINAL_COLOR and the display width in pixels,
		// producing the large preview.
		background
				.setImageBitmap(BitmapHelper.ChangeBitmapColorAndWidth(screensBg.get(currScreenNum),
						BitmapHelper.ORIGINAL_COLOR, mContext.getResources().getDisplayMetrics()
								.widthPixels));
		// thumbnails list every background except the selected one
		for (int i = 0; i < backImages.size(); i++) {
			// This skips the selected index: with currScreenNum 3, thumbnails 0-2 show variants
			// 0-2 and thumbnails 3-9 show variants 4-10.
			if (i < currScreenNum) {
				backImages.get(i).setImageBitmap(screensBg.get(i));
			} else {
				backImages.get(i).setImageBitmap(screensBg.get(i + 1));
			}
		}
	}

	@Override
	public void initElements() {

		final Typeface typeface = IKidsApplication.getApplication(mContext)
				.getFont();
		changeBgBtn = (Button) findViewById(R.id.changeBgBtn);
		closeBtn = (Button) findViewById(R.id.btnChangeBgClose);

		changeBgBtn.setTypeface(typeface);

		int[] back_ids = new int[] { R.id.back1, R.id.back2, R.id.back3,
				R.id.back4, R.id.back5, R.id.back6, R.id.back7, R.id.back8,
				R.id.back9, R.id.back10 };
		backImages = new ArrayList<ImageView>();
		for (int i = 0; i < back_ids.length; i++) {
			final int cur_img = i;
			ImageView iv = (ImageView) findViewById(back_ids[i]);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This is the inverse of the thumbnail mapping: with currScreenNum 3, tapping
					// thumbnail 2 selects 2 and tapping thumbnail 5 selects 6, so the result stays
					// within 0 to 10.
					if (cur_img < currScreenNum) {
						currScreenNum = cur_img;
					} else {
						currScreenNum = cur_img + 1;
					}
					updateScreen();
				}
			});
			backImages.add(iv);
		}
		background = (ImageView) findViewById(R.id.imageView1);
	}

}
