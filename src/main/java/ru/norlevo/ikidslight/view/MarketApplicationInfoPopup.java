/*
 * Shows a full-screen dialog with one store item's details and lets the user read comments, add a
 * comment or start a download. The constructor builds the views, then loadGameInfo sends a
 * game-info request through ServerApiHelper with this popup as its target. setGameInfo takes a
 * JSON object, stores the fields the buttons need, and fills the name, description, rating, icon
 * and six screenshots. The context, game id and last-built popup are static, so every instance
 * shares them and they always hold the most recently constructed one. The dismiss listener clears
 * mInstance so the next showPopup builds a new dialog.
 */
package ru.norlevo.ikidslight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.helper.DownloadFile;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.interfaces.BaseDialogInterface;

public class MarketApplicationInfoPopup extends Dialog implements View.OnClickListener, BaseDialogInterface
{
	/**
	 * Set to each new popup in its constructor; setGameInfo looks up all its views through this
	 * reference rather than through this, so the data always lands in the most recently built
	 * popup.
	 */
	public static MarketApplicationInfoPopup myMarketApplicationInfoPopup = null;
	
	private static MarketApplicationInfoPopup mInstance = null;
	private static Context mContext = null;
	/**
	 * Static, so the comment buttons wired in setGameInfo open the comments of whichever game was
	 * requested last.
	 */
	private static int mGameID = 0;
	private String mContentName; 
	private Button btnClose;
	private String mIconPath;
	private String mPackageName;
	private String mLinkToDownload;
	private int mContentType;
	private int mCategoryID;
	final static int maxPointsNum = 11;
	private MarketApplicationInfoPopup(Context context, int game_id)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		myMarketApplicationInfoPopup = this;
		mContext = context;
		mGameID = game_id;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(false);
		setContentView(R.layout.application_market_info);
		mInstance = this;
		// Clearing mInstance on dismiss is what makes the next showPopup build a fresh popup and
		// send a fresh request.
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				mInstance = null;
			}
		});
		initElements();
		initListeners();
		
		// Runs last, after the layout and close button are set up, so the loaded data has views to
		// fill.
		loadGameInfo();
	}
	
	
	/**
	 * Reuses an existing popup only when it belongs to the same context; then game_id is not used,
	 * no new request is sent, and the shown details stay those of the earlier game. Otherwise a
	 * new popup is built, and its constructor assigns mInstance, which is what the final show call
	 * reaches.
	 */
	public static void showPopup(Context context, int game_id)
	{
		if (mInstance == null)
		{
			new MarketApplicationInfoPopup(context, game_id);
		}
		else
		{
			// если контекст изменился, создаем попап заново для нового контекста
			if (!mContext.equals(context))
			{
				new MarketApplicationInfoPopup(context, game_id);
			}
		}
		mInstance.show();
	}
	
	
	/**
	 * Left empty, and Dialog sends the back key through cancel, so back does not close this popup;
	 * with outside touches ignored too, the close button is the way out.
	 */
	@Override
	public void cancel()
	{
	}
	
	
	@Override
	public void initElements()
	{
		IKidsApplication.getApplication(mContext).getFont();
		
		final TextView tv = (TextView)findViewById(R.id.textView2);
		// Lets a long description scroll inside its own view.
		tv.setMovementMethod(new ScrollingMovementMethod());
		
		btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	} // initElements
	
	
	@Override
	public void initListeners()
	{
    }
	
	
	@Override
	public void onClick(View arg0)
	{
	} // onClick
	
	private void loadGameInfo()
	{
		HashMap<String, String> data = new HashMap<String, String>();
		// game id
		data.put("game_id", String.format("%d", mGameID));
		
		// The helper gets this popup together with a map holding the id as a decimal string, for
		// example game 42 sends game_id = 42.
		ServerApiHelper serverRequest = new ServerApiHelper(data, this);
		serverRequest.execute(ServerApiHelper.METHOD_GET_GAME_INFO);
	}
	
	public void setGameInfo(final JSONObject obj)
	{
		mContentName = MarketActivity.getString(obj, "name");
		final String desc = MarketActivity.getString(obj, "descr");
		final double rating = MarketActivity.getDouble(obj, "rating");
		MarketActivity.getDouble(obj, "price");
		MarketActivity.getString(obj, "version_num");
		MarketActivity.getString(obj, "developer");
		mIconPath = MarketActivity.getString(obj, "icon");
		mPackageName = MarketActivity.getString(obj, "package_name");
		mLinkToDownload = MarketActivity.getString(obj, "link_to_download");
		mContentType = MarketActivity.getInt(obj, "content_type");
		mCategoryID = MarketActivity.getInt(obj, "ikids_folder");
		
		TextView tv = (TextView)myMarketApplicationInfoPopup.findViewById(R.id.textView1);
		tv.setText(mContentName);
		
		tv = (TextView)myMarketApplicationInfoPopup.findViewById(R.id.textView2);
		tv.setText(desc);
		
		RatingBar rb = (RatingBar)myMarketApplicationInfoPopup.findViewById(R.id.applicationRating);
		TextView textNoRating = (TextView)myMarketApplicationInfoPopup.findViewById(R.id.noRating);
		// A JSON null rating shows the no-rating label in place of the bar; the bar's value is
		// still set, but it stays invisible.
		boolean is_hasnt_rating = obj.isNull("rating");
		textNoRating.setVisibility(is_hasnt_rating ? View.VISIBLE : View.INVISIBLE);
		rb.setVisibility((is_hasnt_rating) ? View.INVISIBLE : View.VISIBLE);
		rb.setRating((float) rating);
		
		ImageView icon = (ImageView)myMarketApplicationInfoPopup.findViewById(R.id.imageView2);
		// The icon is fetched by appending the stored icon path to the store's icon directory.
		HelperUtils.getImageLoader().DisplayImage("http://www.appshop.example/serverapi/store/Icons/"+mIconPath, icon);
		
		int picture_ids[] = {R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8};
		// Keys picture1 to picture6 map onto picture_ids[0] to picture_ids[5]; for example i = 3
		// reads picture3 into imageView5.
		for(int i = 1; i < 7; ++i)
		{
			String picture_path = MarketActivity.getString(obj, String.format("picture%d", i));
			final ImageView picture = (ImageView)myMarketApplicationInfoPopup.findViewById(picture_ids[i - 1]);
			HelperUtils.getImageLoader().DisplayImage("http://www.appshop.example/serverapi/store/Screenshots/"+picture_path, picture);
		}
		
		ImageButton ib = (ImageButton)myMarketApplicationInfoPopup.findViewById(R.id.showCommentsButton);
		ib.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				MarketApplicationCommentsPopup.showPopup(mContext, mGameID);
			}
		});
		
		Button b = (Button)myMarketApplicationInfoPopup.findViewById(R.id.buttonAddComment);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				MarketApplicationAddCommentPopup.showPopup(mContext, mGameID);
			}
		});
		
		b = (Button)myMarketApplicationInfoPopup.findViewById(R.id.buttonBuyGame);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Uses the fields stored at the top of this method, so the download reflects the
				// last data received, and it is tied to MarketActivity.myMarketActivity rather
				// than to this popup's context.
				DownloadFile downloadFile = new DownloadFile(MarketActivity.myMarketActivity, mContentType, mContentName, mCategoryID, mPackageName, mIconPath);
	    		downloadFile.execute(mLinkToDownload);
			}
		});
	}
}
