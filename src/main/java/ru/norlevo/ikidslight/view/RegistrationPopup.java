/*
 * Full-screen registration dialog that collects an e-mail and a four-digit parent password typed
 * twice, or lets the user switch the password off. Each password field has a watcher:
 * onTextChanged records whether the inserted character is a digit, and afterTextChanged updates a
 * static masked buffer and a static digit buffer, then writes the mask back into the field. The
 * register button checks the e-mail, the password length and the match, stores both through
 * HelperUtils, dismisses and opens InitialStep2Popup. One static instance is kept per context, and
 * dismissing it clears the fields and buffers.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class RegistrationPopup extends Dialog implements View.OnClickListener,
		BaseDialogInterface {
	private boolean isEmptyPassword = false;
	private ImageView mEmptyPasswordSwitch;
	private TextView mEmptyPasswordText;
	/**
	 * The dialog being shown; showPopup builds a new one when none exists or the context differs,
	 * and onDismiss sets it back to null.
	 */
	private static RegistrationPopup mInstance;
	/**
	 * Last digit seen by either onTextChanged, used by the matching afterTextChanged.
	 */
	private static char mlastChar;
	// mPass1/mPass2 hold the masked text shown in the fields,
	// mPass1_/mPass2_ hold the digits actually entered.
	private static StringBuilder mPass1 = new StringBuilder();
	private static StringBuilder mPass1_ = new StringBuilder();
	private static StringBuilder mPass2 = new StringBuilder();
	private static StringBuilder mPass2_ = new StringBuilder();
	/**
	 * Set by onTextChanged and read by afterTextChanged to decide whether the edit adds a digit.
	 */
	private static boolean isNumber = false;
	private EditText mRegMail, mRegPass1, mRegPass2;
	private TextView mPassNotEquals;
	/**
	 * Tells the next afterTextChanged call to skip one programmatic clear and reset the flag.
	 */
	private static boolean isCleaning = false;
	private static Context mContext;
	private RelativeLayout mBackground;
	private Toast mPopupMessage;

	private RegistrationPopup(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.registration);
		mInstance = this;
		// The toast is built once per dialog and reused, so a new message replaces the text of the
		// one shown.
		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clears fields and static buffers so the next dialog starts empty.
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

	public static void showPopup(Context context) {
		if (mInstance == null) {
			new RegistrationPopup(context);
		} else if (!mContext.equals(context)) {
			new RegistrationPopup(context);
		}
		mInstance.show();
	}

	@Override
	public void initElements() {
		mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);
		if (mBackground != null){
			mBackground.setBackgroundResource(R.drawable.bg);
		}
		Typeface typeface = IKidsApplication.getApplication(mContext).getFont();
		mRegMail = (EditText) findViewById(R.id.regEmail);
		mRegPass1 = (EditText) findViewById(R.id.regPass1);
		mRegPass2 = (EditText) findViewById(R.id.regPass2);
		mPassNotEquals = (TextView) findViewById(R.id.PassNotEqualsTextView);
		mEmptyPasswordText = (TextView) findViewById(R.id.passwordSwitcherText);
		mEmptyPasswordText.setTypeface(typeface);

		mEmptyPasswordSwitch = (ImageView) findViewById(R.id.passwordSwitcher);
		mRegMail.setTypeface(typeface);
		// Prefills the e-mail when HelperUtils already holds one.
		String email = HelperUtils.getEmail();
		if (email != null) {
			mRegMail.setText(email);
		}
		mRegPass1.setTypeface(typeface);
		mRegPass1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNumber = false;
				// Reads only the first inserted character; a deletion at the end leaves start past
				// the last character, so isNumber stays false.
				if ((s.length() - 1) >= start) {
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
					// A typed digit makes the field one longer than the mask. Stars sit 12 spaces
					// apart: after 1 digit the mask is a star plus 12 spaces (13), after 2 it is
					// 25, after 3 it is 37, the trailing space becoming the new star before 12
					// spaces are added.
					if (s.length() > mPass1.length()) {
						// The fourth star takes the last space with no padding, so the full mask
						// stays 37 long.
						if (mPass1_.length() == 3) {
							mPass1.replace(mPass1.length() - 1,
									mPass1.length(), "*");
						} else {
							if (mPass1_.length() == 0) {
								mPass1.append("*");
							} else {
								mPass1.replace(mPass1.length() - 1,
										mPass1.length(), "*");
							}
							mPass1.append("            ");
						}
						mPass1_.append(mlastChar);
						// setText re-enters this watcher, but the new text starts with a star and
						// matches the mask length, so that call changes nothing.
						mRegPass1.setText(mPass1.toString());
						mRegPass1.setSelection(mPass1.length());
					}
				} else {
					// A non-digit, or a fifth digit, is undone by restoring the mask.
					if (s.length() > mPass1.length()){
						mRegPass1.setText(mPass1.toString());
						mRegPass1.setSelection(mPass1.length());
					} else if (s.length() < mPass1.length()) {

						// Backspace with 4 digits turns the last star back into a space, keeping
						// 37; otherwise the last star and its 12 spaces are cut, e.g. 37 to 24,
						// and one space is added back for 25, the 2-digit mask; from 1 digit the
						// cut leaves an empty field.
						if (mPass1_.length() == 4) {
							mPass1.delete(mPass1.length() - 1, mPass1.length());
							mPass1.append(" ");
						} else {

							mPass1.delete(mPass1.length() - 13, mPass1.length());

							if (mPass1_.length() != 1) {
								mPass1.append(" ");
							}
						}
						mPass1_.deleteCharAt(mPass1_.length() - 1);
						mRegPass1.setText(mPass1.toString());
						mRegPass1.setSelection(mPass1.length());
					}
				}
			}
		});
		mRegPass2.setTypeface(typeface);
		// Same masking as the first field, using the second pair of buffers.
		mRegPass2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				isNumber = false;
				if ((s.length() - 1) >= start) {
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
							if (mPass2_.length() == 0) {
								mPass2.append("*");
							} else {
								mPass2.replace(mPass2.length() - 1,
										mPass2.length(), "*");
							}
							mPass2.append("            ");
						}
						mPass2_.append(mlastChar);
						mRegPass2.setText(mPass2.toString());
						mRegPass2.setSelection(mPass2.length());
					}
				} else {
					if (s.length() > mPass2.length()){
						mRegPass2.setText(mPass2.toString());
						mRegPass2.setSelection(mPass2.length());
					} else if (s.length() < mPass2.length()) {

						if (mPass2_.length() == 4) {
							mPass2.delete(mPass2.length() - 1, mPass2.length());
							mPass2.append(" ");
						} else {

							mPass2.delete(mPass2.length() - 13, mPass2.length());

							if (mPass2_.length() != 1) {
								mPass2.append(" ");
							}
						}
						mPass2_.deleteCharAt(mPass2_.length() - 1);
						mRegPass2.setText(mPass2.toString());
						mRegPass2.setSelection(mPass2.length());
					}
				}
			}

		});
		mPassNotEquals.setTypeface(typeface);

		((TextView) findViewById(R.id.regTitle)).setTypeface(typeface);

		Button regBtn = ((Button) findViewById(R.id.regBtn));
		regBtn.setTypeface(typeface);
		regBtn.setOnClickListener(this);
		
		mEmptyPasswordSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching on disables and dims both password fields and hides the keyboard; the
				// digit buffers keep their content until registration.
				isEmptyPassword = !isEmptyPassword;
				if (isEmptyPassword) {
					mEmptyPasswordSwitch.setImageResource(R.drawable.switcher_on);
					InputMethodManager inputManager = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					mEmptyPasswordSwitch.setImageResource(R.drawable.switcher_off);
				}
				mRegPass1.setEnabled(!isEmptyPassword);
				mRegPass2.setEnabled(!isEmptyPassword);
				mRegPass1.setAlpha(isEmptyPassword ? 0.5f : 1f);
				mRegPass2.setAlpha(isEmptyPassword ? 0.5f : 1f);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regBtn:
			registerNewUser();
			break;
		default:
			break;
		}
	}

	private void registerNewUser(){
		CharSequence eMail = mRegMail.getText();
		// Checks run as e-mail, then length, then match, and only the first failure is shown.
		if (!isValidEmail(eMail)) {
			showPopupMessage(R.string.reg_pass_email_not_valid);
		} else {
			// With no password, both digit buffers become four stars, so the length and match
			// checks pass and that string is stored as the parent password.
			if (isEmptyPassword){
				mPass1_ = new StringBuilder();
				mPass2_ = new StringBuilder();
				mPass1_.append("****");
				mPass2_.append("****");
			}
			if (mPass1_.length() < 4) {
				showPopupMessage(R.string.reg_pass_to_short);
			} else {
				if (!mPass1_.toString().equals(mPass2_.toString())) {
					showPopupMessage(R.string.reg_pass_not_equals);
				} else {
					// Values are saved before dismiss(), whose listener clears the buffers.
					HelperUtils.setEmail(eMail.toString());
					HelperUtils.setParentPass(mPass1_.toString());
					dismiss();
					InitialStep2Popup.showPopup(mContext);
				}
			}
		}
	}
	
	/**
	 * Null is rejected; otherwise the whole text must match the platform e-mail pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	private void clearScreen() {
		clearEmail();
		clearPass();
	}

	private void clearEmail() {
		isCleaning = true;
		mRegMail.setText("");
	}

	private void clearPass() {
		isCleaning = true;
		// Each setText("") fires its watcher, which skips it and uses isCleaning up. The buffers
		// are then replaced, so fields and buffers both end empty.
		mRegPass1.setText("");
		isCleaning = true;
		mRegPass2.setText("");
		mPass1 = new StringBuilder();
		mPass1_ = new StringBuilder();
		mPass2 = new StringBuilder();
		mPass2_ = new StringBuilder();	}

	@Override
	public void initListeners() {

	}

}
