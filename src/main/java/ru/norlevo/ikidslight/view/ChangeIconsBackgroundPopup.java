/*
 * Lets the user pick a background style for icons. BaseDialog wires the views and buttons first.
 * The constructor then records this popup as the static instance, reads the saved style number and
 * fills six preview images for it. Tapping one of five thumbnails sets the pending number to that
 * thumbnail's index (0 to 4) and redraws the previews. The apply button stores the pending number
 * only if it differs from the saved one, and both buttons close the popup.
 */
package ru.norlevo.ikidslight.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.helper.HelperUtils;

public class ChangeIconsBackgroundPopup extends BaseDialog {
	private Button changeBgBtn;

	private Button closeBtn;

	/**
	 * This initializer runs after the BaseDialog constructor, which is harmless because nothing
	 * sets the number there; initScreens overwrites it anyway.
	 */
	private int currScreenNum = 0;

	private static ChangeIconsBackgroundPopup mInstance;

	public static Object getInstance() {
		return mInstance;
	}

	public static void dropInstance() {
		mInstance = null;
	}

	@Override
	public void dismiss() {
		super.dismiss();

	}

	public ChangeIconsBackgroundPopup(Context context) {
		super(context, R.layout.change_icons_background);
		// Set only after the dialog has already been shown by the super constructor, so
		// getInstance returns null until then.
		mInstance = this;
		initScreens();
		updateScreen();
	}

	private void ResetFolderImages() {
		int[] previewImagesResources = { R.id.back6, R.id.back7, R.id.back8,
				R.id.back9, R.id.back10, R.id.back11 };
		// Preview i gets the bitmap for the pair (pending style number, i), so all six previews
		// change together when a thumbnail is tapped.
		for (int i = 0; i < previewImagesResources.length; i++) {
			ImageView image = (ImageView) findViewById(previewImagesResources[i]);
			image.setImageBitmap(HelperUtils.getIconsBackgroundBitmap(
					mContext.getResources(), currScreenNum, i));
		}
	}

	private void initScreens() {
		currScreenNum = HelperUtils.getIconsBackgroundNumber();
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
					// Skips the write when the pending number equals the saved one; either way the
					// popup closes.
					if (HelperUtils.getIconsBackgroundNumber() == currScreenNum) {
						dismiss();
					} else {
						HelperUtils.setIconsBackgroundNumber(currScreenNum);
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
		ResetFolderImages();
	}

	@Override
	public void initElements() {

		final Typeface typeface = IKidsApplication.getApplication(mContext)
				.getFont();
		changeBgBtn = (Button) findViewById(R.id.changeBgBtn);
		closeBtn = (Button) findViewById(R.id.btnChangeBgClose);

		changeBgBtn.setTypeface(typeface);

		int[] back_ids = new int[] { R.id.back1, R.id.back2, R.id.back3,
				R.id.back4, R.id.back5 };

		for (int i = 0; i < back_ids.length; i++) {
			final int cur_img = i;
			ImageView iv = (ImageView) findViewById(back_ids[i]);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currScreenNum = cur_img;
					updateScreen();
				}
			});
		}
	}

}
