/*
 * Shows the apps stored for one category as pages of folder buttons and keeps the list, the stored
 * packages, the scanner service and the pages in step. onCreate saves the category id and folder
 * index from the launching intent in static fields. Each onResume rebuilds mPackages through
 * initPackage, which may first store the default packages for that folder, then splits them into
 * pages for the view pager. Package i of mPackages always sits on page i / FOLDER_NUM_ON_SCREEN in
 * slot i % FOLDER_NUM_ON_SCREEN, and removeFolder and addPackage keep that mapping.
 */
package ru.norlevo.ikidslight.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.ScreenElements.FolderButton;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.helper.PackageHelper;
import ru.norlevo.ikidslight.view.AddAppPopup;
import ru.norlevo.ikidslight.view.ObjectFragment;

public class FolderActivity extends BaseActivity {
	
	/**
	 * Static so other screens, such as MarketActivity, can read the category id saved by the last
	 * onCreate without holding this activity.
	 */
	public static int getCategory() {
		return mCurrCategory;
	}
	
	public int getIndex() {
		return mCurrIndex;
	}
    
	/**
	 * Rebuilt on every onResume; a package's position here is its button's position across the
	 * pages.
	 */
	public static ArrayList<Package> mPackages = null;
	
	private static List<ObjectFragment> pages = null;
	/**
	 * onPause saves the pager position here, but onResume sets it to 0 before building the pager,
	 * so the pager opens on the first page.
	 */
	private static int mCurrentPage = 2;
	
	@Override
	protected void onResume() {
		BaseActivity.setParent(false);
		super.onResume();
		// A new list is needed first because initPackage only appends to it.
		mPackages = new ArrayList<>();
		initPackage();
		mCurrentPage = 0;
		reloadFolderInfo();
		createPages();
		createViewPager(pages, mCurrentPage);
	}
	
	private static int mCurrCategory;
	private static int mCurrIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
        // Both extras fall back to 0 when the intent doesn't carry them.
        mCurrCategory = intent.getIntExtra(ObjectFragment.OUT_CATEGORY_ID, 0);
        mCurrIndex = intent.getIntExtra(ObjectFragment.OUT_INDEX, 0);
	}
	
	@Override
	public void onPause() {
		mCurrentPage = mViewPager.getCurrentItem();
		super.onPause();
	}

		
	private void initPackage() {
		// Stored packages are read first so that defaults already stored are not added again
		// below.
		List<Package> pacList = PackageHelper.getAllowedPackageList(mCurrCategory);
		Resources res = this.getResources();
        TypedArray ta = res.obtainTypedArray(R.array.def_packages);
        String [] array = new String[ta.length()];
        List<Category> catList = PackageHelper.getCategoryList();
        boolean is_mail_ru = false;
        // mCurrIndex indexes the full category list, so it must be smaller than that list's size;
        // a default number of 10 marks the category that also shows the message view.
        if(catList.get(mCurrIndex).getDefaultNum() == 10){
        	is_mail_ru = true;
        }
        if(is_mail_ru) {
        	TextView mailRuMessage = (TextView)findViewById(R.id.mailRuMessageView);
            mailRuMessage.setVisibility(View.VISIBLE);
        }
        int cat_num;
        // Picks the def_packages entry to seed from: the folder's own index for the first
        // FOLDER_NUM_ON_SCREEN folders, entry 10 for the default-number-10 category, otherwise
        // entry 0, which the check below then leaves unused.
        if(mCurrIndex < FOLDER_NUM_ON_SCREEN)
        	cat_num = mCurrIndex;
        else if (is_mail_ru)
        	cat_num = 10;
        else
        	cat_num = 0;
        
        int id = ta.getResourceId(cat_num, 0);
        if (id > 0) {
            array = res.getStringArray(id);
        }
        // The TypedArray is recycled once its resource id has been read.
        ta.recycle();
        PackageManager pm = this.getPackageManager();
        if((mCurrIndex < FOLDER_NUM_ON_SCREEN || is_mail_ru) && array != null) {
        	ArrayList<String> packNames = new ArrayList<String>();
        	if(pacList.size() != 0){
	        	for (Package pack : pacList){
	        		packNames.add(pack.getName());
	        	}
        	}
        	for(int i = 0; i < array.length; i++)
	        {
	        	String packName = array[i];
	        	if(!(packNames.contains(packName))){
		        	// In the WEB_BTN folder, entries are stored without a check; elsewhere only
		        	// packages with a launch intent are stored and queued in mPackNamesToScanner.
		        	if(mCurrIndex != ObjectFragment.WEB_BTN){
		        		Intent intent = pm.getLaunchIntentForPackage(packName);
		        		if(intent != null) {
		        			PackageHelper.addPackage(new Package(packName, mCurrCategory));
		        			mPackNamesToScanner.add(packName);
		        		}
		        	}else{
		        		PackageHelper.addPackage(new Package(packName, mCurrCategory));
		        	}
	        	}
	        }
        	// Re-read so the packages stored just now are included.
        	pacList = PackageHelper.getAllowedPackageList(mCurrCategory);
        }
        if(pacList != null){
            for (Package pack : pacList) {
            	// Keeps only packages that are not marked deleted and that belong to this
            	// category.
            	if(pack.getIsDeleted() == 0 && pack.getCategory_id() == mCurrCategory){
            		mPackages.add(pack);
            	}
            }
        }
	}
	
	public void addButtonPopup(){
		new AddAppPopup(this).show();
	}
	
	public void reloadFolderInfo() {
		ObjectFragment.mCurrentCategoryButton.renewFolderIcons();
	}
	
	/**
	 * id is the package's index in mPackages. The package is marked deleted, dropped from the
	 * scanner and from storage, and then its button leaves the pages. With six buttons per screen,
	 * id 7 is slot 1 on page 1, and each later page then gives its first button to the end of the
	 * page before it.
	 */
	public void removeFolder(int id){
		Package pack = mPackages.remove(id);
		pack.setIsDeleted(1);
		if(isScannerBound && mScannerService != null){
			mScannerService.removeApp(pack.getName());
		}
		PackageHelper.delPackage(pack);
		int page_ind = id/FOLDER_NUM_ON_SCREEN;		
		if(page_ind == pages.size() - 1)
		{
			pages.get(page_ind).removeButton(id%FOLDER_NUM_ON_SCREEN);
		}else{
			pages.get(page_ind).removeButton(id%FOLDER_NUM_ON_SCREEN);
			for(; page_ind < pages.size() - 1; page_ind++){
				pages.get(page_ind).addButton(pages.get(page_ind + 1).removeButton(0));
			}
		}
		reloadFolderInfo();
		// The trailing page is removed through removePage when the last page reports isLastButton
		// and page_ind is not 0.
		if(page_ind != 0 && pages.get(pages.size() - 1).isLastButton()){
			removePage();
		}
	}
	
	/**
	 * Appends the package, opens a new page when there is none or the last page can't take a
	 * button, then lets addPage update the pager.
	 */
	public void addPackage(Package pack) {
		if(isScannerBound && mScannerService != null){
			mScannerService.addApp(pack.getName());
		}
		mPackages.add(pack);
		int num = mPackages.size()-1;
		if (pages.size() == 0 || !pages.get(pages.size() - 1).canAddButton()) {
			ObjectFragment page = new ObjectFragment(FolderActivity.this, "page " + String.valueOf(pages.size()), pages.size());
			pages.add(page);				
		}
		pages.get(pages.size() - 1).addButton(new FolderButton(FolderActivity.this, mPackages.get(num)));
		addPage();
	}
	
	/**
	 * Fills pages of FOLDER_NUM_ON_SCREEN buttons and closes one when it is full or at the last
	 * package; with ten packages and six per screen this gives pages of 6 and 4, and with none it
	 * gives no pages.
	 */
	public void createPages() {
		pages = new ArrayList<>();
		ArrayList<FolderButton> appButtons = new ArrayList<>();
		for (int i = 0; i < mPackages.size(); i++) {
			appButtons.add(new FolderButton(FolderActivity.this, mPackages.get(i)));
			if (i == mPackages.size()-1 || appButtons.size() == FOLDER_NUM_ON_SCREEN) {
				ObjectFragment page = new ObjectFragment(FolderActivity.this, "page " + String.valueOf(pages.size()), pages.size());
				page.createButtons(appButtons);
				pages.add(page);				
				if(i != mPackages.size() - 1) 
					appButtons = new ArrayList<>();
			}
		}
		// NUM_PAGES is the page count the base class uses for the pager.
		NUM_PAGES = pages.size();
	}
}
