/*
 * Shows a full-screen dialog with a message, a progress bar and an "n / 100" label, plus an
 * optional cancel button. The caller builds it, shows it and pushes values through updateProgress.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class ProgressInfoPopup extends Dialog implements View.OnClickListener, BaseDialogInterface {
	private String strMessage;
	private String strCancel;

	private Context mContext;
	private TextView tvMessage;
	private TextView tvPrecent;
	private Button btnCancel;
	private ProgressBar progressBar;

	
	/**
	 * cancel must not be null, since its length is read. An empty string hides the button but
	 * keeps its space (INVISIBLE). Otherwise a tap runs cancel_listener, if one was given, and
	 * then dismisses the dialog.
	 */
	public ProgressInfoPopup(Context context, String message, String cancel, final android.view.View.OnClickListener cancel_listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.info_window);
		
		strMessage = message;
		strCancel = cancel;
		
		IKidsApplication.getApplication(mContext).getFont();
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		
		if(strCancel.length() != 0){
			btnCancel.setText(strCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cancel_listener!= null)
						cancel_listener.onClick(v);
					ProgressInfoPopup.this.dismiss();					
				}
			});
		}else{
			btnCancel.setVisibility(View.INVISIBLE);			
		}
		
		tvMessage = (TextView) findViewById(R.id.textView);
		tvMessage.setText(strMessage);
		tvPrecent = (TextView) findViewById(R.id.textView2);
		// The label starts at zero until the first updateProgress call.
		tvPrecent.setText("0 / 100");
		progressBar =(ProgressBar) findViewById(R.id.progressBar);

		initElements();
		initListeners();
	}

	/**
	 * The same value goes to the bar and the label, so 42 shows as "42 / 100"; the label assumes
	 * the bar's maximum is 100.
	 */
	public void updateProgress(int prc){
		progressBar.setProgress(prc);
		tvPrecent.setText(String.format("%d / 100",prc));	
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
