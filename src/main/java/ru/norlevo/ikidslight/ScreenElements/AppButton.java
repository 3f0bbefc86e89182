/*
 * Builds a tile from the add_app_btn_view layout and fills it from PackageManager. renew lets an
 * adapter reuse one tile for another package without inflating again.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.norlevo.ikidslight.R;

/**
 * Grid cell of the add-app popup: an installed package's icon and label.
 */
public class AppButton extends RelativeLayout {

	private ImageView mIcon;
	private TextView mName;

	public AppButton(Context context, String packageName) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view attaches the layout's children to it, so the findViewById calls
		// below find them.
		inflater.inflate(R.layout.add_app_btn_view, this);

		mIcon = (ImageView) findViewById(R.id.appIcon);
		mName = (TextView) findViewById(R.id.appName);

		renew(packageName);
	}

	/**
	 * Shows another package in this cell. A package that is not installed shows no icon and its
	 * package name as the label.
	 */
	public void renew(String packageName) {
		PackageManager pm = getContext().getPackageManager();
		try {
			// Flags of 0 are enough, because only the basic ApplicationInfo is needed for the icon
			// and the label.
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			mIcon.setImageDrawable(pm.getApplicationIcon(info));
			mName.setText(pm.getApplicationLabel(info));
		} catch (PackageManager.NameNotFoundException e) {
			// The icon is cleared so that a reused tile does not keep the previous app's icon.
			mIcon.setImageDrawable(null);
			mName.setText(packageName);
		}
	}
}
