/*
 * Application object for the whole process. On creation it prepares HelperUtils with this context,
 * starts the app scanner service, and starts the auto-update service when
 * BaseActivity.SERVER_UPDATE_USE is set. It also hands out the two typefaces the views use.
 */
package ru.norlevo.ikidslight;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.service.AutoUpdateService;

public class IKidsApplication extends Application {

	/**
	 * The cast holds only when this class is the process's Application object.
	 */
	public static IKidsApplication getApplication(Context context) {
		return (IKidsApplication) context.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// init must come first, because getScannerIntent builds its Intent from the context that
		// init stores.
		HelperUtils.init(this);
		startService(HelperUtils.getScannerIntent());
		if (BaseActivity.SERVER_UPDATE_USE) {
			startService(new Intent(this, AutoUpdateService.class));
		}
	}

	public Typeface getFont() {
		return Typeface.DEFAULT_BOLD;
	}

	public Typeface getEditFieldFont() {
		return Typeface.DEFAULT;
	}
}
