/*
 * Shows a full-screen list of comments for one game, kept as a single static instance. Building
 * the dialog starts a comments request for the game id. addGameComment turns one JSON comment into
 * a row in the shared row list. allCommentsLoaded binds that list to the ListView, so the list
 * shows nothing until it runs. Both static methods reach the dialog through mInstance, so they
 * work only while the dialog is live.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.adapter.ApplicationCommentsAdapter;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class MarketApplicationCommentsPopup extends Dialog implements
		View.OnClickListener, BaseDialogInterface {

	static final int maxPointsNum = 11;
	
	private static Context mContext;
	private static MarketApplicationCommentsPopup mInstance;
	
	private static int mGameID = 0;
	private Button btnClose;
	/**
	 * Recreated with each new dialog, so rows from an earlier game are not carried over.
	 */
	private static ArrayList<View> mListComments;

	
	private MarketApplicationCommentsPopup(Context context, int game_id) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mInstance = this;	
		mContext = context;
		mGameID = game_id;
		mListComments = new ArrayList<View>();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.show_comments);

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference lets the next showPopup build a new dialog.
				mInstance = null;
			}
		});

		initElements();
		initListeners();
		
		// The request starts only after the views exist, since its results fill this dialog's
		// list.
		loadGameInfo();
	}

	/**
	 * An empty cancel keeps the back key from closing the list.
	 */
	@Override
	public void cancel() {
		
	}
	
	/**
	 * A new dialog, and so a new request, is made only when none is live or when the context
	 * differs; otherwise the live one is shown with its old game id.
	 */
	public static void showPopup(Context context, int game_id) {
		if (mInstance == null) {
			new MarketApplicationCommentsPopup(context, game_id);
		} else {
			if (!mContext.equals(context)) {
				new MarketApplicationCommentsPopup(context, game_id);
			}
		}
		mInstance.show();
	}
	
	
	@Override
	public void initElements() {
		IKidsApplication.getApplication(mContext).getFont();
		ListView view = (ListView)findViewById(R.id.listView);
		
		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});		
	}

	@Override
	public void initListeners() {
		
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	private void loadGameInfo() {
		// request 6: comments of the game
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("game_id", String.format("%d", mGameID));
		ServerApiHelper serverRequest = new ServerApiHelper(data, mContext);
		serverRequest.execute(new Integer[] { ServerApiHelper.METHOD_GET_GAME_COMMENTS });
	}
	
	public static void addGameComment(JSONObject obj) {
		String email = MarketActivity.getString(obj, "email");
		double rating = MarketActivity.getDouble(obj, "rating");
		String date = MarketActivity.getString(obj, "wrote_date");
		String comment = MarketActivity.getString(obj, "comment");
		// Uses the live dialog's inflater, so mInstance must still be set when a comment arrives.
		LinearLayout row = (LinearLayout) mInstance.getLayoutInflater().inflate(R.layout.comment_item, null);
		RatingBar rb = (RatingBar) row.findViewById(R.id.applicationRating);
		rb.setRating((float) rating);
		TextView tv = (TextView)row.findViewById(R.id.textUserMail);
		// Email and date share one line, separated by a space.
		tv.setText(email + " " + date);
		tv = (TextView)row.findViewById(R.id.textComment);
		tv.setText(comment);
		// Colours alternate by row count: the first row (size 0) is light grey, the second darker
		// grey, the third light again.
		row.setBackgroundColor(mListComments.size() % 2 == 0 ? 0xfff0f0f0 : 0xffb0b0b0);
		mListComments.add(row);
	}
	
	public static void allCommentsLoaded() {
		// The adapter is created only here, over all the rows collected so far.
		ApplicationCommentsAdapter adapter = new ApplicationCommentsAdapter(mContext, mListComments);
		ListView appList = (ListView) mInstance.findViewById(R.id.listView);
		appList.setAdapter(adapter);
	}
}
