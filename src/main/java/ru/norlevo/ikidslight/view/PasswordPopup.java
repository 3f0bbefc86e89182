/*
 * Shows a full-screen four-digit keypad that guards a parent-only action and runs it once the
 * entry is accepted. The static showPopup entry points record the requested action and context in
 * static fields, reuse or create the single live instance, and may start a countdown of the
 * activity's lock time. Digit taps go through onClick and addSymbol; the fourth digit triggers
 * checkPass, which calls the static gotoAction. For DEF_ACTION it then offers a time list instead
 * of closing. Because that state is static, only one popup and one pending action exist at a time.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class PasswordPopup extends Dialog implements View.OnClickListener, BaseDialogInterface {

	/**
	 * Action codes run in sequence from -1: DEF_ACTION -1, BACK_PRESSED 0, PARENT_SETINGS 1,
	 * ADD_BUTTON 2, DEL_BUTTON 3, DEF_LOUNCHER 4, OPEN_DIR 5, REMOVE_FOLDER 6; gotoAction switches
	 * on these values.
	 */
	public static final int DEF_ACTION = -1;
	public static final int BACK_PRESSED = DEF_ACTION + 1;;
	public static final int PARENT_SETINGS = BACK_PRESSED + 1;;
	public static final int ADD_BUTTON = PARENT_SETINGS + 1;;
	public static final int DEL_BUTTON = ADD_BUTTON + 1;;
	public static final int DEF_LOUNCHER = DEL_BUTTON+ 1;
	public static final int OPEN_DIR = DEF_LOUNCHER+ 1;
	public static final int REMOVE_FOLDER = OPEN_DIR+ 1;
	
	private RelativeLayout mBackground;

	/**
	 * Four star slots, filled in order; mCurrentPassNum counts the filled slots and stays between
	 * 0 and 4.
	 */
	private TextView[] mPassViews;
	private int mCurrentPassNum = 0;

	private Button mRecoveryBtn;
	private TextView mRecoveryMessage;

	private StringBuilder mPassword;

	private Toast mPopupMessage;

	/**
	 * These statics are shared by every instance, so the static gotoAction can run with no dialog
	 * at all, and a later showPopup call overwrites the context and action of an earlier one.
	 */
	private static Context mContext;
	private static int mAction;
	private static PasswordPopup mInstance;
	private static CountDownTimer mBlockClockTimer;
	private static CountDownTimer mBlockIssueMessageTimer;
	private static Calendar mTime = Calendar.getInstance();
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm");
	private static TextView mTextClock, mBlockIssueTextView;
	private static ImageButton mIssueImage;
	private static RelativeLayout mBlockIssueLayout;
	private static int mFolderId;
	private static int mRemoveFolderId;
	private ListView mTimeListView;
	private static boolean isBlockIssueVisible = false;
	private ImageView mBlockIssueImageView;

	@Override
	public void cancel() {
		clearScreen();
	}

	public void showPopupMessage(int id) {
		mPopupMessage.setText(id);
		mPopupMessage.show();
	}

	/**
	 * REMOVE_FOLDER keeps its id apart from mFolderId, so a pending OPEN_DIR folder is not
	 * overwritten.
	 */
	public static void showPopup(Context context, int action, int folderId) {
		if (action == REMOVE_FOLDER) {
			PasswordPopup.mRemoveFolderId = folderId;
		} else {
			PasswordPopup.mFolderId = folderId;
		}
		showPopup(context, action);
	}

	@SuppressWarnings("deprecation")
	public static void showPopup(Context context, int action) {
		// When HelperUtils.checkPass accepts the literal passed here, the keypad is skipped and
		// the action runs at once against the given context.
		if (HelperUtils.checkPass("****"))
			{
			PasswordPopup.mAction = action;
			PasswordPopup.mContext = context;
			gotoAction();
		} else {
			if (mInstance == null) {
				new PasswordPopup(context, action);
			} else if (!PasswordPopup.mContext.equals(context)) {
				new PasswordPopup(context, action);
			}
			PasswordPopup.mAction = action;
			mInstance.show();
			// A lock countdown is shown only for DEF_ACTION and BACK_PRESSED, and only while the
			// activity reports time left; any earlier timer is cancelled so two timers never write
			// the clock.
			long timeWait = ((BaseActivity) PasswordPopup.mContext).getUnLockedTime();
			if ((timeWait > 0)&&(PasswordPopup.mAction == DEF_ACTION || 
					PasswordPopup.mAction == BACK_PRESSED)) {
				PasswordPopup.mIssueImage.setVisibility(View.VISIBLE);
				PasswordPopup.mTextClock.setVisibility(View.VISIBLE);

				if (mBlockClockTimer != null) {
					mBlockClockTimer.cancel();
				}

				mBlockClockTimer = new CountDownTimer(timeWait, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						// One minute is added so the HH:mm text, formatted in UTC as a duration,
						// reads at least 00:01 while time remains. For example, 90,000 ms left
						// becomes 150,000 ms and shows 00:02.
						mTime.setTimeInMillis(millisUntilFinished + DateUtils.MINUTE_IN_MILLIS);
						mTextClock.setText(mDateFormat.format(mTime.getTime()));
					}
					
					@Override
					public void onFinish() {
						mIssueImage.setVisibility(View.GONE);
						mTextClock.setVisibility(View.GONE);
						mBlockIssueLayout.setVisibility(View.GONE);
					}
				}.start();
			} else {
				mIssueImage.setVisibility(View.GONE);
				mTextClock.setVisibility(View.GONE);
				mBlockIssueLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void dismiss() {
		if (mAction != DEF_ACTION)
			super.dismiss();
	}

	private void showRecovery() {
		mRecoveryMessage.setVisibility(View.VISIBLE);
		mRecoveryBtn.setVisibility(View.VISIBLE);
	}

	private void hideRecovery() {
		mRecoveryMessage.setVisibility(View.GONE);
		mRecoveryBtn.setVisibility(View.GONE);
	}

	/**
	 * Private so that instances come only from showPopup. Setting mInstance here is what lets
	 * showPopup call show() right after construction.
	 */
	private PasswordPopup(Context context, int action) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.pass_check_view);
		mInstance = PasswordPopup.this;

		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing mInstance makes the next showPopup build a new dialog; the digits and
				// any pending toast are reset too.
				mInstance = null;
				clearScreen();
				mPopupMessage.cancel();
			}
		});
		
		mBlockIssueLayout = (RelativeLayout) findViewById(R.id.blockIssueLayout);
		mBlockIssueLayout.setVisibility(View.GONE);
		mTextClock = (TextView) findViewById(R.id.textClock);
		mBlockIssueTextView  = (TextView)findViewById(R.id.blockIssueTextView);
		mIssueImage = (ImageButton) findViewById(R.id.pass_popup_block_issue_btn);
		mIssueImage.setVisibility(View.GONE);
		
		
		mTimeListView = (ListView) findViewById(R.id.timeListView);
		mTimeListView.setVisibility(View.GONE);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(PasswordPopup.this.mContext, android.R.layout.simple_list_item_1, 
				PasswordPopup.this.mContext.getResources().getStringArray(R.array.baseTimeValues));
		mTimeListView.setAdapter(adapter);
		mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long interval;
				// Positions map to minutes 15, 30, 45, 60, 120 and 240, so they must match the
				// order of R.array.baseTimeValues. For example, position 4 gives 1000*60*60*2 =
				// 7,200,000 ms. Position 6 only resets the keypad and hides the list, and any
				// other position falls back to 15 minutes.
				switch (position) {
				case 0:
					interval = 1000 * 60 * 15;
					break;
				case 1:
					interval = 1000 * 60 * 30;
					break;
				case 2:
					interval = 1000 * 60 * 45;
					break;
				case 3:
					interval = 1000 * 60 * 60;
					break;
				case 4:
					interval = 1000 * 60 * 60 * 2;
					break;
				case 5:
					interval = 1000 * 60 * 60 * 4;
					break;
				case 6:
					clearScreen();
					mTimeListView.setVisibility(View.GONE);
					return;
				default:
					interval = 1000 * 60 * 15;
					break;
				}

				((BaseActivity) PasswordPopup.mContext).onParentTimeUpdate(interval);
				// mAction is switched away from DEF_ACTION so the overridden dismiss actually
				// closes the dialog.
				mAction = BACK_PRESSED;
				dismiss();
			}
		});

		mBlockIssueImageView = (ImageView) findViewById(R.id.pass_popup_block_issue_btn);
		mBlockIssueImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon toggles the issue message, and showing it starts a single 5-second
				// timer that hides it again; any older timer is cancelled first so it cannot hide
				// a newer display early.
				if (isBlockIssueVisible) {
					mBlockIssueLayout.setVisibility(View.GONE);
					isBlockIssueVisible = false;
					if (mBlockIssueMessageTimer != null) {
						mBlockIssueMessageTimer.cancel();
					}
				} else {
					mBlockIssueLayout.setVisibility(View.VISIBLE);
					mBlockIssueTextView.setText(MainActivity.getIssueMessage());
					mBlockIssueTextView.getText().toString();
					isBlockIssueVisible = true;
					if (mBlockIssueMessageTimer != null) {
						mBlockIssueMessageTimer.cancel();
					}
					mBlockIssueMessageTimer = new CountDownTimer(5000, 5000) {
						
						@Override
						public void onTick(long millisUntilFinished) {

						}
						
						@Override
						public void onFinish() {
							mBlockIssueLayout.setVisibility(View.GONE);
							isBlockIssueVisible = false;
						}
					}.start();
				}
			}
		});

		mBlockIssueLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBlockIssueLayout.setVisibility(View.GONE);
				isBlockIssueVisible = false;
				if (mBlockIssueMessageTimer != null) {
					mBlockIssueMessageTimer.cancel();
				}
			}
		});

		mAction = action;
		mPassword = new StringBuilder();
		// Sized to four to match the four passSymbol views and the length check in addSymbol.
		mPassViews = new TextView[4];

		// UTC makes the countdown millis format as an elapsed duration rather than a local clock
		// time.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		initElements();
		initListeners();
	}

	@Override
	public void initElements() {
		mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
		if (mBackground != null) {
			mBackground.setBackgroundResource(R.drawable.bg);
		}
		Typeface font = IKidsApplication.getApplication(mContext).getFont();

		mRecoveryMessage = (TextView) findViewById(R.id.passRecoveryTextView);
		mRecoveryMessage.setTypeface(font);
		mRecoveryMessage.setVisibility(View.GONE);
		mRecoveryBtn = (Button) findViewById(R.id.recoveryBtn);
		mRecoveryBtn.setOnClickListener(this);
		mRecoveryBtn.setTypeface(font);
		mRecoveryBtn.setVisibility(View.GONE);

		mPassViews[0] = (TextView) findViewById(R.id.passSymbol0);
		mPassViews[1] = (TextView) findViewById(R.id.passSymbol1);
		mPassViews[2] = (TextView) findViewById(R.id.passSymbol2);
		mPassViews[3] = (TextView) findViewById(R.id.passSymbol3);

		final ImageButton closeBtn = (ImageButton) findViewById(R.id.pass_popup_close_btn);
		closeBtn.setOnClickListener(this);
		final Button oneBtn = (Button) findViewById(R.id.oneBtn);
		oneBtn.setOnClickListener(this);
		oneBtn.setTypeface(font);
		final Button twoBtn = (Button) findViewById(R.id.twoBtn);
		twoBtn.setOnClickListener(this);
		twoBtn.setTypeface(font);
		final Button threeBtn = (Button) findViewById(R.id.threeBtn);
		threeBtn.setOnClickListener(this);
		threeBtn.setTypeface(font);
		final Button fourBtn = (Button) findViewById(R.id.fourBtn);
		fourBtn.setOnClickListener(this);
		fourBtn.setTypeface(font);
		final Button fiveBtn = (Button) findViewById(R.id.fiveBtn);
		fiveBtn.setOnClickListener(this);
		fiveBtn.setTypeface(font);
		final Button sixBtn = (Button) findViewById(R.id.sixBtn);
		sixBtn.setOnClickListener(this);
		sixBtn.setTypeface(font);
		final Button sevenBtn = (Button) findViewById(R.id.sevenBtn);
		sevenBtn.setOnClickListener(this);
		sevenBtn.setTypeface(font);
		final Button eightBtn = (Button) findViewById(R.id.eightBtn);
		eightBtn.setOnClickListener(this);
		eightBtn.setTypeface(font);
		final Button nineBtn = (Button) findViewById(R.id.nineBtn);
		nineBtn.setOnClickListener(this);
		nineBtn.setTypeface(font);
		final Button zeroBtn = (Button) findViewById(R.id.zeroBtn);
		zeroBtn.setOnClickListener(this);
		zeroBtn.setTypeface(font);

		final TextView title = (TextView) findViewById(R.id.passTitle);
		title.setTypeface(font);

	}

	@Override
	public void initListeners() {

	}

	private void addSymbol(String symb) {
		// Extra taps after the fourth digit are not stored, but every call that finds four digits
		// runs checkPass again.
		if (mCurrentPassNum < 4) {
			mPassword.append(symb);
			mPassViews[mCurrentPassNum].setText("*");
			mCurrentPassNum++;
		}
		if (mCurrentPassNum >= 4)
			checkPass();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.recoveryBtn:
			// Sends the stored email and parent value to the server for password recovery, then
			// hides the offer until the next wrong entry.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("email", HelperUtils.getEmail());
			data.put("pass", HelperUtils.getParentPass());
			new ServerApiHelper(data, mContext).execute(ServerApiHelper.METHOD_GET_PASSWORD);
			hideRecovery();
			break;

		case R.id.oneBtn:
			addSymbol("1");
			break;
		case R.id.twoBtn:
			addSymbol("2");
			break;
		case R.id.threeBtn:
			addSymbol("3");
			break;
		case R.id.fourBtn:
			addSymbol("4");
			break;
		case R.id.fiveBtn:
			addSymbol("5");
			break;
		case R.id.sixBtn:
			addSymbol("6");
			break;
		case R.id.sevenBtn:
			addSymbol("7");
			break;
		case R.id.eightBtn:
			addSymbol("8");
			break;
		case R.id.nineBtn:
			addSymbol("9");
			break;
		case R.id.zeroBtn:
			addSymbol("0");
			break;
		case R.id.pass_popup_close_btn:
			// The close button does nothing while the activity reports it is locked, and dismiss
			// still blocks DEF_ACTION.
			if (!((BaseActivity) mContext).isLocked())
				dismiss();
			break;
		default:
			break;
		}
	}

	private void checkPass() {
		if (HelperUtils.checkPass(mPassword.toString())) {
			// The action runs before the dialog closes. On success the parent flag is set for
			// every action except BACK_PRESSED, which clears it.
			gotoAction();
			if (mAction != DEF_ACTION) {
				((BaseActivity) mContext).setParent(mAction != BACK_PRESSED);
				super.dismiss();
			} else {
				((BaseActivity) mContext).setParentMode(true);
				mTimeListView.setVisibility(View.VISIBLE);
			}
		} else {
			showPopupMessage(R.string.password_popup_incorrect_password_text);
			// After a wrong entry the recovery option appears and the slots reset for a new
			// attempt.
			showRecovery();
			clearScreen();
		}
	}

	static void gotoAction() {

		switch (mAction) {
		case BACK_PRESSED:
			((BaseActivity) mContext).setParent(false);
			((MainActivity) mContext).goBack();
			break;
		case PARENT_SETINGS:
			((BaseActivity) mContext).setParent(true);
			((BaseActivity) mContext).showParentSettingsPopup();
			break;
		case ADD_BUTTON:
			((BaseActivity) mContext).addButtonPopup();
			break;
		case DEF_LOUNCHER:
			Intent broadscast = new Intent("ru.norlevo.ikidslight.allowed_app_to_be_restarted");
			broadscast.putExtra("stop_scanning", true);
			mContext.sendBroadcast(broadscast);
			MainActivity.isScannerStoped = true;
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(Intent.createChooser(i, "Select Launcher"));
			break;
		case OPEN_DIR:
			Intent intent = new Intent("android.intent.action.FOLDERACTIVITY");
			intent.putExtra("category", mFolderId);
			// The index of the category whose id matches mFolderId is added; if several match, the
			// last one wins, and if none match no index is sent.
			for (int n = 0; n < MainActivity.getCategories().size(); n++)
				if (MainActivity.getCategories().get(n).getId() == mFolderId) intent.putExtra("index", n);
			mContext.startActivity(intent);
			break;
		case REMOVE_FOLDER:
			((BaseActivity) mContext).removeFolder(mRemoveFolderId);

		default:
			break;
		}
	}

	private void clearScreen() {
		// Only the filled slots are blanked, counting down from the last filled one.
		for (int i = mCurrentPassNum - 1; i >= 0; i--) {
			mPassViews[i].setText("");
		}

		mPassword = new StringBuilder();
		mCurrentPassNum = 0;
	}
}
