/*
 * Downloads one content item on a background thread, then records it and opens it. The address in
 * the first execute argument is streamed into a folder under external storage chosen by
 * mContentType. Its icon is then streamed into the Icons folder, a Package row is written through
 * PackageHelper.addPackage, and a viewer is started for video, music or book content. onPreExecute
 * shows a ProgressInfoPopup whose button calls cancel(true); doInBackground checks isCancelled and
 * publishes percentages to onProgressUpdate, and onPostExecute dismisses the popup. Every failure
 * inside doInBackground is caught and logged, so the task always yields null.
 */
package ru.norlevo.ikidslight.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.data.Package;
import ru.norlevo.ikidslight.view.ProgressInfoPopup;

public class DownloadFile extends AsyncTask<String, Integer, String>
{
	private Context mContext;
	/**
	 * 1 is apk, 2 video, 3 music and 4 book as handled in doInBackground; any other value keeps
	 * the temporary.apk target and opens nothing.
	 */
	private int mContentType;
	/**
	 * Name stored in the Package row; for apk content it is replaced by mPackageName before
	 * storing.
	 */
	private String mContentName;
	/**
	 * Used as the file name inside the Video, Music or Book folder and as the package field of the
	 * stored row.
	 */
	private String mPackageName;
	/**
	 * Appended to the icon server folder and used as the file name inside iKids/Icons.
	 */
	private String mIconPath;
	private int mCategoryID;
	
	/**
	 * Created in onPreExecute and then used by onProgressUpdate and onPostExecute, all on the UI
	 * thread, so it exists before any progress arrives.
	 */
	private ProgressInfoPopup progressDialog;
		
	/**
	 * Only stores its arguments; nothing runs until execute is called with the content address.
	 */
	public DownloadFile(Context context, int content_type, String content_name, int category_id, String package_name, String icon_path) 
	{
		this.mContext = context;
		this.mContentType = content_type;
		this.mContentName = content_name;
		this.mPackageName = package_name;
		this.mCategoryID = category_id;
		this.mIconPath = icon_path;
	}

    /**
     * Only sUrl[0] is read. The main file is written first and the icon second, and the database
     * row is added only after both succeed, so a failure in either leaves no row.
     */
    @Override
    protected String doInBackground(String... sUrl) 
    {
        try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                long fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                
                File myDataPath = Environment.getExternalStorageDirectory();
                File myDataDir = new File(myDataPath.getAbsolutePath() + "/iKids/");
                
                if (!myDataDir.exists()) {
                	myDataDir.mkdirs();
            	}
                
                // Default target for apk content and for any unlisted type; every such download
                // overwrites this same file.
                String file_name = myDataDir.getAbsolutePath() + "/temporary.apk";
                
                switch(mContentType)
            	{
	            	case 1: // apk
	            			// apk content is stored in the database under its package name instead
	            			// of the given content name.
	            			mContentName = mPackageName;
	            		break;
	            	case 2: // video
	            			myDataDir = new File(myDataPath.getAbsolutePath() + "/iKids/Video/");
	            			
	            			if (!myDataDir.exists()) {
	                        	myDataDir.mkdirs();
	                    	}
			 	         	
	            			// fileInDir rejects a package name that resolves outside the Video
	            			// folder, such as one starting with ../, and its IOException ends the
	            			// task before any byte is written.
	            			file_name = fileInDir(myDataDir, mPackageName).getAbsolutePath();
	            		break;
	            	case 3: // music
	            			myDataDir = new File(myDataPath.getAbsolutePath() + "/iKids/Music/");
	            			
	            			if (!myDataDir.exists()) {
	                        	myDataDir.mkdirs();
	                    	}
	            			
	            			file_name = fileInDir(myDataDir, mPackageName).getAbsolutePath();
	            		break;
	            	case 4: // book
	            			myDataDir = new File(myDataPath.getAbsolutePath() + "/iKids/Book/");

	            			if (!myDataDir.exists()) {
	                        	myDataDir.mkdirs();
	                    	}
	            			
	            			file_name = fileInDir(myDataDir, mPackageName).getAbsolutePath();
	            		break;
            	}
                
                FileOutputStream output = new FileOutputStream(new File(file_name));

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // isCancelled is checked before each read, so after cancel(true) no further
                // 1024-byte chunk is taken.
                while (!isCancelled() && (count = input.read(data)) != -1) 
                {
                        // Percent of bytes so far, for example 512 of 2048 gives 25; total is a
                        // long, so the product by 100 does not overflow for files above about 21
                        // MB.
                        total += count;
                        
                        // publishing the progress.... (a response without its length shows none)
                        if (fileLength > 0)
                            publishProgress((int) (total * 100 / fileLength));

                        // writing data to file
                        output.write(data, 0, count);
                }
                
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                
                // cancelled from the progress popup: neither stored nor opened
                if (isCancelled())
                    return null;
                
                //download icon
                url = new URL("http://www.content-store.example/serverapi/store/Icons/" + mIconPath);
                // The icon comes from a fixed server folder with mIconPath appended; this second
                // download publishes no progress and does not check for cancellation.
                connection = url.openConnection();
                connection.connect();
                fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream());
                
                myDataPath = Environment.getExternalStorageDirectory();
                myDataDir = new File(myDataPath.getAbsolutePath() + "/iKids/Icons/");
                
                if (!myDataDir.exists()) {
                	myDataDir.mkdirs();
            	}
                
                // Same folder check as the main file, so an icon name escaping iKids/Icons aborts
                // the task before the row is stored.
                String file_icon_name = fileInDir(myDataDir, mIconPath).getAbsolutePath();
                output = new FileOutputStream(new File(file_icon_name));

                data = new byte[1024];
                total = 0;
                count = 0;
                while ((count = input.read(data)) != -1) 
                {
                        total += count;
                        
                        // writing data to file
                        output.write(data, 0, count);
                }
                
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                
                //store this file info to db; an apk keeps its address, its folder tile downloads it
                PackageHelper.addPackage(new Package(mContentName, mCategoryID, file_icon_name, mPackageName, mContentType == 1 ? sUrl[0] : file_name, mContentType));
                
                // Viewers are started only after the row is stored, so a failure to open the file
                // still leaves the item recorded.
                switch(mContentType)
            	{
                	case 1: // apk
            			break;
		        	case 2: // video
		        			Intent video_intent = new Intent("android.intent.action.VIDEOACTIVITY");
		        			
		        			video_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        			// The video screen receives the local file path under the url extra.
		        			video_intent.putExtra("url", file_name);			
		        		
		        			mContext.startActivity(video_intent);
		        		break;
		        	case 3: // music
		        			//play the file
		        			File FileToPlay = new File(file_name);
		        			
		        			//open app for music
		        			Intent intent = new Intent();
		                    intent.setAction(Intent.ACTION_VIEW);  
		                    // The system picks a player from the file URI and MIME type; mContext
		                    // must be an Activity here, otherwise the cast throws and the error is
		                    // only logged.
		                    intent.setDataAndType(Uri.fromFile(FileToPlay), "audio/mp3");
		        			((Activity) mContext).startActivity(intent);
		        		break;
		        	case 4: // book
		        			//open book file
		        			File bookFile = new File(file_name);
		        			
		        			//open app for fb2
		        			Intent i = new Intent();
		                    i.setAction(Intent.ACTION_VIEW);  
		                    i.setDataAndType(Uri.fromFile(bookFile), "application/x-fictionbook+xml");
		        			((Activity) mContext).startActivity(i);
		        		break;
		    	}
        } catch (Exception e) {
                // I/O, folder-check, database and intent failures all end here; there is no retry
                // and the result is still null.
                Log.e("@Mail.Ru", "Load app error: " + e.toString());
        }
        return null;
    }

    /**
     * Builds dir/name and compares canonical paths, so .. segments and symbolic links are resolved
     * before the check. The trailing separator stops a sibling folder from passing: for dir
     * /sdcard/iKids/Video and name ../Video2/a, the path /sdcard/iKids/Video2/a starts with
     * /sdcard/iKids/Video but not with /sdcard/iKids/Video/, so it is rejected.
     */
    private static File fileInDir(File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("File name outside of target folder: " + name);
        }
        return file;
    }

    @Override
    protected void onPreExecute()
    {
            super.onPreExecute();
            
            // The popup button calls cancel(true), which makes isCancelled true for the download
            // loop and interrupts the worker thread.
            progressDialog = new ProgressInfoPopup(mContext, mContext.getResources().getString(R.string.load_mail_ru_app_message),
            		mContext.getResources().getString(R.string.load_mail_ru_app_cancel), new View.OnClickListener() {
        				public void onClick(View v) {
        					cancel(true);
        				}
        			});
            progressDialog.show();
        }
    
    @Override
    protected void onPostExecute(String result) 
    {
            super.onPostExecute(result);
            // Runs after doInBackground returns, including after a failure was caught and logged.
            progressDialog.dismiss();
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Receives the 0-100 value published by the download loop.
            progressDialog.updateProgress(progress[0]);
    }		
}
