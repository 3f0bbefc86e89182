/*
 * Serves as the base for full-screen translucent popups built from a layout resource. The
 * constructor sets the content and shows the dialog. It then calls init, which finds the optional
 * background and calls initElements, followed by initListeners and setBackground. Subclass hooks
 * therefore run during super construction, before the subclass's own field initializers and
 * constructor body. Each dialog owns a long-duration Toast for messages, and that Toast is
 * cancelled when the dialog is dismissed.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class BaseDialog extends Dialog implements TextView.OnEditorActionListener,
		BaseDialogInterface {
	protected Toast mPopupMessage;
	protected Context mContext;

	public void showPopupMessage(int resource) {
		mPopupMessage.setText(resource);
		mPopupMessage.show();
	}

	public BaseDialog(Context context, int resource) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCanceledOnTouchOutside(false);

		setContentView(resource);
		this.show();

		BaseActivity.setParent(false);

		if (mPopupMessage == null) {
			mPopupMessage = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
			mPopupMessage.setDuration(Toast.LENGTH_LONG);
		}

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// cancel() is overridden below to do nothing, so this call only does what a
				// subclass override adds.
				BaseDialog.this.cancel();
				BaseDialog.this.mPopupMessage.cancel();
			}
		});

		init();
		initListeners();
		setBackground();

	}

	protected RelativeLayout mBackground;

	public void hideKeyBoard(TextView v) {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow((v).getWindowToken(), 0);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		hideKeyBoard(v);
		// Returning false leaves the editor action unconsumed, so the default handling still runs
		// after the keyboard is hidden.
		return false;
	}

	public void init() {
		mBackground = (RelativeLayout) findViewById(R.id.popup_bg_layout);

		initElements();
	}

	@Override
	public void initListeners() {

	}

	@Override
	public void initElements() {

	}

	@Override
	public void cancel() {

	}

	protected void setBackground() {
		// Layouts without popup_bg_layout get null from findViewById and keep their own
		// background.
		if (mBackground != null) {
			mBackground.setBackgroundResource(R.drawable.bg);
		}
	}

}
