/*
 * Shows the battery level and charging state as a cell image, a fill bar and a plug icon. The
 * constructor inflates the layout, decodes the normal and empty fill bitmaps, and registers a
 * receiver for battery-change broadcasts on the context. Each broadcast stores the level and
 * charging status and then calls update. update picks the normal or empty artwork and rescales the
 * fill bitmap to a width proportional to the level. onDestroy must be called to unregister the
 * receiver from the same context.
 */
package ru.norlevo.ikidslight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.norlevo.ikidslight.R;

public class BatteryView extends RelativeLayout {

	/**
	 * At or below this percentage the empty-style artwork is used, so a level of 15 already counts
	 * as low.
	 */
	private static final int LOW_BATTERY_LEVEL = 15;

	/**
	 * Width in pixels of a full fill bar; MAX_HEIGHT is not used by update, which takes its height
	 * from the decoded bitmap.
	 */
	private static final int MAX_WIDTH = 22;
	private static final int MAX_HEIGHT = 11;

	private Context mContext;

	private ImageView mBatteryCell;
	private ImageView mBatteryProgress;
	private ImageView mBatteryCharge;

	private Bitmap mBatteryIcon;
	private Bitmap mEmptyBatteryIcon;

	private boolean isBatteryPlugin;
	private int mBatteryLevel;

	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The level is treated as a percentage because update divides by 100; a missing extra
			// gives 0.
			mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					-1);

			// A missing status falls back to -1, which counts as not plugged in.
			isBatteryPlugin = ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL));

			update();

		}
	};

	public BatteryView(Context context, AttributeSet attrs) {

		super(context, attrs);

		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.battery_view, this);

		mBatteryCell = (ImageView) findViewById(R.id.battery_bg);
		mBatteryProgress = (ImageView) findViewById(R.id.battery_progress);
		mBatteryCharge = (ImageView) findViewById(R.id.battery_plugin);

		mBatteryIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.battary_progress);
		mEmptyBatteryIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.battary_progress_empty);

		final IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// Battery changes are a sticky broadcast, so the receiver gets the current state right
		// after registration and the view draws without waiting for a change.
		mContext.registerReceiver(batteryInfoReceiver, iFilter);

	}

	public void onDestroy() {

		mContext.unregisterReceiver(batteryInfoReceiver);
	}

	private void update() {

		// Integer math truncates: level 50 gives 50*22/100 = 11 pixels, level 4 gives 88/100 = 0.
		final int progress = (( mBatteryLevel * MAX_WIDTH) / 100 );

		mBatteryCharge.setVisibility(isBatteryPlugin ? VISIBLE : INVISIBLE);

		if (mBatteryLevel <= LOW_BATTERY_LEVEL) {

			mBatteryCharge
					.setImageResource(R.drawable.battary_empty_progress_plugin);
			mBatteryCell.setBackgroundResource(R.drawable.batterybg_empty);

			if (progress > 0) {

				// This scales from the unscaled empty image but keeps the fill image's height.
				Bitmap fill = Bitmap.createScaledBitmap(mEmptyBatteryIcon,
						progress, mBatteryIcon.getHeight(), false);

				mBatteryProgress.setImageBitmap(fill);

			} else {
				// createScaledBitmap rejects a width of 0, so a zero-width result is drawn as a
				// 1-pixel fill.
				Bitmap fill = Bitmap.createScaledBitmap(mEmptyBatteryIcon, 1,
						mBatteryIcon.getHeight(), false);

				mBatteryProgress.setImageBitmap(fill);
			}

		} else {

			mBatteryCharge.setImageResource(R.drawable.battary_progress_plugin);
			mBatteryCell.setBackgroundResource(R.drawable.batterybg);

			if (progress > 0) {

				Bitmap fill = Bitmap.createScaledBitmap(mBatteryIcon,
						progress, mBatteryIcon.getHeight(), false);

				mBatteryProgress.setImageBitmap(fill);

			} else {

				Bitmap fill = Bitmap.createScaledBitmap(mBatteryIcon, 1,
						mBatteryIcon.getHeight(), false);

				mBatteryProgress.setImageBitmap(fill);
			}
		}
	}

}
