/*
 * Shows a full-screen message dialog with a message, an OK button and an optional cancel button
 * whose labels come from string resources. Each button first runs the listener passed to
 * showPopup, if any, and then dismisses. A single instance lives in a static field. A second
 * showPopup call with the same context shows that instance again with its earlier text and
 * listeners, since no new dialog is built.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class DialogPopup extends Dialog implements View.OnClickListener,
		BaseDialogInterface {

	private static DialogPopup mInstance;

	private TextView tvMessage;

	private Button btnOk;
	private Button btnCancel;

	private static Context mContext;

	private String strMessage;
	private String strOk;
	private String strCancel;

	private DialogPopup(Context context, String message, String ok,
			String cancel, View.OnClickListener ok_listener,
			View.OnClickListener cancel_listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.message_dialog);
		mInstance = this;
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mInstance = null;
			}
		});
		strMessage = message;
		strCancel = cancel;
		strOk = ok;
		IKidsApplication.getApplication(mContext).getFont();

		btnCancel = (Button) findViewById(R.id.btnCancel);
		// An empty cancel label hides the button with INVISIBLE, which keeps its space in the
		// layout.
		if (strCancel.length() != 0) {
			btnCancel.setText(strCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(cancel_listener != null)
						cancel_listener.onClick(v);
					dismiss();
				}
			});
		} else {
			btnCancel.setVisibility(View.INVISIBLE);
		}
		
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setText(strOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ok_listener != null)
					ok_listener.onClick(v);
				dismiss();
			}
		});
		
		tvMessage = (TextView) findViewById(R.id.textView);
		tvMessage.setText(strMessage);
		
		initElements();
		initListeners();
	}
	
	
	
	@Override
	public void cancel() {

	}

	public void showPopupMessage(int id) {

	}

	/**
	 * All three resource ids are resolved before the instance check, so an unknown id throws even
	 * when an existing dialog would be reused.
	 */
	public static void showPopup(Context context, int message_res, int ok_res, int cancel_res, View.OnClickListener ok_listener, View.OnClickListener cancel_listener) {
		String message = context.getResources().getString(message_res);
		String ok = context.getResources().getString(ok_res);
		String cancel = context.getResources().getString(cancel_res);
		if(mInstance == null){
			new DialogPopup(context, message, ok, cancel,
					ok_listener, cancel_listener);
		} else {
			if(!mContext.equals(context)){
				new DialogPopup(context, message, ok, cancel,
						ok_listener, cancel_listener);	
			}
		}
		// mInstance is non-null here because the constructor assigns it before show() is reached.
		mInstance.show();
	}

	@Override
	public void initElements() {

	}

	@Override
	public void initListeners() {
		
	}

	@Override
	public void onClick(View v) {

	}

}
