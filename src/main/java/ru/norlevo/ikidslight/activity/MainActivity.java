/*
 * Runs the home screen, which shows every category as a folder button on pages of
 * FOLDER_NUM_ON_SCREEN. onCreate registers an update receiver and runs the registration flow.
 * onResume loads the categories once into static mCategories, filling storage with defaults on the
 * first run, then builds the pages and the pager. onStart turns a stop-reason extra into a saved
 * message. The static fields mCategories, directories and mOpenedFolder are shared with the static
 * updateFolders, which refreshes each button's time and can ask for the password while a folder is
 * open.
 */
package ru.norlevo.ikidslight.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.helper.ServerApiHelper;
import ru.norlevo.ikidslight.service.AppScannerService;
import ru.norlevo.ikidslight.view.InitialStep2Popup;
import ru.norlevo.ikidslight.view.NewFolderPopup;
import ru.norlevo.ikidslight.view.ObjectFragment;
import ru.norlevo.ikidslight.view.PasswordPopup;
import ru.norlevo.ikidslight.view.RegistrationPopup;

public class MainActivity extends BaseActivity {
		
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Null until the first onResume; initCategory loads it once per process, and addFolder and
	 * removeFolder change it afterwards.
	 */
	private static ArrayList<Category> mCategories = null;
	/**
	 * Key of the intent extra whose IN_* value picks the message in onStart.
	 */
	public static final String IN_STOP_ISSUE = "why_stoped";
	public static final int IN_FOLDER_TIME_LIMIT = 1;
	public static final int IN_SESSION_TIME_LIMIT = 2;
	public static final int IN_DAY_TIME_LIMIT = 3;
	public static final int IN_NIGHT_TIME_LIMIT = 4;
	public static final int IN_PARENT_MODE_LIMIT = 5;
	/**
	 * Set by setShowPopup; onStart handles it once and then clears it.
	 */
	private static boolean showPopup = false;
	/**
	 * When set, the next onResume tells the scanner through a broadcast with BROADCAST_TAG false,
	 * then clears it.
	 */
	public static boolean isScannerStoped = false;
	private ArrayList<FolderButton> mFolderButtons;
	
	/**
	 * Static so that the static updateFolders can check whether the open folder is locked.
	 */
	private static FolderButton mOpenedFolder;
	
	public static void setOpenedFolder(FolderButton folder){
		mOpenedFolder = folder;
	}
	
	public FolderButton getOpenedFolder(){
		return mOpenedFolder;
	}
		
	public static String getIssueMessage(){
		return mStopedIssueMessage;
	}
		
	public static ArrayList<Category> getCategories() {
		return mCategories;
	}
	/**
	 * Builds new Category objects that carry name, image, default number, id and min/max time, so
	 * setters called on the copies leave the shared list's items as they are.
	 */
	public static ArrayList<Category> getCategoriesCopy() {
		ArrayList<Category> copy = new ArrayList<>();
		for (Category cat : mCategories) {
			Category item = new Category(cat.getName(), cat.getImg(), cat.getDefaultNum());
			item.setId(cat.getId());
			item.setMinTime(cat.getMinTime());
			item.setMaxTime(cat.getMaxTime());
			copy.add(item);
		}
		return copy;
	}
	public static Category getCategory(int num) {
		return mCategories.get(num);
	}
	
	public static void setShowPopup(boolean value){
		showPopup = value;
	}

	private int mStopedIssue = 0;
	private static String mStopedIssueMessage;
	
	private static List<ObjectFragment> directories;
	private static int mCurrentPage = 0;
	
	@Override
	public void onPause() {
		// Kept in a static field so that createViewPager in onResume reopens the page last shown.
		mCurrentPage = mViewPager.getCurrentItem();
		super.onPause();
	}
	
	private BroadcastReceiver mUpdateBroadcastReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saves the update URL from the broadcast and raises needUpdate.
		mUpdateBroadcastReceiver = new BroadcastReceiver() {
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	            mUpdateUrl = intent.getStringExtra(UPDATE_URL);
	            needUpdate = true;
	        }
	    };
		// Restores the message that onStart saved through HelperUtils.
		mStopedIssueMessage = HelperUtils.getStopedIssueMessage();
	    registerReceiver(mUpdateBroadcastReceiver, new IntentFilter(UPDATE_ACTION));
		// registration popup
		String email = HelperUtils.getEmail();
		// Registration runs in steps: with no email the registration popup shows; with an email
		// but no name the second-step popup shows; with both, the new-user request is sent to the
		// server only while the email is not yet registered.
		if(email == null)	{
			RegistrationPopup.showPopup(this);
		}else {
			String name = HelperUtils.getName();
			if(name == null){
				InitialStep2Popup.showPopup(this);
			}else{
				boolean isEmailRegistered = HelperUtils.isEmailRegistered();

				if(!isEmailRegistered){
					HashMap<String,String> data = new HashMap<>();
					data.put(ServerApiHelper.KEY_EMAIL, HelperUtils.getEmail());
					data.put(ServerApiHelper.KEY_PASS, HelperUtils.getParentPass());
					// The stored birth date in milliseconds is sent as day.month.four-digit-year.
					data.put(ServerApiHelper.KEY_BIRTHDAY, new SimpleDateFormat("dd.MM.yyyy").format(new Date(HelperUtils.getBirthDate())));	
					data.put(ServerApiHelper.KEY_NICKNAME, HelperUtils.getName());
					ServerApiHelper serverRequest = new ServerApiHelper(data, this);
					serverRequest.execute(ServerApiHelper.METHOD_NEW_USER);
				}
			}
		}
		updateBackgound();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mUpdateBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the home screen means no folder is open, so updateFolders won't ask for the
		// password.
		mOpenedFolder = null;
		if(isParent){
			checkForUpdate();
		}
		// Categories must be loaded before createPages builds buttons from them, and the pages
		// before the pager.
		initCategory();				
		createPages();
		createViewPager(directories, mCurrentPage);
		if(isScannerStoped){
			Intent broadscast = new Intent(AppScannerService.BROADCAST_ACTION);
            broadscast.putExtra(AppScannerService.BROADCAST_TAG, false);
            sendBroadcast(broadscast);
            isScannerStoped  = false;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(showPopup){
			// The reason comes from the launching intent; an unknown value keeps the previous
			// message, which is saved either way.
			mStopedIssue = getIntent().getIntExtra(IN_STOP_ISSUE, 0);
			switch (mStopedIssue) {
				case IN_FOLDER_TIME_LIMIT:
					mStopedIssueMessage = getString(R.string.time_block_folder_message);
					break;
				case IN_SESSION_TIME_LIMIT:
					mStopedIssueMessage = getString(R.string.time_block_session_message);
					break;
				case IN_DAY_TIME_LIMIT:
					mStopedIssueMessage = getString(R.string.time_block_day_time_message);
					break;
				case IN_NIGHT_TIME_LIMIT:
					mStopedIssueMessage = getString(R.string.time_block_night_time_message);
					break;
				case IN_PARENT_MODE_LIMIT:
					mStopedIssueMessage = getString(R.string.time_block_parent_mode_message);
					break;
			}
			HelperUtils.setStopedIssueMessage(mStopedIssueMessage);
			showPopup = false;
		}
	}
	
	/**
	 * Walks the categories in order while counter and pageNum track the page and slot; with six
	 * per screen, category 7 is slot 1 on page 1. This needs directories to be built from the same
	 * list. The password popup then shows only when a folder is open, parent mode is off and the
	 * folder's time lock applies.
	 */
	public static void updateFolders(Context context){
		int counter = 0;
		int pageNum = 0;
		for (int i = 0; i < mCategories.size(); i++) {
			if(counter == FOLDER_NUM_ON_SCREEN){pageNum++;counter = 0;}
			directories.get(pageNum).getButton(counter).updateTime(mCategories.get(i));
			counter++;
		}
		if(mOpenedFolder != null && !isParentMode){
			if(HelperUtils.isFolderLockedTime(mOpenedFolder)){
				PasswordPopup.showPopup(context, IN_PARENT_MODE_LIMIT, mOpenedFolder.getCatId());
			}
		}
	}
	
	public void addButtonPopup(){
		new NewFolderPopup(this).show();
	}
		
	/**
	 * Adds the category and its button to the last page, or to a new page when the last one is
	 * full.
	 */
	public void addFolder(Category cat){
		mCategories.add(cat);
		int num = mCategories.size()-1;
		if (directories.size() == 0 || !directories.get(directories.size() - 1).canAddButton()) {
			ObjectFragment page = new ObjectFragment(MainActivity.this, "page " + String.valueOf(directories.size()), directories.size());
			directories.add(page);				
		}
		directories.get(directories.size() - 1).addButton(new FolderButton(MainActivity.this, mCategories.get(num)));
		addPage();		
	}
	
	/**
	 * The first def_category.length categories are built in and are never removed: with five
	 * defaults, id 4 returns at once and id 5 is removed.
	 */
	public void removeFolder(int id){
		Resources res = MainActivity.this.getResources();
		String [] def_category = res.getStringArray(R.array.def_category);
		if(id <= def_category.length-1){
			return;
		} else {
			Category delCat = mCategories.remove(id);
			if(isScannerBound && mScannerService != null){
				// Every app of the category is dropped from the scanner before the category is
				// deleted from storage.
				List<Package> packs = PackageHelper.getAllowedPackageList(delCat.getId());
				for(Package pack : packs){
					mScannerService.removeApp(pack.getName());					
				}
			}
			PackageHelper.delCategory(delCat);
			// Buttons shift as in folder removal: the button leaves slot id %
			// FOLDER_NUM_ON_SCREEN, and each later page gives its first button to the page before
			// it.
			int page_ind = id/FOLDER_NUM_ON_SCREEN;		
			if(page_ind == directories.size() - 1){
				directories.get(page_ind).removeButton(id%FOLDER_NUM_ON_SCREEN);
			}else{
				directories.get(page_ind).removeButton(id%FOLDER_NUM_ON_SCREEN);
				for(; page_ind < directories.size() - 1; page_ind++){
					directories.get(page_ind).addButton(directories.get(page_ind + 1).removeButton(0));
				}
			}
			if(directories.get(directories.size() - 1).isLastButton()){
				removePage();
			}
		}
	}
	/**
	 * A page is added only when the next category would overflow it, and the last partly filled
	 * page only when count > 0; seven categories at six per screen give pages of 6 and 1, and none
	 * gives no pages.
	 */
	public void createPages() {
		directories = new ArrayList<>();
	    int count = 0;
	    ObjectFragment page = new ObjectFragment(MainActivity.this, "page 0", 0);
	    mFolderButtons = new ArrayList<>();
	    for (int i = 0; i < mCategories.size(); i++)
	    {
	        if (count == FOLDER_NUM_ON_SCREEN) 
	        {
	            page.createButtons(mFolderButtons);
	            directories.add(page);
	            page = new ObjectFragment(MainActivity.this, "page " + String.valueOf(directories.size()), directories.size());		
	            mFolderButtons = new ArrayList<>();  
	            count = 0;
	        }
	        mFolderButtons.add(new FolderButton(MainActivity.this, mCategories.get(i)));
	        count++;
	    }
	    if (count>0) {		
	        page.createButtons(mFolderButtons);
	        directories.add(page);
	    }	
	    NUM_PAGES = directories.size();
	}
	
	@Override
	public Activity getCurrentActivity() {
		return this;
	}
	
	/**
	 * Back presses are ignored here; goBack runs the default back action.
	 */
	@Override
	public void onBackPressed() {
		
    }
	
	public void goBack() {
		super.onBackPressed();
	}
	
	private void initCategory() {
		// Only the first call loads; later resumes reuse the cached list.
		if (mCategories == null) {
			mCategories = new ArrayList<>();
			List<Category> catList = PackageHelper.getCategoryList();
			
			// On the first run, the default categories are stored with default number equal to
			// their index and read back to get their ids. Each category i then receives the
			// launchable packages of def_packages entry i, so the two resource arrays must line
			// up.
			if (catList.size() == 0) {
		    	Resources res = MainActivity.this.getResources();
		        TypedArray ta = res.obtainTypedArray(R.array.def_packages);
		        int n = ta.length();
		        String [][] array = new String[n][];
		        for (int i = 0; i < n; ++i) {
		            int id = ta.getResourceId(i, 0);
		            if (id > 0) {
		                array[i] = res.getStringArray(id);
		            }
		        }
		        ta.recycle();
		        
		        String [] def_category = res.getStringArray(R.array.def_category);
		        String [] def_category_imgs = res.getStringArray(R.array.def_category_imgs);
		        
		        for (int i = 0; i < def_category.length; i++) {
		    		Category cat = new Category(def_category[i], def_category_imgs[i], i);
		    		PackageHelper.addCategory(cat);
		    	}
		    	catList = PackageHelper.getCategoryList();
		    	
		    	PackageManager pm = MainActivity.this.getPackageManager();
		    	for(int i = 0; i < catList.size(); i++)
		        {
		        	for(String packName : array[i])
		        	{ 
		        		Intent intent = pm.getLaunchIntentForPackage(packName);
		        		if(intent != null) {
		        			PackageHelper.addPackage(new Package(packName, catList.get(i).getId()));
		        			mPackNamesToScanner.add(packName);
		        		}
		        	}
		        }
			} else {
				Resources res = MainActivity.this.getResources();
				String [] def_category = res.getStringArray(R.array.def_category);
				// With categories already stored, each category whose default number equals its
				// position takes its name from the current def_category resource.
				for (int j = 0; j < def_category.length && j < catList.size(); j++)
				{					
					Category cat = catList.get(j);
					if (cat.getDefaultNum() == j)
						cat.setName(def_category[j]);
				}
				
			}
	    	mCategories.addAll(catList);
	    }
	}
	
}
