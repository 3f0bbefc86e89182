/*
 * Runs one call against the server API off the main thread and hands the JSON answer back to
 * whoever asked. A caller builds it with a parameter map and a target object, then executes it
 * with one METHOD_ code. doInBackground turns that code into a GET query string and reads the
 * body. onPostExecute parses the body and, by the code saved in mAction, records a registration,
 * broadcasts an update notice or feeds the target object. The target's required type changes with
 * the code, so a mismatched pair ends in a cast failure that is only logged.
 */
package ru.norlevo.ikidslight.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.norlevo.ikidslight.ScreenElements.MarketCategoryView;
import ru.norlevo.ikidslight.activity.MarketActivity;
import ru.norlevo.ikidslight.view.MarketApplicationCommentsPopup;
import ru.norlevo.ikidslight.view.MarketApplicationInfoPopup;

public class ServerApiHelper extends AsyncTask<Integer, String, String> {
    private static final String TAG = ServerApiHelper.class.getSimpleName();
    /**
     * Each request appends its method name directly after this prefix, then its own &key=value
     * pairs.
     */
    private static final String URL = "http://api.example/serverapi/index.php?method=";

    /**
     * Action codes passed to execute(). doInBackground and onPostExecute both switch on the same
     * value, so a new code needs a case in each.
     */
    public static final int METHOD_NEW_USER = 0;
    public static final int METHOD_CHANGE_PASSWORD = 1;
    public static final int METHOD_CHECK_UPDATE = 2;
    public static final int METHOD_GET_PASSWORD = 3;
    public static final int METHOD_GET_FOLDER_GAMES = 4;
    public static final int METHOD_GET_GAME_INFO = 5;
    public static final int METHOD_GET_GAME_COMMENTS = 6;
    public static final int METHOD_ADD_GAME_COMMENT = 7;
    public static final int METHOD_GET_FOLDER_CATEGORIES = 8;

    /**
     * Keys of the caller's data map, which are not always the query parameter names: for a
     * password change, KEY_OLD_PASS and KEY_PASS go out as oldpass and newpass.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_OLD_PASS = "old_pass";
    public static final String KEY_PASS = "pass";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_SEX = "sex";
    public static final String KEY_HOBBY = "hobby";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_GAME_ID = "game_id";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_RATING = "rating";

    /**
     * Read only in doInBackground. It may be null only for METHOD_CHECK_UPDATE, which sends
     * HelperUtils.getVersion() instead.
     */
    private HashMap<String, String> mData = null;
    /**
     * Saved in the background step so onPostExecute, which receives only the body text, knows how
     * to read it.
     */
    private int mAction = -1;
    /**
     * Kept as Object because its type depends on the action: a Context for an update check, and a
     * MarketCategoryView, MarketApplicationInfoPopup or MarketActivity for the market calls.
     */
    private Object mContext;

    public ServerApiHelper(HashMap<String, String> data, Object context) {
        this.mData = data;
        this.mContext = context;
    }

    /**
     * Returns the response body with its lines joined without separators. A non-200 status or any
     * failure yields an empty string.
     */
    protected String doInBackground(Integer... action) {

        StringBuilder result = new StringBuilder();

        StringBuilder requestUrl = new StringBuilder(URL);

        // Only the first argument is used, and execute() with no argument throws here.
        mAction = action[0];

        // There is no default case, so an unknown code still sends a request whose URL ends at
        // method=.
        switch (mAction) {
            case METHOD_NEW_USER:
                String hobby = mData.get(KEY_HOBBY);
                // A missing hobby is sent as an empty value rather than the text null that
                // encode() would produce.
                if (hobby == null) hobby = "";
                requestUrl.append("newUser2")
                        .append("&email=").append(encode(mData.get(KEY_EMAIL)))
                        .append("&pass=").append(encode(mData.get(KEY_PASS)))
                        .append("&birthday=").append(encode(mData.get(KEY_BIRTHDAY)))
                        .append("&nickname=").append(encode(mData.get(KEY_NICKNAME)))
                        .append("&sex=").append(encode(mData.get(KEY_SEX)))
                        .append("&hobby=").append(encode(hobby));
                break;
            case METHOD_CHANGE_PASSWORD:
                requestUrl.append("changePass")
                        .append("&email=").append(encode(mData.get(KEY_EMAIL)))
                        .append("&oldpass=").append(encode(mData.get(KEY_OLD_PASS)))
                        .append("&newpass=").append(encode(mData.get(KEY_PASS)));
                break;
            case METHOD_CHECK_UPDATE:
                requestUrl.append("checkUpdate")
                        .append("&version=").append(HelperUtils.getVersion());
                break;
            case METHOD_GET_PASSWORD:
                requestUrl.append("sendPass2Mail")
                        .append("&email=").append(encode(mData.get(KEY_EMAIL)))
                        .append("&pass=").append(encode(mData.get(KEY_PASS)));
                break;
            case METHOD_GET_FOLDER_GAMES:
                // Ids go in unencoded and as given, and a missing id becomes the text null through
                // StringBuilder.append.
                requestUrl.append("loadCategoryGames")
                        .append("&category_id=").append(mData.get(KEY_CATEGORY_ID));
                break;
            case METHOD_GET_GAME_INFO:
                requestUrl.append("loadGameInfo")
                        .append("&game_id=").append(mData.get(KEY_GAME_ID));
                break;
            case METHOD_GET_GAME_COMMENTS:
                requestUrl.append("loadGameComments")
                        .append("&game_id=").append(mData.get(KEY_GAME_ID));
                break;
            case METHOD_ADD_GAME_COMMENT:
                // The comment text is passed to URLEncoder directly, so its spaces go out as +
                // rather than the %20 that encode() gives.
                try {
                    requestUrl.append("addGameComment")
                            .append("&game_id=").append(mData.get(KEY_GAME_ID))
                            .append("&email=").append(encode(mData.get(KEY_EMAIL)))
                            .append("&rating=").append(mData.get(KEY_RATING))
                            .append("&comment=").append(URLEncoder.encode(mData.get(KEY_COMMENT), "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                break;
            case METHOD_GET_FOLDER_CATEGORIES:
                requestUrl.append("loadFolderCategories")
                        .append("&category_id=").append(mData.get(KEY_CATEGORY_ID));
                break;
        }

        // The request runs synchronously here because this method already executes on a background
        // thread.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(requestUrl.toString());
        try {
            HttpResponse response = client.execute(get);
            StatusLine statusLine = response.getStatusLine();
            // Only a 200 answer is read. Other statuses leave result empty, which then fails JSON
            // parsing in onPostExecute.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Server request faild: encoding exception");
        } catch (Exception e) {
            Log.e(TAG, "Server request faild: ");
        }

        return result.toString();
    }

    // a value as the query carries it: a null stays the text "null", a space goes as %20
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return String.valueOf(value);
        }
    }

    /**
     * Runs on the main thread with the body from doInBackground. An empty or non-JSON body, a
     * missing key or a wrong target type all throw into the single catch, so the target is never
     * updated. Answers for password change, password mail and added comments fall into default and
     * are ignored.
     */
    protected void onPostExecute(String result) {
        Log.e(TAG, result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            switch (mAction) {
                case METHOD_NEW_USER:
                    // The registration flag is set only when result is 1; any other value leaves
                    // it unchanged.
                    if (jsonObject.getInt("result") == 1) {
                        HelperUtils.setEmailRegistered(true);
                    }
                    break;
                case METHOD_CHECK_UPDATE:
                    if (jsonObject.getInt("result") == 1) {
                        Log.e(TAG, "start updating");
                        // Receivers of this action get the download address from the link field,
                        // under the extra update_url.
                        Intent broadcastIntent = new Intent("ru.norlevo.ikidslight.need_update_action");
                        broadcastIntent.putExtra("update_url", jsonObject.getString("link"));
                        ((Context) this.mContext).sendBroadcast(broadcastIntent);
                    }
                    break;
                case METHOD_GET_FOLDER_GAMES:
                    // For list answers, result holds an array of objects that are passed on in
                    // order, and the completion call then tells the view that nothing more is
                    // coming. A failure midway leaves the earlier items already added and skips
                    // the completion call.
                    JSONArray games = jsonObject.getJSONArray("result");
                    for (int i = 0; i < games.length(); i++) {
                        JSONObject game = (JSONObject) games.get(i);
                        ((MarketCategoryView) this.mContext).addGameAtFolder(game);
                    }
                    ((MarketCategoryView) this.mContext).allGamesAtFolderLoaded();
                    break;
                case METHOD_GET_GAME_INFO:
                    ((MarketApplicationInfoPopup) this.mContext).setGameInfo(jsonObject);
                    break;
                case METHOD_GET_GAME_COMMENTS:
                    JSONArray comments = jsonObject.getJSONArray("result");
                    for (int i = 0; i < comments.length(); i++) {
                        JSONObject comment = (JSONObject) comments.get(i);
                        // Comments go to static methods of the popup, so mContext is not used for
                        // this action.
                        MarketApplicationCommentsPopup.addGameComment(comment);
                    }
                    MarketApplicationCommentsPopup.allCommentsLoaded();
                    break;
                case METHOD_GET_FOLDER_CATEGORIES:
                    // Unlike games and comments, the category list is not followed by a completion
                    // call.
                    JSONArray categories = jsonObject.getJSONArray("result");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = (JSONObject) categories.get(i);
                        ((MarketActivity) this.mContext).addCategoryAtFolder(category);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "Cannot parse server answer.");
        }
    }

}
