/*
 * Wraps the ORMLite DAOs from HelperUtils.getDatabaseHelper() to store and query categories,
 * packages and web sites, and uses PackageManager to list or launch installed apps. Every database
 * method catches all exceptions and logs them, reporting failure through false, null or 0 instead
 * of throwing; addPackage and updatePackage return their argument either way. Individual packages
 * are not removed: a set isDeleted value hides them from the allow list and the site checks, while
 * the list queries still return them. The site checks read the web category through
 * MainActivity.getCategories(), so categories must be loaded before they are called.
 */
package ru.norlevo.ikidslight.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import ru.norlevo.ikidslight.activity.BaseActivity;
import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.activity.MainActivity;
import ru.norlevo.ikidslight.data.Category;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.data.Web;
import ru.norlevo.ikidslight.view.ObjectFragment;

public class PackageHelper {
    private static final String TAG = PackageHelper.class.getSimpleName();
	
	//add or update category in local database
	public static boolean addCategory(Category cat) {
		boolean result = false;
		try
		{
			Dao<Category, Integer> categoryDao = HelperUtils.getDatabaseHelper().getCategoryDao();
			// createOrUpdate inserts when no row has this id and updates it otherwise, so two
			// calls with the same id leave one row.
			categoryDao.createOrUpdate(cat);
			result = true;
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		return result;
	}
	
	//add or update package in local database
	public static Package addPackage(Package pack) {		 
		try
		{
			Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
			// The same object is returned whether or not the row was stored; only a log line marks
			// a failure.
			packageDao.createOrUpdate(pack);
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		
		return pack;
	}
	
	//update package in local database
	public static Package updatePackage(Package pack){
		try
		{
			Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
			// update changes an existing row matched by id and does not insert a new one.
			packageDao.update(pack);
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		
		return pack;
	}
	
		//get package from local database by name and category_id
		public static Package getPackage(String package_name, int cat_id) {
			List<Package> packs = null;
			Package pack = null;
			try
			{
				Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
			
				QueryBuilder<Package, Integer> queryBuilder = packageDao.queryBuilder();
			
				// Both name and category_id must match, so the same package name can be stored
				// once per category.
				queryBuilder.where().eq("name", package_name).and().eq("category_id", cat_id);
				
				PreparedQuery<Package> preparedQuery = queryBuilder.prepare();
	            packs = packageDao.query(preparedQuery);
	            // With no matching row get(0) throws, and the catch turns that into a null result;
	            // with several matches the first one returned by the query wins.
	            pack = packs.get(0);
			}
			catch (Exception e) 
			{
				Log.d(TAG, "Database get package error");
			}
		 
			return pack;
		}
	
	public static Web addSite(Web site)
	{
		Web result = null;
		try
		{
			Dao<Web, Integer> webDao = HelperUtils.getDatabaseHelper().getWebDao();
			// createIfNotExists returns the row already stored under the same id instead of
			// inserting a duplicate; null means the call failed.
			result = webDao.createIfNotExists(site);
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add web error");
		}
		return result;
	}
	
	public static boolean delCategory(Category cat)
	{
		boolean result = false;
		try 
		{
			Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
			
			QueryBuilder<Package, Integer> queryBuilder = packageDao.queryBuilder();
			
			queryBuilder.where().eq("category_id", cat.getId());
			
			PreparedQuery<Package> preparedQuery = queryBuilder.prepare();
            List<Package> packs = packageDao.query(preparedQuery);
         
           	// The category's packages are deleted before the category itself. These are separate
           	// calls, so a failure between them leaves the packages removed and the category in
           	// place.
           	packageDao.delete(packs);
           	
           	Dao<Category, Integer> categoryDao = HelperUtils.getDatabaseHelper().getCategoryDao();
           	categoryDao.delete(cat);
           	
            result = true;
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		
		return result;
	}
	
	public static boolean delPackage(Package pack)
	{
		boolean result = false;
		try 
		{
			Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
			// No row is removed; the package's current fields, including its isDeleted value, are
			// written back with update.
			packageDao.update(pack);
			result = true;
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		
		return result;
	}
	
	//get all packages from local database
	public static ArrayList<Package> getAllAllowedPackageList(){
	     // Returns every package, including ones whose isDeleted value is set. null means a
	     // database error, while an empty table gives an empty list.
	     ArrayList<Package> packageList = null;
	     try
	     {
	            Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
	            QueryBuilder<Package, Integer> queryBuilder = packageDao.queryBuilder();
	         
	            PreparedQuery<Package> preparedQuery = queryBuilder.prepare();
	            List<Package> result = packageDao.query(preparedQuery);
	            
	            packageList = new ArrayList<Package>();
	            
	            for (int i = 0; i < result.size(); ++i)
	            {
	            	packageList.add(result.get(i));
	            }
	     }
	     catch (Exception e) 
	     {
	    	 Log.d(TAG, "Database select error");
	     }
	     return packageList;
	}
	
	//get allowed packages from local database by category_id
	public static ArrayList<Package> getAllowedPackageList(int categoryNum){
	     ArrayList<Package> packageList = null;
	     try
	     {
	            Dao<Package, Integer> packageDao = HelperUtils.getDatabaseHelper().getPackageDao();
	            QueryBuilder<Package, Integer> queryBuilder = packageDao.queryBuilder();
	         
	            // Filters only by category, so deleted packages are included and callers check
	            // getIsDeleted themselves.
	            queryBuilder.where().eq("category_id", categoryNum);
	            PreparedQuery<Package> preparedQuery = queryBuilder.prepare();
	            List<Package> result = packageDao.query(preparedQuery);
	            
	            packageList = new ArrayList<Package>();
	            
	            for (int i = 0; i < result.size(); ++i)
	            {
	            	packageList.add(result.get(i));
	            }
	     }
	     catch (Exception e) 
	     {
	    	 Log.d(TAG, "Database select error");
	     }
	     return packageList;
	}
	
	//get categories from local database
	public static ArrayList<Category> getCategoryList(){
	     ArrayList<Category> categoryList = null;
	     try
	     {
	            Dao<Category, Integer> categoryDao = HelperUtils.getDatabaseHelper().getCategoryDao();
	            QueryBuilder<Category, Integer> queryBuilder = categoryDao.queryBuilder();
	         
	            PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
	            List<Category> result = categoryDao.query(preparedQuery);
	            
	            categoryList = new ArrayList<Category>();
	            
	            Category cat = null;	            
	            for (int i = 0; i < result.size(); ++i)
	            {
	            	cat = result.get(i);

	            	// The first INITIAL_CATEGORIES rows, in query order, get their position as
	            	// their default number; later rows keep their own value.
	            	if (i < BaseActivity.INITIAL_CATEGORIES) {
		            	cat.setDefaultNum(i);
	            	}
	            	
	            	categoryList.add(cat);
	            }
	     }
	     catch (Exception e) 
	     {
	    	 Log.d(TAG, "Database category select error");
	     }
	     return categoryList;
	}
	
	public static int getCategoryNum(){
	     int res = 0;
	     try
	     {
	            Dao<Category, Integer> categoryDao = HelperUtils.getDatabaseHelper().getCategoryDao();
	            QueryBuilder<Category, Integer> queryBuilder = categoryDao.queryBuilder();
		    	
		    	PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
	            List<Category> result = categoryDao.query(preparedQuery);
	            
	            // Counts by loading every category row; a database error gives 0.
	            res = result.size();
	     }
	     catch (Exception e) 
	     {
	    	 Log.d(TAG, "Database select error");
	     }  
	     return res;
	}
	
	/**
	 * Returns installed apps that have a launcher entry and are neither the hardcoded package nor
	 * a stored, non-deleted package of any category. For example, a launchable game that was never
	 * stored, or is stored with isDeleted set, is listed, while an app without a launch intent
	 * never is.
	 */
	public static ArrayList<String> getNotAllowedPackageList(Context context){
		//get allowed packages
		ArrayList<Package> allowedPackageList = getAllAllowedPackageList();
		
	     //select packages included in allowedPackageList and our package
	     ArrayList<String> allowPackageListString = new ArrayList<String>();
	     
	     //(TODO) hardcoded first allowed package...
	     allowPackageListString.add("ru.norlevo.ikids");
	     
	     for (Package pack : allowedPackageList)
	     {
	    	//if package is not deleted then add it to allowed packages list
	    	if (pack.getIsDeleted().intValue() == 0) 
	    	{
	    		allowPackageListString.add(pack.getName());
	    	}
	     }
	     
	     //now select all packages that are not allowed
	     ArrayList<String> packageList = new ArrayList<String>();
	     
	   //select all packages installed on device
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
	     
	     //if not found then add it to list
	     for (ApplicationInfo packageInfo : packages) {
	            String packageName = packageInfo.packageName;
	            // contains scans the whole allow list once for each installed app.
	            if(!allowPackageListString.contains(packageName)) {
	            	Intent intent = pm.getLaunchIntentForPackage(packageName);
	            	//if this package has activities then add it to list
	            	if (intent != null) {
	            		packageList.add(packageName);
	            	}
	            }
	     }
	     
	     return packageList;
	}
	
	/**
	 * Starts the package's launch activity exactly as launchApp does; nothing happens when the
	 * package has no launch intent.
	 */
	public static void getPackIcon(String packageName, Context context){
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
		          try {
		                  context.startActivity(launchIntent);
		          } catch (ActivityNotFoundException err) {
		                  Log.e(TAG, "Application not found in packageManager");
		          }
		}
	}
	
	public static ArrayList<Package> getWhiteList() {
		// The web category is the entry at position ObjectFragment.WEB_BTN in MainActivity's
		// category list, and its package names hold the site addresses.
		return getAllowedPackageList(MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId());
	}
		
	public static boolean isSiteInWhiteList (String site) {
		ArrayList<Package> packs = null;
		boolean allowed = false;
		
		//select all allowed packages from allowed category
	    packs = PackageHelper.getWhiteList();
	    
	    for (Package pack : packs) {
	    	// Each stored address is shortened with BrowserActivity.getShortUrl, but site is
	    	// compared as given and with case, so it must already be in short form; exceptions are
	    	// not caught in this method.
	    	if (BrowserActivity.getShortUrl(pack.getName()).equals(site)) {
	    		if (pack.getIsDeleted().intValue() == 0) {
	    			 allowed = true;
	    			 break;
	    		}
	    	}
	    }
		
		return allowed;
	}
	
	public static boolean isWebSiteAllowed(String url)
	{
		boolean res = false;
		
		try
		{
			//select all allowed packages from allowed category
			ArrayList<Package> packs = PackageHelper.getAllowedPackageList(MainActivity.getCategories().get(ObjectFragment.WEB_BTN).getId());
			
			for (Package pack : packs)
			{
				// Both sides are shortened and compared ignoring case; any exception, such as a
				// null list after a database error, gives false.
				if (pack.getIsDeleted().intValue() == 0 && BrowserActivity.getShortUrl(url).equalsIgnoreCase(BrowserActivity.getShortUrl(pack.getName())))
				{
					res = true;
					break;
				}
			}
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
			
		return res;
	}
	
	public static void launchApp(String packageName, Context context){
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// Only packages with a launcher activity can be started, and ActivityNotFoundException is
		// logged rather than thrown.
		if (launchIntent != null) {
		          try {
		                  context.startActivity(launchIntent);
		          } catch (ActivityNotFoundException err) {
		                  Log.e(TAG, "Application not found in packageManager");
		          }
		}
	}
	
	public static boolean updateCategory(Category cat) {
		boolean result = false;
		try
		{
			Dao<Category, Integer> categoryDao = HelperUtils.getDatabaseHelper().getCategoryDao();
			// Same createOrUpdate as addCategory, so a category with an unknown id is inserted
			// rather than rejected.
			categoryDao.createOrUpdate(cat);
			result = true;
		}
		catch (Exception e) 
		{
			Log.d(TAG, "Database add package error");
		}
		
		return result;
	}
}
