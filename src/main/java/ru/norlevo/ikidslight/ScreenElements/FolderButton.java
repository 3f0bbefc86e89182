/*
 * A tile that shows either a category folder or a single package entry. The public constructors
 * take a Category or a Package and delegate to the private constructor, which stores the fields,
 * looks up the child views and then calls renew to fill them in. For a folder, renew draws up to
 * nine mini icons of the allowed installed apps in that category. For a package, it shows the
 * installed app's icon and label, a bundled drawable when the mail flag is set, a site favicon
 * inside the web category, or, for content types 2 and 3, a preview image with a play mark.
 * Category buttons also carry a daily time window; getLockInterval derives from it the
 * milliseconds left before the window ends.
 */
package ru.norlevo.ikidslight.ScreenElements;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import ru.norlevo.ikidslight.IKidsApplication;
import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.FolderActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.ImageHelper;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.ObjectFragment;

public class FolderButton extends RelativeLayout {
    
    private static final String TAG = FolderButton.class.getSimpleName();
    private String mName;
	private ImageView mIcon;
	private TextView mLabel;
	private ImageView mIconBack;
	private Context mContext;
	/**
	 * Static, so one PackageManager is shared by every FolderButton; it comes from the first
	 * context that builds a button, and renew fetches it again if it is still null.
	 */
	private static PackageManager mPackageManager;
	private int mMinMinutes=0;
	private int mMaxMinutes=0;
	private int mCatId = 0;
	private boolean isPackage = false;
	/**
	 * Used as a flag: renew tests it for nonzero, while isMailRu() tests it for positive.
	 */
	private int isMailRu = 0;
	private String WebLink = "";
	private String mCaption = "";
	private String mIconRes = "";
	/**
	 * renewFolderIcons draws mini icons only while this is negative; package buttons always pass
	 * -1, and category buttons pass the category's default number.
	 */
	private int mDefaultNum = -1;
	private String mIconBackImg;
	private int mContentType = 0;
	/**
	 * Each entry pairs a host with a drawable resource id kept as a decimal string; the list
	 * exists only when initBadIcoSites ran.
	 */
	private ArrayList<String[]> badIcoSites;
	
	private FolderButton( Context context, String name, String img, boolean is_package, int is_mail_ru, String web_link, String  icon_res, String caption, int cat_id, int def_num, int type) {
		super(context);
		mContext = context;
		if(mPackageManager == null)
			mPackageManager = context.getPackageManager();

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with this view as root, so its children belong to this button;
		// the findViewById calls below depend on that.
		li.inflate(R.layout.app_btn_view, this);
		mCatId = cat_id;
		mDefaultNum = def_num;
		isMailRu = is_mail_ru;
		WebLink = web_link;
		mCaption = caption;
		mIconRes = icon_res;
		isPackage = is_package;
		mIconBackImg = img;
		mContentType = type;

		mIconBack = (ImageView) findViewById(R.id.img_btn);

		mLabel = (TextView) findViewById(R.id.btn_text);
		mLabel.setTypeface(IKidsApplication.getApplication(context).getFont());
		mIcon = (ImageView) findViewById(R.id.app_btn_icon);
		
		// The bad-icon list is built only when the activity's current category is the web
		// category, the same test renew uses before it loads favicons.
		if(FolderActivity.getCategory() == MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId())
		   initBadIcoSites();
		// renew reads mIcon, mLabel, mIconBack and the flags set above, so it has to run last.
		renew(name,mIconBackImg);
		setBackgroundResource(android.R.color.transparent);		
	}
	
	public FolderButton(Context context, Category category){
		this(context, category.getName(), category.getImg(), false, 0, "", "", "", category.getId(), category.getDefaultNum(), 0);
		// The private constructor takes no time window, so the Category constructor sets it
		// afterwards; renew does not read these fields.
		mMinMinutes=category.getMinTime();
		mMaxMinutes=category.getMaxTime();
	}
	
	public int getCatId(){
		return mCatId;
	}
	
	/**
	 * mMaxMinutes is minutes since midnight. With max 1200 (20:00) at 19:30 (1170), end is 30 and
	 * the result is 30 * 60000 = 1800000 ms. Once the time has passed, end is negative and the
	 * result is 0.
	 */
	public int getLockInterval(){
		Calendar c = Calendar.getInstance(); 
		
		int interval = 0;
	    int end = mMaxMinutes - c.get(Calendar.HOUR_OF_DAY)*60 - c.get(Calendar.MINUTE);
	    if (end >= 0) {
	        interval = end*60000;
	    }
		return interval;
	}

	public FolderButton(Context context, Package pack){
		// For a package the display name is passed as name and the package name as caption, which
		// renew shows when the mail flag is set.
		this(context, pack.getName(), pack.getIcon_back(), true, pack.getIs_mail_ru(), pack.getWeb_addr(), pack.getIcon(), pack.getPackage_name(), pack.getCategory_id(), -1, pack.getType());
	}
	
	private void initBadIcoSites(){
		badIcoSites = new ArrayList<String[]>();
		// The drawable id is stored as text and parsed back with Integer.parseInt in
		// getIdIcoDrawable.
		badIcoSites.add(new String[]{"www.deti.fm",String.valueOf(R.drawable.favicon_deti_fm)});
	}
	
	
	public void renewFolderIcons(){
		if( mDefaultNum < 0){
			int[] items_res = { R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8, R.id.imageView9, R.id.imageView10 };
			ArrayList<Package> pacList = PackageHelper.getAllowedPackageList(mCatId);

			String item_name;
			ImageView item_icon;
			
			// i walks the package list and j walks the nine slots. j advances only when a slot
			// gets an icon or the list has run out, so deleted or uninstalled packages leave no
			// gaps. Example: with A deleted and B and C installed, B fills slot 0, C fills slot 1,
			// and slots 2 to 8 are cleared.
			for(int i=0, j=0; j < items_res.length; i++){
				item_icon = (ImageView) findViewById(items_res[j]);
				// Each slot is cleared before it is filled, so icons left from an earlier render
				// don't stay.
				item_icon.setImageDrawable(null);
				if (i < pacList.size()) {
					Package item = pacList.get(i);
					if (item.getIsDeleted() > 0)
						continue;
				
					item_name = item.getName();
					try{
						ApplicationInfo info = mPackageManager.getApplicationInfo(item_name, 0);
						item_icon.setImageDrawable(mPackageManager.getApplicationIcon(info));
						j++;
					}catch(Exception e){
						Log.e(TAG, "Error when get app label info");
					}
				} else
					j++;
			}
		}
	}
	
	public void renew(String name, String iconBack){

		if (mPackageManager == null)
			mPackageManager = mContext.getPackageManager();
		mName = name;
		InputStream ims;
		try {
			// The background is looked up as an asset path; when the asset is missing, the
			// IOException branch uses a built-in background chosen by
			// BaseActivity.getBaseFolderBGNum.
			ims = mContext.getAssets().open(iconBack);
			mIconBack.setImageBitmap(ImageHelper.decodeStream(ims, 200));
		} catch(IOException e) {
			mIconBack.setImageBitmap(HelperUtils.getIconsBackgroundBitmap(getResources(), BaseActivity.getBaseFolderBGNum(iconBack)));
		}
		
		// content types 2 and 3 show a preview image with a play mark
		if(getType() == 2 || getType() == 3){
			mLabel.setText(mName);
			((ImageView) findViewById(R.id.ivLoading)).setVisibility(View.INVISIBLE);
			mIconBack.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.imagePlay)).setVisibility(View.VISIBLE);
			// For these types mIconRes is read as a file path, not as a resource name.
			mIcon.setImageBitmap(BitmapFactory.decodeFile(mIconRes));
		}else if(isPackage){
			try{
				// mName is looked up as an installed package name; if that fails, the catch branch
				// below takes over.
				ApplicationInfo info = mPackageManager.getApplicationInfo(mName, 0);

				Resources resources = null;
			    try {
			        resources = mPackageManager.getResourcesForApplication(info);
			    } catch (PackageManager.NameNotFoundException e) {}

			    if (resources != null) {
			        final int iconId = info.icon;
			        if (iconId != 0) 
			            mIcon.setImageDrawable(resources.getDrawableForDensity(iconId, DisplayMetrics.DENSITY_XHIGH));
			    }

				mLabel.setText(mPackageManager.getApplicationLabel(info));
				((ImageView) findViewById(R.id.ivLoading)).setVisibility(View.INVISIBLE);
				mIconBack.setVisibility(View.VISIBLE);
			}catch(Exception e){
				// This branch handles entries that are not installed apps. With the mail flag set,
				// it shows the loading image and the bundled drawable named by mIconRes, with the
				// caption as label. Otherwise it labels the tile with the name, and inside the web
				// category it shows a browser icon and loads the site's favicon.ico over http into
				// slot imageView10.
				if(isMailRu != 0){
					((ImageView) findViewById(R.id.ivLoading)).setVisibility(View.VISIBLE);
					int icon_id = getResources().getIdentifier(mIconRes, "drawable", mContext.getPackageName());
					mIconBack.setVisibility(View.INVISIBLE);
					mIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), icon_id));
					mLabel.setText(mCaption);
				}else {
					mLabel.setText(mName);
					if(FolderActivity.getCategory() == MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId()){
						ImageView item_icon = (ImageView) findViewById(R.id.imageView10);
 						// The tag holds the host; DownloadImagesTask reads its site from the
 						// view's tag in the same way.
 						mIcon.setTag(mName);
 						mIcon.setImageResource(R.drawable.browser_icon);
						HelperUtils.getImageLoader().DisplayImage("http://" + mName + "/favicon.ico", item_icon);
					}
				}
				Log.e(TAG, "Error when get app label info");
			}
		}else{
			// A category folder: its mini icons come from the allowed package list.
			renewFolderIcons();
			mLabel.setText(mName);
		}
	}

	public boolean isPackage(){
		return isPackage;
	}
	
	public boolean isMailRu(){
		return isMailRu > 0;

	}
	
	public void setIsMailRu(int value){
		isMailRu = value;	
	}
	
	public String getWebLink(){
		return WebLink; 
	}
	
	public String getIconBack(){
		return mIconBackImg; 
	}
	
	public int getType(){
		return mContentType; 
	}
	
	/**
	 * Returns whatever text renew put in the label, so the caption, app label or name, depending
	 * on the branch taken.
	 */
	public String getLabel(){
		return mLabel.getText().toString();
	}

	public String getName(){
		return mName;
	}
	
	public int getMinMinutes(){
		return mMinMinutes;
	}
	
	public void setMinMinutes(int value){
		mMinMinutes=value;
	}
	
	public void updateTime(Category cat){
		mMinMinutes=cat.getMinTime();
		mMaxMinutes=cat.getMaxTime();
	}
	
	public int getMaxMinutes(){
		return mMaxMinutes;
	}
	
	public void setMaxMinutes(int value){
		mMaxMinutes=value;
	}
	
	/**
	 * Matches when the given site is a substring of a listed host, as getIdIcoDrawable does.
	 */
	public Boolean checkBadIcoSite(String site){
		boolean res=false;
		 for(String[] ss : badIcoSites){
			 if(ss[0].indexOf(site)>=0)res = true;
		 }
		 return res;
	}
	
	/**
	 * When several entries match, the last one wins; returns 0 when none match.
	 */
	public int getIdIcoDrawable(String site){
		int res = 0;
		 for(String[] s : badIcoSites){
			 if(s[0].indexOf(site)>=0)res = Integer.parseInt(s[1]);
		 }
		 return res;
	}

	/**
	 * Runs on one ImageView whose tag holds a host: the download runs in the background, and
	 * onPostExecute sets the result on the UI thread. On an IOException the bitmap stays null.
	 */
	public  class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
	    ImageView imageView = null;

	    @Override
	    protected Bitmap doInBackground(ImageView... imageViews) {
	        imageView = imageViews[0];
	        return download_Image("http://"+(String)imageView.getTag()+"/favicon.ico");
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) { 	        
	      imageView.setImageBitmap(result);
	    }

	    private Bitmap download_Image(String url) {

	        Bitmap bm = null;
	        try {
	            // Hosts in the bad-icon list get the bundled drawable and are not fetched from the
	            // network; this needs badIcoSites to have been built.
	            if(checkBadIcoSite((String)imageView.getTag())){
	            	bm = BitmapFactory.decodeResource(mContext.getResources(), getIdIcoDrawable((String)imageView.getTag()));
	            }else{
		            URL aURL = new URL(url);
		            URLConnection conn = aURL.openConnection();
		            conn.connect();
		            InputStream is = conn.getInputStream();
		            bm = BitmapFactory.decodeStream(is);			            
		            is.close();
	            }
	        } catch (IOException e) {
	            Log.e("Folder button", "Error getting the image from server : " + e.getMessage());
	        }               
	        return bm;
	    }
	}
}
