/*
 * Shows a full-screen dialog for changing a four-digit numeric PIN, using three fields for the old
 * PIN, the new PIN and its repeat. Each field's TextWatcher accepts only digits. It keeps the
 * typed digits in one builder and writes a masked, space-padded string of stars into the field
 * from a second builder. On submit, changePassword checks the old PIN with HelperUtils, validates
 * the new one, stores it locally and sends email, old and new PIN to ServerApiHelper. A switch
 * sets a no-PIN mode that substitutes "****" for the new PIN. A single instance is kept in a
 * static field, so later showPopup calls can reuse it.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class ChangePasswordPopup extends Dialog implements View.OnClickListener,
		BaseDialogInterface {

	/**
	 * Set by the constructor and cleared by the dismiss listener; showPopup reuses it while it is
	 * non-null and built for the same context.
	 */
	private static ChangePasswordPopup mInstance;
	private static Context mContext;

	private static EditText mOldPassEditText;
	private static EditText mPass1EditText;
	private static EditText mPass2EditText;

	/**
	 * Each field has a pair of builders: the plain one holds the masked text written into the
	 * EditText, and the one ending in an underscore holds the real digits (0 to 4 of them). They
	 * are static, so every instance shares them until clearOldPass or clearNewPass replaces them.
	 */
	private static StringBuilder mPassOld = new StringBuilder();
	private static StringBuilder mPassOld_ = new StringBuilder();
	private static StringBuilder mPass1 = new StringBuilder();
	private static StringBuilder mPass1_ = new StringBuilder();
	private static StringBuilder mPass2 = new StringBuilder();
	private static StringBuilder mPass2_ = new StringBuilder();

	/**
	 * Set by onTextChanged and read by afterTextChanged of the same edit; all three watchers share
	 * these two fields because each edit runs both callbacks in that order.
	 */
	private static boolean isNumber = false;

	private static char mlastChar;

	/**
	 * Set just before a field is emptied by code, so that field's next afterTextChanged resets the
	 * flag and skips the masking logic instead of treating the change as a deletion.
	 */
	private static boolean isCleaning = false;

	/**
	 * When true, the new-PIN fields are disabled and changePassword uses "****" as the new PIN.
	 */
	private boolean isEmptyPassword = false;
	private TextView mEmptyPasswordText;
	private ImageView mEmptyPasswordSwitch;

	private Toast mPopupMessage;

	private ChangePasswordPopup(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.password_change);
		mInstance = this;
		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		// Closing the dialog frees the static instance and empties all three fields and their
		// digit builders, so reopening starts blank.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mInstance = null;
				clearScreen();
				mPopupMessage.cancel();
			}
		});
		initElements();
		initListeners();
	}

	@Override
	public void cancel() {
		clearScreen();
	}

	public void showPopupMessage(int id) {
		mPopupMessage.setText(id);
		mPopupMessage.show();
	}

	/**
	 * The constructor assigns mInstance, so it is non-null by the time show() runs; a different
	 * context gets a fresh dialog.
	 */
	public static void showPopup(Context context) {
		if (mInstance == null) {
			new ChangePasswordPopup(context);
		} else {
			if (!mContext.equals(context)) {
				new ChangePasswordPopup(context);
			}
		}
		mInstance.show();
	}

	@Override
	public void initElements() {
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		mOldPassEditText = (EditText) findViewById(R.id.OldPassEditText);
		// Watcher for the old PIN; the two new-PIN watchers below repeat the same logic on their
		// own builders.
		mOldPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNumber = false;
				// Only the character inserted at start is checked; on a deletion start can equal
				// the length, and then nothing is checked and isNumber stays false.
				if (s.length() - 1 >= start) {
					switch (s.charAt(start)) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						mlastChar = s.charAt(start);
						isNumber = true;
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isCleaning) {
					isCleaning = false;
				} else if (isNumber && mPassOld_.length() != 4) {
					if (s.length() > mPassOld.length()) {
						// Display grows by 12 spaces plus a star per digit: after one digit it is
						// "*" plus 12 spaces (13 chars), after two 25 chars, after three 37. The
						// fourth digit only turns the last space into a star, keeping 37 chars
						// with stars at 0, 12, 24 and 36.
						if (mPassOld_.length() == 3) {
							mPassOld.replace(mPassOld.length() - 1,
									mPassOld.length(), "*");
						} else {
							if (mPassOld_.length() == 0)
								mPassOld.append("*");
							else
								mPassOld.replace(mPassOld.length() - 1,
										mPassOld.length(), "*");
							mPassOld.append("            ");
						}
						mPassOld_.append(mlastChar);
						// setText re-enters this watcher; there start is 0 and the char is a star,
						// so isNumber is false and the lengths match, so nothing changes again.
						mOldPassEditText.setText(mPassOld.toString());
						mOldPassEditText.setSelection(mPassOld.length());
					}
				} else {

					// Longer text here means a rejected key (non-digit or fifth digit), so the
					// previous masked text is put back.
					if (s.length() > mPassOld.length()) {
						mOldPassEditText.setText(mPassOld.toString());
						mOldPassEditText.setSelection(mPassOld.length());
					} else if (s.length() < mPassOld.length()) {
						// Deletion undoes one digit: from four, the final star becomes a space (37
						// chars, the three-digit form); otherwise 13 chars are removed and one
						// space added back, e.g. 37 becomes 25. For the last digit the 13 removed
						// chars empty the field.
						if (mPassOld_.length() == 4) {
							mPassOld.delete(mPassOld.length() - 1,
									mPassOld.length());
							mPassOld.append(" ");
						} else {
							mPassOld.delete(mPassOld.length() - 13,
									mPassOld.length());
							if (mPassOld_.length() != 1)
								mPassOld.append(" ");
						}
						mPassOld_.deleteCharAt(mPassOld_.length() - 1);
						mOldPassEditText.setText(mPassOld.toString());
						mOldPassEditText.setSelection(mPassOld.length());
					}
				}
			}
		});
		mPass1EditText = (EditText) findViewById(R.id.newPass1TextView);
		mPass1EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNumber = false;
				if (s.length() - 1 >= start) {
					switch (s.charAt(start)) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						mlastChar = s.charAt(start);
						isNumber = true;
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isCleaning) {
					isCleaning = false;
				} else if (isNumber && mPass1_.length() != 4) {
					if (s.length() > mPass1.length()) {
						if (mPass1_.length() == 3) {
							mPass1.replace(mPass1.length() - 1,
									mPass1.length(), "*");
						} else {
							if (mPass1_.length() == 0)
								mPass1.append("*");
							else
								mPass1.replace(mPass1.length() - 1,
										mPass1.length(), "*");
							mPass1.append("            ");
						}
						mPass1_.append(mlastChar);
						mPass1EditText.setText(mPass1.toString());
						mPass1EditText.setSelection(mPass1.length());
					}
				} else {
					if (s.length() > mPass1.length()) {
						mPass1EditText.setText(mPass1.toString());
						mPass1EditText.setSelection(mPass1.length());
					} else if (s.length() < mPass1.length()) {
						if (mPass1_.length() == 4) {
							mPass1.delete(mPass1.length() - 1, mPass1.length());
							mPass1.append(" ");
						} else {
							mPass1.delete(mPass1.length() - 13, mPass1.length());
							if (mPass1_.length() != 1)
								mPass1.append(" ");
						}
						mPass1_.deleteCharAt(mPass1_.length() - 1);
						mPass1EditText.setText(mPass1.toString());
						mPass1EditText.setSelection(mPass1.length());
					}
				}
			}
		});
		mPass2EditText = (EditText) findViewById(R.id.newPass2TextView);
		mPass2EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNumber = false;
				if (s.length() - 1 >= start) {
					switch (s.charAt(start)) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						mlastChar = s.charAt(start);
						isNumber = true;
						break;
					default:
						break;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isCleaning) {
					isCleaning = false;
				} else if (isNumber && mPass2_.length() != 4) {
					if (s.length() > mPass2.length()) {
						if (mPass2_.length() == 3) {
							mPass2.replace(mPass2.length() - 1,
									mPass2.length(), "*");
						} else {
							if (mPass2_.length() == 0)
								mPass2.append("*");
							else
								mPass2.replace(mPass2.length() - 1,
										mPass2.length(), "*");
							mPass2.append("            ");
						}
						mPass2_.append(mlastChar);
						mPass2EditText.setText(mPass2.toString());
						mPass2EditText.setSelection(mPass2.length());
					}
				} else {
					if (s.length() > mPass2.length()) {
						mPass2EditText.setText(mPass2.toString());
						mPass2EditText.setSelection(mPass2.length());
					} else if (s.length() < mPass2.length()) {
						if (mPass2_.length() == 4) {
							mPass2.delete(mPass2.length() - 1, mPass2.length());
							mPass2.append(" ");
						} else {
							mPass2.delete(mPass2.length() - 13, mPass2.length());
							if (mPass2_.length() != 1)
								mPass2.append(" ");
						}
						mPass2_.deleteCharAt(mPass2_.length() - 1);
						mPass2EditText.setText(mPass2.toString());
						mPass2EditText.setSelection(mPass2.length());
					}
				}
			}
		});
		Button regBtn = (Button) findViewById(R.id.regBtn);
		regBtn.setTypeface(typeface);
		regBtn.setOnClickListener(this);
		Button closeBtn = (Button) findViewById(R.id.pass_popup_close_btn);
		closeBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.passRestoreTitle))
				.setTypeface(typeface);
		mEmptyPasswordText = (TextView) findViewById(R.id.passwordSwitcherText);
		mEmptyPasswordText.setTypeface(typeface);
		mEmptyPasswordSwitch = (ImageView) findViewById(R.id.passwordSwitcher);
		// Toggling no-PIN mode swaps the switch image, hides the keyboard when turning on, and
		// disables and dims both new-PIN fields.
		mEmptyPasswordSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isEmptyPassword = !isEmptyPassword;
				if (isEmptyPassword) {

					mEmptyPasswordSwitch.setImageResource(R.drawable.switcher_on);
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				} else {
					mEmptyPasswordSwitch.setImageResource(R.drawable.switcher_off);
				}
				mPass1EditText.setEnabled(!isEmptyPassword);
				mPass2EditText.setEnabled(!isEmptyPassword);
				mPass1EditText.setAlpha(isEmptyPassword ? 0.5f : 1f);
				mPass2EditText.setAlpha(isEmptyPassword ? 0.5f : 1f);
			}
		});
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing is refused while the activity reports it is locked; mContext must be a
		// BaseActivity for this cast.
		case R.id.pass_popup_close_btn:
			if (!((BaseActivity) mContext).isLocked())
				dismiss();
			break;
		case R.id.regBtn:
			changePassword();
			break;
		default:
			break;
		}
	}

	private void changePassword() {
		// Writing "****" into both new-PIN builders makes the length and match checks below pass.
		if (isEmptyPassword) {
			mPass1_ = new StringBuilder();
			mPass2_ = new StringBuilder();
			mPass1_.append("****");
			mPass2_.append("****");
		}
		// With no PIN stored ("****") there is no old PIN to type.
		if (HelperUtils.checkPass("****"))
			mPassOld_ = new StringBuilder("****");
		// The old PIN is checked first. On failure that field is cleared, and the new digits are
		// kept, unless no-PIN mode put "****" in their place.
		if (!HelperUtils.checkPass(mPassOld_.toString())) {
			showPopupMessage(R.string.pass_change_old_pass_incorrect);
			clearOldPass();
			if (isEmptyPassword)
				clearNewPass();
		} else {
			// A failed length or match check shows a message and leaves all fields as typed.
			if (mPass1_.length() < 4)
				showPopupMessage(R.string.pass_change_new_pass_too_short);
			else {
				if (!mPass1_.toString().equals(mPass2_.toString()))
					showPopupMessage(R.string.pass_change_new_pass_not_identical);
				else {
					// On success the new PIN is saved locally before the server request;
					// super.dismiss then fires the dismiss listener, which clears the fields.
					HelperUtils.setParentPass(mPass1_.toString());
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("email", HelperUtils.getEmail());
					data.put("old_pass", mPassOld_.toString());
					data.put("pass", mPass1_.toString());
					new ServerApiHelper(data, mContext).execute(ServerApiHelper.METHOD_CHANGE_PASSWORD);
					super.dismiss();
				}
			}
		}
	}

	private void clearScreen() {
		clearOldPass();
		clearNewPass();
	}

	private void clearOldPass() {
		isCleaning = true;
		mOldPassEditText.setText("");
		mPassOld = new StringBuilder();
		mPassOld_ = new StringBuilder();
	}

	private void clearNewPass() {
		isCleaning = true;
		mPass1EditText.setText("");
		// Set again because the first setText already used up the flag in the first field's
		// watcher.
		isCleaning = true;
		mPass2EditText.setText("");
		mPass1 = new StringBuilder();
		mPass1_ = new StringBuilder();
		mPass2 = new StringBuilder();
		mPass2_ = new StringBuilder();
	}

}
