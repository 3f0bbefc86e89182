/*
 * Stores allowed web sites through the ORMLite Web DAO and checks a URL against them. The check
 * compares the short forms from BrowserActivity.getShortUrl, ignoring case. Both methods swallow
 * any exception and report false.
 */
package ru.norlevo.ikidslight.helper;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

import ru.norlevo.ikidslight.activity.BrowserActivity;
import ru.norlevo.ikidslight.data.Web;

public class WebHelper {

    private static final String TAG = WebHelper.class.getSimpleName();

    /**
     * Returns true once the DAO call completes without throwing, whether or not a new row was
     * written.
     */
    public static boolean addWebSite(String url){
        boolean result = false;
        try {
            Dao<Web, Integer> webDao = HelperUtils.getDatabaseHelper().getWebDao();

            // create the web site entry if it does not exist
            Web web = new Web(url);
            webDao.createIfNotExists(web);
            result = true;
        } catch (Exception e) {
            Log.d(TAG, "Database add package error");
        }

        return result;
    }

    /**
     * Loads every stored site and stops at the first match. Two URLs whose short forms differ only
     * in letter case count as the same site.
     */
    public static boolean isWebSiteAllowed(String url){
        boolean res = false;
        try {
            Dao<Web, Integer> webDao = HelperUtils.getDatabaseHelper().getWebDao();

            QueryBuilder<Web, Integer> queryBuilder = webDao.queryBuilder();

            PreparedQuery<Web> preparedQuery = queryBuilder.prepare();

            List<Web> sites = webDao.query(preparedQuery);

            for(Web w : sites){
                if(BrowserActivity.getShortUrl(url).equalsIgnoreCase(BrowserActivity.getShortUrl(w.getUrl()))) {
                    res = true;
                    break;
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Database add package error");
        }

        return res;
    }

}
