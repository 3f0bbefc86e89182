/*
 * Base screen shared by the app's activities. onCreate sets the locale, the trial deadline, the
 * full-screen page layout, a per-minute clock and the backgrounds. A time service and an
 * app-scanner service are bound in onStart and unbound in onStop. Whether the child's screen is
 * locked comes from a static unlock time plus a time-lock check. Static fields carry state across
 * instances, such as parent mode, the unlock time, the page list and the page-indicator bitmaps.
 * Camera or gallery pictures pass through a crop step in onActivityResult into whichever settings
 * popup is open, and createViewPager must run before addPage or removePage.
 */
package ru.norlevo.ikidslight.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.adapter.CollectionPagerAdapter;
import ru.norlevo.ikidslight.data.StatisticsValue;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.receiver.MediaButtonReceiver;
import ru.norlevo.ikidslight.service.AppScannerService;
import ru.norlevo.ikidslight.service.TimeService;
import ru.norlevo.ikidslight.view.AccessPointsPopup;
import ru.norlevo.ikidslight.view.AddSitePopup;
import ru.norlevo.ikidslight.view.AvatarSourcePopup;
import ru.norlevo.ikidslight.view.ChangeIconsBackgroundPopup;
import ru.norlevo.ikidslight.view.ChangeMenuBackgroundPopup;
import ru.norlevo.ikidslight.view.ChangePasswordPopup;
import ru.norlevo.ikidslight.view.DialogPopup;
import ru.norlevo.ikidslight.view.DirAccessSettingsPopup;
import ru.norlevo.ikidslight.view.InitialStep2Popup;
import ru.norlevo.ikidslight.view.LanguagesPopup;
import ru.norlevo.ikidslight.view.NewChangeBackgroundPopup;
import ru.norlevo.ikidslight.view.ObjectFragment;
import ru.norlevo.ikidslight.view.ParentSettingsPopup;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.RegistrationPopup;
import ru.norlevo.ikidslight.view.SettingsPopup;
import ru.norlevo.ikidslight.view.StatisticsPopup;
import ru.norlevo.ikidslight.view.WhiteListPopup;

/**
 * Statics here live for the whole process, so a value one activity sets, such as parent mode or
 * the unlock time, is seen by the next activity that extends this class.
 */
public class BaseActivity extends FragmentActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();

	public static final String UPDATE_URL = "update_url";
	public static final String SELECTED_LANGUAGE = "SELECTED_LANGUAGE"; 
	/**
	 * onCreate resets this to 10 in landscape and 9 in portrait; any other orientation keeps the
	 * previous value.
	 */
	public static int FOLDER_NUM_ON_SCREEN = 10;
	public static int INITIAL_CATEGORIES = 10;
	public static final boolean TRIAL_USE = true;
	public static final boolean SERVER_UPDATE_USE = false;

	protected static Context mContext;
	/**
	 * isParent only skips the lock check when focus returns and is cleared in onRestart, while
	 * isParentMode makes isLocked() false and blocks folder locks.
	 */
	protected static boolean isParent = false;
	protected static boolean isParentMode = false;
	/**
	 * Holds the result of the last checkLock; it is a separate field from the isLocked() method of
	 * the same name.
	 */
	public static boolean isLocked = false;
	
	public static final String TRIAL_PERIOD = "TRIAL_PERIOD";
	/**
	 * onCreate adds this to the first-launch time: 3 days is 1000*60*60*24*3 = 259,200,000 ms.
	 */
	private static final long TRIAL_DAYS = 3;
	
	/**
	 * Lock end time, reloaded from HelperUtils in every onResume; while it lies in the future
	 * isLocked() is true. Its first value is the moment the class loads, so it starts out already
	 * passed.
	 */
	protected static Calendar mUnlockTime = Calendar.getInstance();	
	/**
	 * The list handed to the pager adapter in createViewPager; addPage and removePage size the
	 * adapter from it.
	 */
	protected static List<ObjectFragment> mPages;
	/**
	 * Image URI carried across the camera, gallery and crop round trips; it is set before each
	 * launch so onActivityResult can read it.
	 */
	protected Uri mUri;
	protected static int NUM_PAGES = 0;
	protected static String mUpdateUrl;
	protected static AlertDialog.Builder mUpdateAlert;
	protected static boolean needUpdate = false;
	/**
	 * Package names waiting for the scanner service; on connect each is handed over with addApp
	 * and the list is cleared.
	 */
	protected static ArrayList<String> mPackNamesToScanner = new ArrayList<String>();

	public static final String IN_LOCK = "lock";
	public static final String IN_UNLOCK_TIME = "unlock_time";
	/**
	 * Request codes that route the camera, gallery and crop results in onActivityResult.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int SELECT_PHOTO = 1889;
	private static final int PICTURE_CROP = 1891;
	public static final String UPDATE_ACTION = "ru.norlevo.ikidslight.need_update_action"; 
	public static final String VOLUME_BUTTON_DOWN = "ru.norlevo.ikidslight.VOLUME_BUTTON_DOWN";
	public static final String VOLUME_BUTTON_UP = "ru.norlevo.ikidslight.VOLUME_BUTTON_UP"; 
			
	/**
	 * Indicator images for the current and other pages; they are decoded once per process and
	 * shared by every instance.
	 */
	public static Bitmap mCurrentPageImage = null; 
	public static Bitmap mNotCurrentPageImage = null;
	
	public static boolean getParentMode() {
		return isParentMode;
	}
	
	public static void setParentMode(boolean value) {
		isParentMode = value;
	}

	protected CollectionPagerAdapter mCollectionPagerAdapter = null;
	protected ViewPager mViewPager;

	protected ServiceConnection mServiceConn = null;
	protected ServiceConnection mScannerConn = null;
	protected TimeService mTimeService = null;
	protected AppScannerService mScannerService = null;
	protected boolean isServiceBound = false;
	protected boolean isScannerBound = false;
	protected Calendar mTime;
	protected View mCurrView;
	protected int mLastSystemUiVis;
	protected Toast mPopupMessage;
	protected LinearLayout mPagesCounterView = null;
	private TextView mCurrentTimeView;
	private SimpleDateFormat sdfCurTimeView;
	private Thread mClockThread;
	
	/**
	 * Reuses the one Toast made in onCreate, so a new message replaces the text instead of
	 * stacking toasts; onCreate must have run first.
	 */
	public void showPopupMessage(String message) {
		mPopupMessage.setText(message);
		mPopupMessage.show();
	}	
	
	private static Random rand = new Random();
	
	/**
	 * Returns a decimal string from "0" to "21", which getBaseFolderBGNum can parse back through
	 * its numeric fallback.
	 */
	public static String getRandomeFolderBG() {
		return String.format("%d", rand.nextInt(22));
	}
	
	public void addButtonPopup(){
	}

	public Activity getCurrentActivity() {
		return this;
	}

	/**
	 * Reads the DATA column of the first row the content resolver returns. Any failure falls back
	 * to the URI's own path, for example a file URI with no matching row, or a null cursor that
	 * throws at moveToFirst. For the avatar file URI that fallback is the plain filesystem path.
	 * The cursor is closed on both paths.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String path = "";
		Cursor cursor = null;
        try{
        	cursor = getContentResolver().query(contentUri, null, null, null, null);
        	cursor.moveToFirst();
        	int idx = cursor.getColumnIndex(ImageColumns.DATA);
        	path = cursor.getString(idx);
        }
        catch(Exception e){
        	path = contentUri.getPath();
        }
		if (cursor != null) cursor.close();
		return path;
	}
	
	/**
	 * Loaded from resources in onCreate; getBaseFolderBGNum is static but reads this array, so it
	 * needs an instance's onCreate to have run.
	 */
	private static String[] mBaseColorFolderBG;

	private void initBaseFolderBG() {
		mBaseColorFolderBG = getResources().getStringArray(R.array.def_collor_category_imgs);
	}
	
	public int baseFolderBGSize() {
		return mBaseColorFolderBG.length;
	}
	
	/**
	 * A name that matches an entry of the resource array, ignoring case, returns the number at the
	 * same index of to_color. Any other name is parsed as a decimal, so "7" gives 7 and a
	 * non-numeric name throws NumberFormatException.
	 */
	public static int getBaseFolderBGNum(String name) {
		int to_color[] = new int[] {0,2,1,6,8,3};
		for (int index = 0; index < mBaseColorFolderBG.length; index++) {
			if (mBaseColorFolderBG[index].equalsIgnoreCase(name)) {
				return to_color[index];
			}
		}
		return Integer.parseInt(name);
	}

	/**
	 * Copies the result of isLocked() into the static flag and, when locked, opens the password
	 * popup with -1 as its argument.
	 */
	private void checkLock() {
		if (isLocked()) {
			isLocked = true;
			PasswordPopup.showPopup(this, -1);
		} else {
			isLocked = false;
		}
	}

	/**
	 * Builds both connections. onCreate calls this before onStart binds them, because bindService
	 * needs the connection objects.
	 */
	protected void initService() {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService) {
				Log.d(TAG, "MainActivity onServiceConnected");
				mTimeService = ((TimeService.MyBinder) boundService).getService();
				isServiceBound = true;
				Calendar time = Calendar.getInstance();

				// A fresh connection drops any folder lock, then asks the service to recheck only
				// once the stored unlock time has passed.
				if (mTimeService != null) {	
					mTimeService.disposeFolderLock();
					if (mUnlockTime.before(time)) {
						mTimeService.checkLock();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "MainActivity onServiceDisconnected");
				isServiceBound = false;
			}
		};

		mScannerConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService) {
				Log.d(TAG, "MainActivity onServiceConnected");
				mScannerService = ((AppScannerService.MyBinder) boundService).getService();
				isScannerBound = true;

				// Drains the queue filled while the scanner was unbound.
				if (mScannerService != null && mPackNamesToScanner.size() > 0) {	
					for (String pack_name: mPackNamesToScanner)
						mScannerService.addApp(pack_name);
					mPackNamesToScanner.clear();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "MainActivity onServiceDisconnected");
				isScannerBound = false;
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Parents skip the check; every focus gain by a child re-runs it, so the popup reappears
		// after returning to the screen.
		if (hasFocus && !isParent()) {			
			checkLock();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Parent mode always wins. Otherwise the screen is locked while the unlock time is still
	 * ahead, or when HelperUtils reports a time lock for the current moment. Calling it also
	 * refreshes mTime.
	 */
	public boolean isLocked() {
		boolean result = false;
		if (!isParentMode) {
			mTime = Calendar.getInstance();
			if (mUnlockTime.after(mTime)) {
				result = true;
			} else if (HelperUtils.isTimeLocked(mTime)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Milliseconds left until unlock: an unlock at 12:30:00 checked at 12:29:00 gives 60,000, and
	 * any time after the unlock gives 0.
	 */
	public long getUnLockedTime() {
		mTime = Calendar.getInstance();
		if (mUnlockTime.after(mTime)) {
			return mUnlockTime.getTimeInMillis() - mTime.getTimeInMillis();
		}
		return 0;
	}

	// Only the activity on screen answers the media button.
	private final MediaButtonReceiver mMediaButtonReceiver = new MediaButtonReceiver(this);

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is registered only while this
		// activity is in front.
		unregisterReceiver(mMediaButtonReceiver);
		super.onPause();
	}

	public static boolean isParent() {
		return isParent;
	}

	/**
	 * Needs the views from setContentView, so it can only run after onCreate has set the layout.
	 */
	public void updateBackgound() {
		View v = findViewById(R.id.baseBgImageView);
		v.setBackgroundResource(HelperUtils.getBackgroundResource());
		final ImageView iv = (ImageView) findViewById(R.id.imageMenuBackground);				
		iv.setImageBitmap(HelperUtils.getMenuBackgroundBitmap(this.getResources()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		Log.d(TAG, "resultCode = " + resultCode);
		Log.d(TAG, "requestCode = " + requestCode);
		
		// Cancelled results are ignored, so a cancelled camera still leaves mUri pointing at the
		// avatar file.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
			case SELECT_PHOTO:
				// For the camera, mUri was already set by startCameraAndGetPicture(); only a
				// gallery pick returns its image in the result data. The crop then writes to the
				// avatar file through EXTRA_OUTPUT (never over the picked picture), and mUri moves
				// there, which is why PICTURE_CROP reads mUri rather than the returned extras.
				if (requestCode == SELECT_PHOTO)
					mUri = data.getData();
				if (mUri != null) {
					File avatar = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/iKids/avatar.png");
					// Creates the crop output folder in case the camera path never made it.
					avatar.getParentFile().mkdirs();

					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mUri, "image/*");
					intent.putExtra("crop", "true");
					// A 1:1 crop scaled to 256 by 256 pixels.
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 256);
					intent.putExtra("outputY", 256);
					intent.putExtra("noFaceDetection", false);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatar));
					intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
					
					try {
						startActivityForResult(intent, PICTURE_CROP);
						// mUri moves to the avatar file only once the crop has started; if no crop
						// app exists, mUri still names the picked picture for the direct call
						// below.
						mUri = Uri.fromFile(avatar);
					} catch (ActivityNotFoundException e) {
						// No app crops: the picture itself becomes the avatar.
						onActivityResult(PICTURE_CROP, RESULT_OK, null);
					}
				}
				break;
			case PICTURE_CROP:
				Bundle extras = data != null ? data.getExtras() : null;
				// The caller sets isRegistrationFoto to choose the first-run popup over
				// SettingsPopup. A null getInstance means that popup is closed, and the picture is
				// dropped. Both flags are reset either way.
				if (isRegistrationFoto){
					InitialStep2Popup settings = InitialStep2Popup.getInstance();
					if (settings != null)
						settings.setAvatar(getRealPathFromURI(mUri));				
				}else{
					SettingsPopup settings = SettingsPopup.getInstance();
					if (settings != null)
						settings.setAvatar(getRealPathFromURI(mUri));				
				}
				isRegistrationFoto = false;
				isSettingsFoto = false;				
				break;
			}
		}
	}
	public static boolean isRegistrationFoto = false;
	public static boolean isSettingsFoto = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Configuration newConfig = getResources().getConfiguration();
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FOLDER_NUM_ON_SCREEN = 10;			
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			FOLDER_NUM_ON_SCREEN = 9;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved language wins, otherwise the device language. The configuration is updated
		// before setContentView so the layout inflates with the chosen locale's strings.
		String loc_name = settings.getString(SELECTED_LANGUAGE,  Locale.getDefault().getLanguage());
		Locale locale = new Locale(loc_name);
		Locale.setDefault(locale);
		
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// The deadline is stored only on the first launch, when the preference reads 0; later
		// launches reuse it.
		long trial_period_time = settings.getLong(TRIAL_PERIOD, 0);
		if (trial_period_time == 0) {
			trial_period_time = System.currentTimeMillis() + 1000*60*60*24*TRIAL_DAYS;
		    SharedPreferences.Editor edit = settings.edit();          
		    edit.putLong(TRIAL_PERIOD, trial_period_time);
		    edit.commit();
		}
		setContentView(R.layout.page);		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.page);
		
		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(this, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		
		mCurrentTimeView = (TextView)findViewById(R.id.time_view);
		// 12-hour format with no AM/PM, so 14:05 shows as 2:05.
		sdfCurTimeView = new SimpleDateFormat("h:mm");
		// The clock thread runs until onDestroy interrupts it.
		Runnable runner = new CountDownRunner();
        mClockThread = new Thread(runner); 
        mClockThread.start();
		
		// The null check makes the bitmaps load only for the first instance in the process.
		if (mCurrentPageImage == null) {
			mCurrentPageImage = BitmapFactory.decodeResource(getResources(), R.drawable.current_page);
			mNotCurrentPageImage = BitmapFactory.decodeResource(getResources(), R.drawable.not_current_page);
		}

		mPagesCounterView = (LinearLayout) findViewById(R.id.pages_counter);
		initBaseFolderBG();
		updateBackgound();
		initService();
        
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		
		final View activityRootView = findViewById(R.id.page);
		// Fires on every layout pass, so a show or hide broadcast goes out each time, not only
		// when the keyboard state changes; 100 pixels is the threshold.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						activityRootView.getWindowVisibleDisplayFrame(r);
						// a large difference means the soft keyboard takes part of the screen
						int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
						Intent intent = new Intent();
						if (heightDiff > 100) {
							intent.setAction(HelperUtils.KEYBOARD_SHOW);
						}else{
							intent.setAction(HelperUtils.KEYBOARD_HIDE);
						}
						sendBroadcast(intent);
					}
				});

		
		// After the deadline, an end-of-trial overlay covers the whole page. Both of its buttons
		// stop scanning, unbind the services and finish the activity.
		if (trial_period_time < System.currentTimeMillis()) {
			LayoutInflater mInflater = getLayoutInflater();
			RelativeLayout trialView = (RelativeLayout)mInflater.inflate(R.layout.end_of_trial, null);			
			RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mParams.addRule(RelativeLayout.CENTER_VERTICAL);
			trialView.setLayoutParams(mParams);
			layout.addView(trialView);
			
			Button btnExit = (Button) findViewById(R.id.btnExit);
			btnExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent broadscast = new Intent("ru.norlevo.ikidslight.allowed_app_to_be_restarted");
					// Tells listeners to stop scanning apps before the activity closes.
					broadscast.putExtra("stop_scanning", true);
					sendBroadcast(broadscast);
					MainActivity.isScannerStoped = true;
					
					// The flags are cleared here, so onStop later sees them false and skips a
					// second unbindService, which would throw IllegalArgumentException.
					if (isServiceBound && mServiceConn != null) {
						unbindService(mServiceConn);
						isServiceBound = false;
					}
					if (isScannerBound && mScannerConn != null) {
						unbindService(mScannerConn);
						isScannerBound = false;
					}					
					isRegistrationFoto = true;
					finish();
				}
			});

			Button btnBuy = (Button) findViewById(R.id.btnBuy);
			btnBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent broadscast = new Intent("ru.norlevo.ikidslight.allowed_app_to_be_restarted");
					broadscast.putExtra("stop_scanning", true);
					sendBroadcast(broadscast);
					MainActivity.isScannerStoped = true;
					if (isServiceBound && mServiceConn != null) {
						unbindService(mServiceConn);
						isServiceBound = false;
					}
					if (isScannerBound && mScannerConn != null) {
						unbindService(mScannerConn);
						isScannerBound = false;
					}
					isRegistrationFoto = true;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id=ru.norlevo.ikidspaid"));
					startActivity(browserIntent);
					finish();
				}
			});			
		}
	}

	/**
	 * Updates the clock, then sleeps to the next minute: at 12:00:30.500 the remainder is 30,500
	 * ms, so it sleeps 29,501 ms and wakes at 12:01:00.001. An interrupt sets the flag again, so
	 * the loop ends.
	 */
	class CountDownRunner implements Runnable{
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    // sleep until just past the start of the next minute
                    long sleeptime = (60001 - System.currentTimeMillis() % 60000);
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch(Exception e){
                   
                }
            }
        }
    }

	/**
	 * Posts the update to the UI thread, because the clock thread may not touch views itself.
	 */
	public void doWork() {
		  runOnUiThread(new Runnable() {
		    public void run() {
		      try{
		      mCurrentTimeView.setText(sdfCurTimeView.format(System.currentTimeMillis()));
		      }catch (Exception e) {}
		    }
		  });
		}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this activity drops parent status, so the next focus gain runs the lock
		// check.
		isParent = false;
	}

	@Override
	protected void onDestroy() {
		mClockThread.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The unlock time is reloaded here because other screens or the service may have changed
		// it while this one was hidden.
		mUnlockTime = HelperUtils.getUnlockTime();
	    try {
	    	String package_name = HelperUtils.getStartPackageName();
	    	// When an app launch was recorded, stores a statistics row with its category, name,
	    	// start time and run length. For a start at 10,000 ms and a resume at 70,000 ms, the
	    	// run length is 60,000 ms. The record is then cleared with -1 and an empty name, so it
	    	// is counted only once.
	    	if (package_name.length() > 0) {
		    	Dao<StatisticsValue, Integer> dao = HelperUtils.getDatabaseHelper().getStatisticDao();
				StatisticsValue stat = new StatisticsValue(HelperUtils.getStartPackageCategory(), HelperUtils.getStartPackageName(), HelperUtils.getStartPackageTime(), ( System.currentTimeMillis() - HelperUtils.getStartPackageTime() ));
				dao.create(stat);
	    	}
	    } catch (SQLException e) { 
	        Log.e("Screen off", "Could not update using apps information", e); 
	    }  		
		HelperUtils.setStartPackageTime(-1, "");
        try
        {
                // A second registration throws IllegalArgumentException, which is only logged.
                registerReceiver(mMediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        catch (IllegalArgumentException e)
        {
        	Log.e(TAG, "Receiver alredy registered");
        }
		
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bound flags come from bindService's return value; the connection callbacks update
		// them again later. The scanner is bound only when HelperUtils supplies an intent for it.
		isServiceBound = bindService(HelperUtils.getServiceIntent(), mServiceConn, BIND_AUTO_CREATE);
		Intent intent = HelperUtils.getScannerIntent();
		if (intent != null) {
			isScannerBound = bindService(HelperUtils.getScannerIntent(), mScannerConn, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any toast still showing, so it does not linger after the screen stops.
		if (mPopupMessage != null) {
			mPopupMessage.cancel();
		}
		if (isServiceBound && mServiceConn != null) {
			unbindService(mServiceConn);
			isServiceBound = false;
		}
		if (isScannerBound && mScannerConn != null) {
			unbindService(mScannerConn);
			isScannerBound = false;
		}
	}

	/**
	 * Like the two methods below, this forwards to the time service only while it is bound and
	 * connected; otherwise the request is dropped.
	 */
	public void onTimeUpdate() {
		if (isServiceBound && mTimeService != null) {					
			mTimeService.update();
		}	
	}
	
	public void onParentTimeUpdate(long result) {
		if (isServiceBound && mTimeService != null) {					
			mTimeService.updateParentLock(result);
		}	
	}

	public void onFolderOpen(int minutes) {
		// Folders never get a time lock in parent mode.
		if (isServiceBound && isParentMode == false && mTimeService != null) {
			mTimeService.folderLock(minutes);
		}
	}

	public void removeFolder(int id) {
		
	}

	public static void setParent(boolean value) {
		isParent = value;
	}

	/**
	 * Each show method opens its popup with this activity as host; some construct the popup,
	 * others call its static show method.
	 */
	public void showChangeBgPopup() {
		new NewChangeBackgroundPopup(this);
	}
	
	public void showChangeMenuBgPopup() {
		new ChangeMenuBackgroundPopup(this);
	}
	
	public void showChangeIconsBgPopup() {
		new ChangeIconsBackgroundPopup(this);		
	}
	
	public void showAccessPointsPopup() {
		new AccessPointsPopup(this);
	}

	public void showAvatarSourcePopup() {
		new AvatarSourcePopup(this);		
	}

	public void checkForUpdate() {
		// needUpdate and mUpdateUrl are set outside this class; the positive button opens
		// mUpdateUrl in a viewer.
		if (needUpdate) {
			mUpdateAlert = new AlertDialog.Builder(this);
			mUpdateAlert.setTitle(R.string.auto_update_alert_title);
			mUpdateAlert.setMessage(getString(R.string.auto_update_alert_message) + " " + getString(R.string.update_ikids_message));
			mUpdateAlert.setPositiveButton(R.string.auto_update_alert_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdateUrl)));
				}
			});
			mUpdateAlert.setNegativeButton(R.string.update_ikids_cancel, null);
			mUpdateAlert.show();
		}
	}

	public void showDirAccessSettingsPopup() {
		new DirAccessSettingsPopup(this);
	}

	public void showRegistrationPopup() {
		RegistrationPopup.showPopup(this);
	}

	public void showLanguagesPopup() {
		LanguagesPopup.showPopup(this);
	}

	public void showStatisticsPopup() {
		StatisticsPopup.showPopup(this);
	}

	public void showDialogPopup(int message_res, int ok_res, int cancel_res, View.OnClickListener ok_listener, View.OnClickListener cancel_listener) {
		DialogPopup.showPopup(this, message_res, ok_res, cancel_res, ok_listener, cancel_listener);
	}

	public void showAddSitePopup() {
		new AddSitePopup(this);
	}

	public void showWhiteListPopup() {
		WhiteListPopup.showPopup(this);
	}

	public void showChangePassPopup() {
		ChangePasswordPopup.showPopup(this);
	}

	public void showParentSettingsPopup() {
		new ParentSettingsPopup(this);
	}

	public void showSettingsPopup() {
		SettingsPopup.showSettings(this);
	}

    public void startCameraAndGetPicture() {
        // Clears parent mode before leaving for the camera app.
        setParentMode(false);
        try {
        	File storageDir = Environment.getExternalStorageDirectory();
        	File avatarDir = new File(storageDir.getAbsolutePath() + "/iKids/");
        	if(!avatarDir.exists()){
        		avatarDir.mkdirs();
        	}

        	// The camera writes straight into this fixed file, and mUri is set before launch so
        	// onActivityResult can crop it. Any failure is only logged.
        	File file = new File(avatarDir.getAbsolutePath() + "/avatar.png");            
            mUri = Uri.fromFile(file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            startActivityForResult(intent, CAMERA_REQUEST);
        } catch (Exception e) {
            Log.e(TAG, "Can't save file.");
        }
    }

    /**
     * Lets the user pick any image; its URI arrives in the result data under SELECT_PHOTO.
     */
    public void startGalleryAndGetPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

	protected void createViewPager(List<ObjectFragment> pages, int current_page) {
		mPages = pages;
		mCollectionPagerAdapter = null;
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// The pager first gets an adapter with no pages and the page count, then a second adapter
		// holding the pages replaces it.
		mCollectionPagerAdapter = new CollectionPagerAdapter(this, getSupportFragmentManager(), null, mPagesCounterView);
		mCollectionPagerAdapter.setNumPages(pages.size(), 0);
		mViewPager.setAdapter(mCollectionPagerAdapter);

		mCollectionPagerAdapter = new CollectionPagerAdapter(this, getSupportFragmentManager(), pages, mPagesCounterView);
		mViewPager.setAdapter(mCollectionPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int position) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Shows the current image on the indicator child at the selected position and the
				// other image on every other child.
				for (int i = 0; i < mPagesCounterView.getChildCount(); i++) {
					ImageView iv = (ImageView) mPagesCounterView.getChildAt(i);
					if (i == position) {
						iv.setImageBitmap(mCurrentPageImage);
					} else {
						iv.setImageBitmap(mNotCurrentPageImage);
					}
				}
			}
		});
		// The start page is clamped to the last page: asking for page 5 of 3 opens index 2.
		int page_index = (current_page >= pages.size()) ? pages.size() - 1 : current_page;
		mViewPager.setCurrentItem(page_index);
	}

	/**
	 * The caller must already have appended the page to mPages; this resizes the adapter and moves
	 * to the new last page.
	 */
	public void addPage() {
		mCollectionPagerAdapter.setNumPages(mPages.size(), mPages.size() - 1);
		mCollectionPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mPages.size() - 1);
	}
	

	/**
	 * Needs at least one page, since it removes the last one. The current item index is kept.
	 */
	public void removePage() {
		mPages.remove(mPages.size() - 1);
		NUM_PAGES = mPages.size();
		mCollectionPagerAdapter.setNumPages(mPages.size(), mViewPager.getCurrentItem());
		mCollectionPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the page by object equality, then moves to whatever is now the last page.
	 */
	public void removePage(ObjectFragment page) {
		mPages.remove(page);
		NUM_PAGES = mPages.size();
		mCollectionPagerAdapter.setNumPages(mPages.size(), mViewPager.getCurrentItem());
		mCollectionPagerAdapter.notifyDataSetChanged();		
		mViewPager.setCurrentItem(mPages.size()-1);
	}

}
