/*
 * Static facade over the default SharedPreferences. Every setter goes through put, which picks the
 * typed editor method from the value's class and commits at once; every getter reads with its own
 * default. init must run first, because prefs, the service intents and the database helper all use
 * the context it stores. The class also turns stored index numbers into background bitmaps, holds
 * lazily created database-helper and image-loader singletons, and turns the allowed minute window
 * into lock checks and remaining times.
 */
package ru.norlevo.ikidslight.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.Calendar;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.service.AppScannerService;
import ru.norlevo.ikidslight.service.TimeService;

/**
 * The app's settings, kept in the default SharedPreferences, and the time rules computed from
 * them. Times of day are minutes since midnight.
 */
public class HelperUtils {

	/**
	 * Broadcast actions for the soft keyboard showing and hiding; the new-folder popup moves when
	 * it receives them.
	 */
	public static final String KEYBOARD_SHOW = "ru.norlevo.ikidslight.KEYBOARD_SHOW";
	public static final String KEYBOARD_HIDE = "ru.norlevo.ikidslight.KEYBOARD_HIDE";

	/**
	 * Preference keys. Renaming one loses any value already stored under the old key.
	 */
	private static final String EMAIL = "email";
	private static final String EMAIL_REGISTERED = "email_registered";
	private static final String NAME = "name";
	private static final String PARENT_PASS = "parent_pass";
	private static final String BIRTH_DATE = "birth_date";
	private static final String HOBBY = "hobby";
	private static final String MALE = "male";
	private static final String PHOTO = "photo";
	private static final String BACKGROUND = "background";
	private static final String MENU_BACKGROUND = "menu_background";
	private static final String ICONS_BACKGROUND = "icons_background";
	private static final String MAX_SESSION_TIME = "max_session_time";
	private static final String MAX_PAUSE_TIME = "max_pause_time";
	private static final String MIN_MINUTE = "min_minute";
	private static final String MAX_MINUTE = "max_minute";
	private static final String UNLOCK_TIME = "unlock_time";
	private static final String START_PACKAGE_CATEGORY = "start_package_category";
	private static final String START_PACKAGE_NAME = "start_package_name";
	private static final String START_PACKAGE_TIME = "start_package_time";
	private static final String STOPED_ISSUE_MESSAGE = "stoped_issue_message";
	private static final String WIFI_ON = "wifi_on";
	private static final String BLUETOOTH_ON = "bluetooth_on";

	private static final int DAY_MINUTES = 24 * 60;
	/**
	 * Indexed by the stored background number, so only numbers 0 to 8 are valid.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.screen_bg1, R.drawable.screen_bg2,
			R.drawable.screen_bg3, R.drawable.screen_bg4, R.drawable.screen_bg5, R.drawable.fon1,
			R.drawable.fon2, R.drawable.fon3, R.drawable.fon4 };
	private static final int[] ICONS_BACKGROUNDS = { R.drawable.folder_bg, R.drawable.folder_bg_1,
			R.drawable.folder_bg_2, R.drawable.folder_bg_3, R.drawable.folder_bg_4, R.drawable.folder_bg_5 };

	/**
	 * The application context, which outlives any activity, so holding it statically keeps no
	 * activity alive.
	 */
	private static Context mContext;
	private static DatabaseHelper mDatabaseHelper;
	private static ImageLoader mImageLoader;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
		// Drops any earlier helper, so the next getDatabaseHelper builds one on the new context.
		mDatabaseHelper = null;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	private static void put(String key, Object value) {
		SharedPreferences.Editor edit = prefs().edit();
		// putString with null removes the entry, so contains() turns false and the getters fall
		// back to their defaults.
		if (value == null || value instanceof String) {
			edit.putString(key, (String) value);
		} else if (value instanceof Integer) {
			edit.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			edit.putLong(key, (Long) value);
		} else {
			// Any other type is cast to Boolean, so only String, Integer, Long, Boolean or null
			// may be passed.
			edit.putBoolean(key, (Boolean) value);
		}
		// commit writes synchronously, so a getter called right after sees the new value.
		edit.commit();
	}

	/**
	 * Synchronized so that concurrent first callers still share one helper.
	 */
	public static synchronized DatabaseHelper getDatabaseHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new DatabaseHelper(mContext);
		}
		return mDatabaseHelper;
	}

	public static synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader();
		}
		return mImageLoader;
	}

	public static Intent getServiceIntent() {
		return new Intent(mContext, TimeService.class);
	}

	public static Intent getScannerIntent() {
		return new Intent(mContext, AppScannerService.class);
	}

	public static String getVersion() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Gives an empty string when the package lookup fails.
			return "";
		}
	}

	// account and profile

	public static String getEmail() {
		return prefs().getString(EMAIL, null);
	}

	public static void setEmail(String email) {
		put(EMAIL, email);
	}

	public static boolean isEmailRegistered() {
		return prefs().getBoolean(EMAIL_REGISTERED, false);
	}

	public static void setEmailRegistered(boolean value) {
		put(EMAIL_REGISTERED, value);
	}

	public static String getParentPass() {
		return prefs().getString(PARENT_PASS, "");
	}

	public static void setParentPass(String pass) {
		put(PARENT_PASS, pass);
	}

	public static boolean checkPass(String pass) {
		// Compared from the stored side, so a null argument gives false.
		return getParentPass().equals(pass);
	}

	public static String getName() {
		return prefs().getString(NAME, null);
	}

	public static void setName(String name) {
		put(NAME, name);
	}

	public static String getHobby() {
		return prefs().getString(HOBBY, "");
	}

	public static void setHobby(String hobby) {
		put(HOBBY, hobby);
	}

	public static boolean isMale() {
		return prefs().getBoolean(MALE, true);
	}

	public static void setMale(boolean male) {
		put(MALE, male);
	}

	public static String getPhoto() {
		return prefs().getString(PHOTO, null);
	}

	public static void setPhoto(String path) {
		put(PHOTO, path);
	}

	public static long getBirthDate() {
		// Gives 0 when nothing is stored. getBirthField checks contains instead, so a stored value
		// of 0 still shows as a date.
		return prefs().getLong(BIRTH_DATE, 0);
	}

	public static void setBirthDate(long millis) {
		put(BIRTH_DATE, millis);
	}

	/** One field of the stored birth date as text for the edit fields; "" while none is stored. */
	private static String getBirthField(int field, int offset) {
		if (!prefs().contains(BIRTH_DATE)) {
			return "";
		}
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(getBirthDate());
		// Calendar.MONTH counts from 0, so the offset 1 turns March into "3".
		return String.valueOf(date.get(field) + offset);
	}

	public static String getBirthDay() {
		return getBirthField(Calendar.DAY_OF_MONTH, 0);
	}

	public static String getBirthMonth() {
		return getBirthField(Calendar.MONTH, 1);
	}

	public static String getBirthYear() {
		return getBirthField(Calendar.YEAR, 0);
	}

	// looks

	public static int getBackgroundNumber() {
		return prefs().getInt(BACKGROUND, 0);
	}

	public static void setBackgroundNumber(int number) {
		put(BACKGROUND, number);
	}

	public static int getBackgroundResource() {
		return BACKGROUNDS[getBackgroundNumber()];
	}

	public static int getMenuBackgroundNumber() {
		return prefs().getInt(MENU_BACKGROUND, 0);
	}

	public static void setMenuBackgroundNumber(int number) {
		put(MENU_BACKGROUND, number);
	}

	/** The menu strip: menu_background_small in the chosen colour, as wide as the screen. */
	public static Bitmap getMenuBackgroundBitmap(Resources res) {
		// Decodes the small strip and passes the chosen colour number and the screen width in
		// pixels to BitmapHelper.
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.menu_background_small);
		return BitmapHelper.ChangeBitmapColorAndWidth(bmp, getMenuBackgroundNumber(),
				res.getDisplayMetrics().widthPixels);
	}

	public static int getIconsBackgroundNumber() {
		return prefs().getInt(ICONS_BACKGROUND, 0);
	}

	public static void setIconsBackgroundNumber(int number) {
		put(ICONS_BACKGROUND, number);
	}

	public static Bitmap getIconsBackgroundBitmap(Resources res, int color) {
		return getIconsBackgroundBitmap(res, getIconsBackgroundNumber(), color);
	}

	/** Folder background image number, recoloured to one of BitmapHelper's colours. */
	public static Bitmap getIconsBackgroundBitmap(Resources res, int number, int color) {
		// number must be 0 to 5 to index ICONS_BACKGROUNDS; color is passed to BitmapHelper as it
		// is.
		Bitmap bmp = BitmapFactory.decodeResource(res, ICONS_BACKGROUNDS[number]);
		return BitmapHelper.ChangeBitmapColor(bmp, color);
	}

	// devices

	public static void setWiFiOn(boolean on) {
		put(WIFI_ON, on);
	}

	public static void setBluetoothOn(boolean on) {
		put(BLUETOOTH_ON, on);
	}

	// the started child app

	public static void setStartPackageTime(int category, String name) {
		// The category, name and start time of the launched app are saved in three separate
		// commits.
		put(START_PACKAGE_CATEGORY, category);
		put(START_PACKAGE_NAME, name);
		put(START_PACKAGE_TIME, System.currentTimeMillis());
	}

	public static int getStartPackageCategory() {
		// -1 means no start has been recorded.
		return prefs().getInt(START_PACKAGE_CATEGORY, -1);
	}

	public static String getStartPackageName() {
		return prefs().getString(START_PACKAGE_NAME, "");
	}

	public static long getStartPackageTime() {
		return prefs().getLong(START_PACKAGE_TIME, 0);
	}

	public static String getStopedIssueMessage() {
		return prefs().getString(STOPED_ISSUE_MESSAGE, "");
	}

	public static void setStopedIssueMessage(String message) {
		put(STOPED_ISSUE_MESSAGE, message);
	}

	// time rules

	public static int getMaxSessionTime() {
		// Defaults are 60 minutes for a session and 15 minutes for a pause.
		return prefs().getInt(MAX_SESSION_TIME, 60);
	}

	public static void setMaxSessionTime(int minutes, Context context) {
		put(MAX_SESSION_TIME, minutes);
	}

	public static int getMaxPauseTime() {
		return prefs().getInt(MAX_PAUSE_TIME, 15);
	}

	public static void setMaxPauseTime(int minutes, Context context) {
		put(MAX_PAUSE_TIME, minutes);
	}

	public static int getMinMinute() {
		return prefs().getInt(MIN_MINUTE, 0);
	}

	public static void setMinMinute(int minute, Context context) {
		put(MIN_MINUTE, minute);
	}

	public static int getMaxMinute() {
		// The default window runs from 0 to 1440, the whole day, so nothing is locked until a
		// narrower window is stored.
		return prefs().getInt(MAX_MINUTE, DAY_MINUTES);
	}

	public static void setMaxMinute(int minute, Context context) {
		put(MAX_MINUTE, minute);
	}

	public static Calendar getUnlockTime() {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(prefs().getLong(UNLOCK_TIME, 0));
		return time;
	}

	public static void setUnlockTime(long millis) {
		put(UNLOCK_TIME, millis);
	}

	/** 605 gives "10:05". */
	public static String formatMinutesToTime(int minutes) {
		// Minutes past 1440 show hours past 24; for example, 1500 gives "25:00".
		return String.format("%d:%02d", minutes / 60, minutes % 60);
	}

	private static int minuteOfDay(Calendar time) {
		return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
	}

	/** Outside the day's allowed range [min, max). */
	public static boolean isTimeLocked(Calendar time) {
		int minute = minuteOfDay(time);
		// The window is half-open. With min 480 and max 1200, 8:00 is allowed and 20:00 is locked.
		return minute < getMinMinute() || minute >= getMaxMinute();
	}

	/** Minutes from a locked time to the start of the allowed range. */
	public static int getLockedTime(Calendar time) {
		int minute = minuteOfDay(time);
		if (minute < getMinMinute()) {
			// Before the window: with min 480, at 7:30 (minute 450) this gives 30.
			return getMinMinute() - minute;
		}
		// After the window it wraps to the next day's start. At 21:00 (minute 1260) with min 480,
		// it gives 1440 − 1260 + 480 = 660.
		return DAY_MINUTES - minute + getMinMinute();
	}

	/** Milliseconds left until the allowed range ends. */
	public static long getAccessTime(Calendar time) {
		// Seconds and milliseconds are included, so the result counts down precisely. With max
		// 1200 at 19:59:30.000 it gives 72,000,000 − 71,970,000 = 30,000 ms; after the window ends
		// the result is negative.
		long dayMillis = minuteOfDay(time) * DateUtils.MINUTE_IN_MILLIS + time.get(Calendar.SECOND) * DateUtils.SECOND_IN_MILLIS
				+ time.get(Calendar.MILLISECOND);
		return getMaxMinute() * DateUtils.MINUTE_IN_MILLIS - dayMillis;
	}

	/** Minutes from the end of the allowed range to its start on the next day. */
	public static int getNightTime() {
		// With min 480 and max 1200, this gives 1440 − 1200 + 480 = 720.
		return DAY_MINUTES - getMaxMinute() + getMinMinute();
	}

	/** Outside the folder's own access window. */
	public static boolean isFolderLockedTime(FolderButton folder) {
		// The same half-open rule as isTimeLocked, applied to the folder's own minutes at the
		// current time.
		int minute = minuteOfDay(Calendar.getInstance());
		return minute < folder.getMinMinutes() || minute >= folder.getMaxMinutes();
	}
}
