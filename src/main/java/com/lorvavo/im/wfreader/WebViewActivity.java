/*
 * Shows forum content inside an in-app WebView. On creation it starts copying the saved login
 * cookies into the WebView cookie store. It then either renders HTML passed in the intent under
 * NOTIFICATION_DATA or downloads the page named by URL_TO_NAVIGATE through
 * CustomWebViewDownloaderAsync. Every link the user taps is intercepted by the inner client and
 * fetched the same way, so pages are loaded by the app's own downloader and not by the WebView.
 * The back key finishes the activity instead of stepping back through WebView history.
 */
package com.lorvavo.im.wfreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorvavo.im.wfreader.core.CustomWebViewDownloaderAsync;
import com.lorvavo.im.wfreader.core.InsertCookieHackAsync;
import com.lorvavo.im.wfreader.util.Util;

public class WebViewActivity extends Activity {

    public static final String NOTIFICATION_DATA = "notifData";
    public static final String URL_TO_NAVIGATE = "urlToNavigate";
    private WebView view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new WebView(this);
        setContentView(view);
        view.setWebViewClient(new HelloWebViewClient(this)); // display page in app
        view.getSettings().setSupportZoom(true);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setUseWideViewPort(true); // fills in screen with wider page
        view.getSettings().setAppCacheEnabled(false); // cache disabled

        // Runs in parallel with the page download below and is not awaited. The downloader
        // attaches the session cookies to its own request, so the first page does not depend on
        // this copy finishing.
        new InsertCookieHackAsync(this).execute("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When both extras are present, the notification HTML wins and no download is started.
            if (extras.getString(NOTIFICATION_DATA) != null) {
                String notificationsMenuSource = extras.getString(NOTIFICATION_DATA);
                view.loadData(notificationsMenuSource, "text/html", "utf-8");
            } else {
                String link = Util.addForumFullUrlStartIfNeeded(extras.getString(URL_TO_NAVIGATE),this);
                new CustomWebViewDownloaderAsync(this, view).execute(link);
            }
        } else {
            Toast.makeText(getBaseContext(), "no data or URL defined in incoming intent to display or naviagete to",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // back button closes the webview activity
        boolean bReturn = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }
        return bReturn;
    }

    private class HelloWebViewClient extends WebViewClient {

        // show in webview and if link is relative prepend forum root url to it
        private Activity activity;

        public HelloWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String link = Util.addForumFullUrlStartIfNeeded(url,WebViewActivity.this);

            new CustomWebViewDownloaderAsync(activity, view).execute(link);

            // Returning true stops the WebView from loading the URL itself; the downloader renders
            // the fetched HTML later with loadDataWithBaseURL.
            return true;
        }

    }
}
