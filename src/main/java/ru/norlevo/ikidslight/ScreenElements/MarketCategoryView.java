/*
 * A section of the market screen for one category, built from a JSON object with an id and a name.
 * The constructor inflates the layout, shows the name and starts a ServerApiHelper request for
 * that category's games, passing this view to the helper. addGameAtFolder turns one game object
 * into a clickable tile and adds it to mGamesViews. allGamesAtFolderLoaded then sizes the grid to
 * the number of tiles and attaches the adapter, so it has to run after every tile has been added.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.adapter.MarketApplicationsListAdapter;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.view.MarketApplicationInfoPopup;

public class MarketCategoryView extends LinearLayout {

	private int mCategoryID;
	public ArrayList<View> mGamesViews;
	private Context mContext;
	private PackageManager mPackageManager;

	public MarketCategoryView(Context context, JSONObject obj) {
		super(context);
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mCategoryID = MarketActivity.getInt(obj, "id");
		final String name = MarketActivity.getString(obj, "name");
		final String icon_path = MarketActivity.getString(obj, "icon");

		mGamesViews = new ArrayList<View>();

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.market_category_view, this);

		final TextView tv = (TextView) findViewById(R.id.textCategoryName);
		tv.setText(name);
		HashMap<String, String> data = new HashMap<String, String>();
		// The category id is sent as a decimal string under the key category_id.
		data.put("category_id", String.format("%d", mCategoryID));
		ServerApiHelper serverRequest = new ServerApiHelper(data, this);
		serverRequest.execute(new Integer[] { ServerApiHelper.METHOD_GET_FOLDER_GAMES });
	}

	public void addGameAtFolder(JSONObject obj) {
		try {
			// A missing id makes getInt throw; the catch at the end then skips this game, and no
			// tile is added.
			final int id =  obj.getInt("id");
			final String name = MarketActivity.getString(obj, "name");
			final double rating = MarketActivity.getDouble(obj, "rating");
			final double price = MarketActivity.getDouble(obj, "price");
			final String version = MarketActivity.getString(obj, "version_num");
			final String developer = MarketActivity.getString(obj, "developer");
			final String icon_path = MarketActivity.getString(obj, "icon");
			final String package_name = MarketActivity.getString(obj, "package_name");

			LayoutInflater lf = MarketActivity.myMarketActivity.getLayoutInflater();
			// Inflated with no parent; the adapter places the tile in the grid later.
			RelativeLayout rl = (RelativeLayout) lf.inflate(R.layout.application_item, null);
			// The tag holds the game id as an Integer.
			rl.setTag(Integer.valueOf(id));

			RatingBar rb = (RatingBar) rl.findViewById(R.id.applicationRating);
			// When the rating is missing or JSON null, the no-rating text replaces the rating bar.
			boolean is_hasnt_rating = obj.isNull("rating");
			TextView noRatingText = (TextView) rl.findViewById(R.id.noRating);
			noRatingText.setVisibility(is_hasnt_rating ? View.VISIBLE : View.INVISIBLE);
			rb.setVisibility(!is_hasnt_rating ? View.VISIBLE : View.INVISIBLE);
			rb.setRating((float) rating);
			TextView nameText = (TextView) rl.findViewById(R.id.textView1);
			nameText.setText(name);
			TextView priceText = (TextView) rl.findViewById(R.id.textView4);
			try{
				// getApplicationInfo throws when the package isn't installed, which is how the
				// tile chooses between the installed text and the price; for an uninstalled free
				// game the price text is left unchanged.
				mPackageManager.getApplicationInfo(package_name, 0);
				priceText.setText(mContext.getResources().getString(R.string.application_installed));
			}catch(Exception e){
				if(price != 0)
					priceText.setText(String.format("%.2f %s", (float) price, mContext.getResources().getString(R.string.market_currency)));
			}
			TextView versionText = (TextView) rl.findViewById(R.id.textView2);
			versionText.setText(String.format("%s %s", mContext.getResources().getString(R.string.version), version));
			TextView developerText = (TextView) rl.findViewById(R.id.textView3);
			developerText.setText(String.format("%s: %s", mContext.getResources().getString(R.string.developer), developer));
			ImageView icon = (ImageView) rl.findViewById(R.id.imageView1);
			// The icon path from the JSON is appended to a fixed store icons address.
			HelperUtils.getImageLoader().DisplayImage("http://appstore.example/serverapi/Store/Icons/" + icon_path, icon);
			mGamesViews.add(rl);

			rl.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// id is final, so each listener opens the popup for its own game.
					MarketApplicationInfoPopup.showPopup(mContext, id);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void allGamesAtFolderLoaded(){
		MarketApplicationsListAdapter adapter = new MarketApplicationsListAdapter(mContext, mGamesViews);
		GridView appList = (GridView) findViewById(R.id.applicationsList);
		if(mGamesViews.size() > 0){
			// Rows are (n - 1) / 3 + 1, which rounds n / 3 up for three tiles per row; each row is
			// 165dp, plus a 10dp margin. Example: 7 games give 3 rows, so the height is 3 × 165dp
			// + 10dp. Each dp value is rounded to whole pixels before multiplying.
			appList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics()) * ((mGamesViews.size() - 1) / 3 + 1) + 
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())));
			appList.setAdapter(adapter);
		}else {
			// With no games the grid is only 10dp high and gets no adapter.
			appList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())));
		}
	}
}
