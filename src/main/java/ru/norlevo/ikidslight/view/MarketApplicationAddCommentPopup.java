/*
 * Shows a full-screen form for rating and commenting on one game, kept as a single static
 * instance. The send button collects the comment text, the stored email, the rating bar's progress
 * and the game id, and posts them with ServerApiHelper. The form stays open after sending, and
 * only the close button dismisses it, since cancel does nothing and touches outside are ignored.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import java.util.HashMap;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class MarketApplicationAddCommentPopup extends Dialog implements
		View.OnClickListener, BaseDialogInterface {

	static final int maxPointsNum = 11;
	
	private static Context mContext;
	private static MarketApplicationAddCommentPopup mInstance;
	
	/**
	 * Static and set only by the constructor, so calling showPopup with the same context while a
	 * form is live keeps the earlier game id.
	 */
	private static int mGameID = 0;
	private Button btnClose;
	
	private MarketApplicationAddCommentPopup(Context context, int game_id) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mInstance = this;	
		mContext = context;
		mGameID = game_id;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.add_comment_view);

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference lets the next showPopup build a new form.
				mInstance = null;
			}
		});

		initElements();
		initListeners();
	}

	/**
	 * An empty cancel keeps the back key from closing the form.
	 */
	@Override
	public void cancel() {
		
	}
	
	/**
	 * A new form is built when none is live or when the caller's context differs from the stored
	 * one.
	 */
	public static void showPopup(Context context, int game_id) {
		if (mInstance == null) {
			new MarketApplicationAddCommentPopup(context, game_id);
		} else {
			if (!mContext.equals(context)) {
				new MarketApplicationAddCommentPopup(context, game_id);
			}
		}
		mInstance.show();
	}
	
	
	@Override
	public void initElements() {
		IKidsApplication.getApplication(mContext).getFont();
		
		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});		
		Button btn = (Button)findViewById(R.id.buttonSendComment);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	@Override
	public void initListeners() {
		
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	private void sendComment() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("game_id", String.format("%d", mGameID));
		EditText edit = (EditText)findViewById(R.id.editText1);
		data.put("email", HelperUtils.getEmail());
		data.put("comment", edit.getText().toString());
		RatingBar rb =  (RatingBar)findViewById(R.id.ratingBar1);
		// The rating is sent as the bar's integer progress, not as its float star value.
		data.put("rating", String.format("%d", rb.getProgress()));
		ServerApiHelper serverRequest = new ServerApiHelper(data, mContext);
		// request 7: add game comment
		serverRequest.execute(new Integer[] { ServerApiHelper.METHOD_ADD_GAME_COMMENT });
	}
}
