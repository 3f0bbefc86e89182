/*
 * Runs the market screen for the current folder category. onCreate starts a clock thread that
 * refreshes a time view once a minute and asks the server, through ServerApiHelper, for the
 * categories of FolderActivity's current category. Each JSON object handed to addCategoryAtFolder
 * becomes a MarketCategoryView in the list. The static JSON readers return 0, 0.0 or an empty
 * string when a field is null, absent or of the wrong type.
 */
package ru.norlevo.ikidslight.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.MarketCategoryView;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;

public class MarketActivity extends BaseActivity {

	private TextView mCurrentTimeView = null;
	private SimpleDateFormat sdfCurTimeView = null;
	private Thread mClockThread = null;
	/**
	 * Set to the newest instance in onCreate.
	 */
	public static MarketActivity myMarketActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myMarketActivity = this;
		setContentView(R.layout.market);
		updateBackgound();
		mCurrentTimeView = (TextView) findViewById(R.id.time_view);
		// Twelve-hour hours and minutes, with no AM/PM mark.
		sdfCurTimeView = new SimpleDateFormat("h:mm");
		Runnable runnable = new CountDownRunner();
	    mClockThread = new Thread(runnable);
	    mClockThread.start();
	    loadFolderCategoriesList();
	}

	@Override
	protected void onDestroy() {
		// Interrupting stops the CountDownRunner loop.
		mClockThread.interrupt();
		super.onDestroy();
	}
	
	// The market's own screen and menu backgrounds; BaseActivity.onCreate calls this while its page is still shown.
	@Override
	public void updateBackgound() {
		RelativeLayout main_layout = (RelativeLayout)findViewById(R.id.market_main);
		// The layout is null until setContentView(R.layout.market), so the base-class call stops
		// here and the call in onCreate does the work.
		if (main_layout == null) return;
		main_layout.setBackgroundResource(HelperUtils.getBackgroundResource());
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setImageBitmap(HelperUtils.getMenuBackgroundBitmap(getResources()));
	}

	private void loadFolderCategoriesList() {
		HashMap<String,String> data = new HashMap<>();
		// The category id saved by FolderActivity's last onCreate, sent as decimal text.
		data.put(ServerApiHelper.KEY_CATEGORY_ID, String.format("%d", FolderActivity.getCategory()));
		ServerApiHelper serverRequest = new ServerApiHelper(data, this);
		serverRequest.execute(ServerApiHelper.METHOD_GET_FOLDER_CATEGORIES);
	}
    
	/**
	 * isNull is true for both a missing field and a JSON null, which gives 0.0; a value that can't
	 * be read as a double throws JSONException, which is logged and also gives 0.0.
	 */
	public static double getDouble(JSONObject obj, String field) {
		try {
			if(!obj.isNull(field)) return obj.getDouble(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0.0;
	}
	public static int getInt(JSONObject obj, String field) {
		try {
			if(!obj.isNull(field)) return obj.getInt(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static String getString(JSONObject obj, String field) {
		try {
			if(!obj.isNull(field)) return obj.getString(field);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Each call appends one view, so the categories appear in call order.
	 */
	public void addCategoryAtFolder(JSONObject obj){
		((LinearLayout) findViewById(R.id.categoryGamesView)).addView(new MarketCategoryView(this, obj));
	}
	
	public void doWork() {
		// doWork is called from the clock thread, so the view is updated on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mCurrentTimeView.setText(sdfCurTimeView.format(System.currentTimeMillis()));					
				} catch (Exception e) {}
			}
		});
	}
	
	class CountDownRunner implements Runnable {
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()) {
				try {
					doWork();
					// Sleeps until just past the next minute boundary: at 45000 ms into a minute
					// it sleeps 15001 ms.
					long sleeptime = 60001-(System.currentTimeMillis() % 60000);
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
					// sleep clears the interrupt flag when it throws, so the flag is set again for
					// the loop test to end the thread.
					Thread.currentThread().interrupt();
				} catch(Exception e) {}
			}
		}
	}
}
