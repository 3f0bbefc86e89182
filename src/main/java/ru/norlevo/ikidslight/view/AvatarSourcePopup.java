/*
 * Lets the user choose between the camera and the gallery as the source of an avatar picture.
 * BaseDialog's constructor shows the layout and calls initElements, which finds the two buttons
 * and three labels and gives the labels the app font. It then calls initListeners, which routes
 * both buttons to one listener. That listener asks the hosting activity to start the chosen source
 * and then dismisses the popup.
 */
package ru.norlevo.ikidslight.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.RegistrationActivity;

public class AvatarSourcePopup extends BaseDialog{
	/**
	 * These fields have no initializers on purpose: initElements assigns them inside the
	 * BaseDialog constructor, and an initializer here would run afterwards and reset them to null.
	 */
	ImageButton btnCameraSource, btnGallerySource;
	TextView txtOrLabel, txtCameraSourceLabel, txtGallerySourceLabel;
	/**
	 * Field initializers run after the BaseDialog constructor returns, so mContext is already set
	 * here; the cast requires the context to be an Activity.
	 */
	Window window = ((Activity)mContext).getWindow(); 

	
	public AvatarSourcePopup(Context context) {
		super(context, R.layout.select_avatar_source_popup);
	}

	@Override
	public void initListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				switch (v.getId())
				{
					case R.id.btnCameraSource:
						// RegistrationActivity is checked first; any other context must be a
						// BaseActivity, or the cast throws ClassCastException.
						if (mContext instanceof RegistrationActivity) ((RegistrationActivity) mContext).startCameraAndGetPicture();
						else ((BaseActivity) mContext).startCameraAndGetPicture();
						// The popup is dismissed only after the camera or gallery request has been
						// started.
						dismiss();
						break;
					case R.id.btnGallerySource:
						if (mContext instanceof RegistrationActivity) ((RegistrationActivity) mContext).startGalleryAndGetPicture();
						else ((BaseActivity) mContext).startGalleryAndGetPicture();
						dismiss();
						break;	
				}
			}
		};
		btnCameraSource.setOnClickListener(clickListener);
		btnGallerySource.setOnClickListener(clickListener);
		
	}
	@Override
	public void initElements() {
		
		final Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		
		btnCameraSource = (ImageButton) findViewById(R.id.btnCameraSource);
		btnGallerySource = (ImageButton) findViewById(R.id.btnGallerySource);
		txtOrLabel = (TextView) findViewById(R.id.orLabel);
		txtCameraSourceLabel = (TextView) findViewById(R.id.cameraSourceLabel);
		txtGallerySourceLabel = (TextView) findViewById(R.id.gallerySourceLabel);
		
		txtOrLabel.setTypeface(typeface);
		txtCameraSourceLabel.setTypeface(typeface);
		txtGallerySourceLabel.setTypeface(typeface);
	}
	
}
