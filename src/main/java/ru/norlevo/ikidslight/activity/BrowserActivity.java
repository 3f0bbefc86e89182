/*
 * An in-app web browser that filters page loads through PackageHelper.isWebSiteAllowed, applied to
 * the shortened host of each loaded resource. The canLoading flag ties the parts together: every
 * navigation start point (onStart, onResume, the go button, link clicks) sets it to false. While
 * it is false, onLoadResource checks the next resource and either stops the load and shows a toast
 * for a blocked site, or sets the flag to true once a resource passes. The last URL and the toast
 * are static, so they outlast a single activity instance, and onStart loads the intent's url extra
 * only when no last URL is stored.
 */
package ru.norlevo.ikidslight.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import ru.norlevo.ikidslight.R;
import ru.norlevo.ikidslight.helper.HelperUtils;
import ru.norlevo.ikidslight.helper.PackageHelper;

/**
 * Browser
 */
@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends Activity {
    private static final String TAG = BrowserActivity.class.getSimpleName();

    /**
     * Intent extra key that onStart reads for the first page to open.
     */
    public static final String IN_URL = "url";

    /**
     * Shared across instances and created by the first onCreate, so showPopupMessage must not run
     * before that.
     */
    private static Toast mPopupMessage;
    private static URL mLastUrl;
    private EditText mUrlEditText;
    private Button mGoToUrlBtn, mBackBtn, mForwardBtn, mReloadBtn;
    private WebView mWebView;
    private BrowserActivity instance;
    private long openTime;

    private boolean canLoading = true;

    public static void showPopupMessage(final String aMsg) {
        mPopupMessage.setText(aMsg);
        mPopupMessage.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. This enables the title-bar
        // progress indicator that the chrome client below drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        if (mPopupMessage == null) {
            mPopupMessage = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            mPopupMessage.setDuration(Toast.LENGTH_LONG);
        }

        instance = this;
        setContentView(R.layout.browser);
        mWebView = (WebView) findViewById(R.id.browserView);
        mUrlEditText = (EditText) findViewById(R.id.browserUrlEditText);
        mGoToUrlBtn = (Button) findViewById(R.id.goToUrlBtn);
        mBackBtn = (Button) findViewById(R.id.browserBackBtn);
        mForwardBtn = (Button) findViewById(R.id.browserForwardBtn);
        mReloadBtn = (Button) findViewById(R.id.browserReloadBtn);
        initListeners();
        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle("Loading...");
                // Window progress runs from 0 to 10000, so the 0-100 page progress is multiplied
                // by 100.
                activity.setProgress(progress * 100);
                if (progress == 100)
                    activity.setTitle(R.string.app_name);

            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Each activity instance starts with an empty cache and no stored form data.
        mWebView.clearCache(true);
        mWebView.clearFormData();

        mWebView.setWebViewClient(new OWebViewClient());
    }

    public void initListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.browserBackBtn:
                        if (mWebView.canGoBack())
                            mWebView.goBack();
                        break;

                    case R.id.browserForwardBtn:
                        if (mWebView.canGoForward())
                            mWebView.goForward();
                        break;

                    case R.id.browserReloadBtn:
                        mWebView.reload();
                        break;
                    case R.id.goToUrlBtn:
                        // The lowercased copy is used only for the scheme and about:blank checks;
                        // the URL itself is built from the text as typed.
                        final String url = mUrlEditText.getText().toString().toLowerCase();

                        // Когда перезагружаем страницу, запрещенных сайтов не видно
                        canLoading = false;

                        if (url.equals("about:blank")) {
                            mWebView.loadUrl(url);
                            break;
                        }

                        try {
                            String typedUrl = mUrlEditText.getText().toString();
                            if (!url.contains("http://") && !url.contains("https://"))
                                typedUrl = "http://" + typedUrl;
                            mLastUrl = new URL(typedUrl);
                        } catch (MalformedURLException e) {
                            // Text that still fails URL parsing is sent as a search query, with
                            // spaces encoded as %20.
                            try {
                                mLastUrl = new URL("http://www.google.ru/search?q="
                                        + mUrlEditText.getText().toString().replaceAll(" ", "%20"));
                            } catch (MalformedURLException ec) {
                                Log.e(TAG, "Error parsing base url");
                            }
                        }
                        mWebView.loadUrl(mLastUrl.toString());
                        break;
                }
            }
        };
        mGoToUrlBtn.setOnClickListener(clickListener);
        mBackBtn.setOnClickListener(clickListener);
        mReloadBtn.setOnClickListener(clickListener);
        mForwardBtn.setOnClickListener(clickListener);
    }

    /**
     * Provide a reference to the current instance of the activity.
     *
     * @return reference to the activity
     */
    public BrowserActivity getInstance() {
        return instance;
    }

    @Override
    protected void onPause() {
        // Set again only in onCreate, so getInstance returns null after the first pause, even once
        // the activity resumes.
        instance = null;
        // Hides any blocked-site message that is still showing.
        mPopupMessage.cancel();
        super.onPause();
    }

    public static void disposeLastUrl() {
        mLastUrl = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A stored last URL means a page was already chosen, so the extra is ignored. menuButton's
        // web button clears the URL to force this path.
        if (mLastUrl == null) {
            String urlStr = getIntent().getStringExtra(IN_URL);
            if (urlStr != null) {
                if (!urlStr.contains("http://") && !urlStr.contains("https://"))
                    urlStr = "http://" + urlStr;
                
                try {
                    mLastUrl = new URL(urlStr);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Error parsing base url");
                }
                mUrlEditText.setText(urlStr);
                mWebView.loadUrl(urlStr);
            }
        }
        // Arms the site check for the next loaded resource.
        canLoading = false;
    }

    @Override
    protected void onResume() {
        // Passes the current folder category and the label Internet to
        // HelperUtils.setStartPackageTime each time the browser comes to the front.
        HelperUtils.setStartPackageTime(FolderActivity.getCategory(), "Internet");
        canLoading = false;
        openTime = System.currentTimeMillis();
        super.onResume();
    }

    public static String getDayStatisticsKey() {
        return "STATISTICS_BROWSER_ALL";
    }

    public void AddStatisticsTime(String day, long time) {
    }

    static public String getShortUrl(String url) {
        StringBuilder buf;
        int start_pos = url.indexOf("www.");
        if (start_pos == 0 || url.startsWith("://", start_pos - 3))
            start_pos += 4;
        else {
            start_pos = url.indexOf("://");
            if (start_pos >= 0)
                start_pos += 3;
            else
                start_pos = 0;
        }

        int end_pos = url.indexOf("/", start_pos);
        // indexOf returns -1 when there is no path, so the host runs to the end of the string.
        if (end_pos > 0)
            buf = new StringBuilder(url.substring(start_pos, end_pos));
        else
            buf = new StringBuilder(url.substring(start_pos));

        start_pos = buf.indexOf(".");
        end_pos = buf.indexOf(".", start_pos + 1);
        // Stops when at most one dot is left; a host with no dot is returned whole.
        while (end_pos > 0) {
            buf = buf.delete(0, start_pos + 1);
            start_pos = buf.indexOf(".");
            end_pos = buf.indexOf(".", start_pos + 1);
        }

        return buf.toString();
    }

    private class OWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mUrlEditText.setText(url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Link clicks load inside this WebView and rearm the site check.
            canLoading = false;
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            String short_url = getShortUrl(url);
            // about:blank always passes. Once any resource passes, canLoading stays true and
            // further resources load without this check until a navigation rearms it.
            if ((!canLoading) && !PackageHelper.isWebSiteAllowed(short_url) && !url.equals("about:blank")) {
                view.stopLoading();
                showPopupMessage(short_url + getResources().getString(R.string.browser_site_block_text));
            } else {
                canLoading = true;
                super.onLoadResource(view, url);
            }
        }
    }

}// BrowserActivity
