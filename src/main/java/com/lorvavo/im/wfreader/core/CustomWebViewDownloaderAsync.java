/*
 * Fetches one forum page off the UI thread with the saved session cookies and renders the parsed
 * HTML into the given WebView. onPreExecute shows an indeterminate, cancelable progress dialog and
 * doInBackground delegates to customLoad. onPostExecute loads the result with the page URL as
 * base, so relative links resolve against it, and then dismisses the dialog.
 */
package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

// downloads a page with the app session and renders it into a webview
public class CustomWebViewDownloaderAsync extends AsyncTask<String, Integer, String> {
    private WebView webView;
    private ProgressDialog dialog;
    private Activity activity;
    private String pageLink;

    public CustomWebViewDownloaderAsync(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(activity, "Loading. Please wait...", "Loading web view", true, true);
    }

    @Override
    protected String doInBackground(String... params) { // download the page html
        return customLoad(activity, webView, params[0]);
    }

    @Override
    protected void onPostExecute(String result) { // render web page to view
        // On failure result is the empty string and pageLink is null, so an empty page is loaded
        // and the download_response_null message is shown.
        webView.loadDataWithBaseURL(pageLink, result, "text/html", "utf-8", null);
        dialog.dismiss();
        // pageLink is set only once the page was downloaded and parsed.
        Toast.makeText(activity, pageLink == null ? activity.getString(R.string.download_response_null)
                : "Rendering. Please wait...", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the serialized HTML of the parsed document, or an empty string if anything throws.
     * Requester.get already retries up to three times. If it still yields null, parse throws and
     * the exception is caught here as well.
     */
    public String customLoad(Activity activity, WebView webView, String url) {
        String result = "";
        String link = Util.addForumFullUrlStartIfNeeded(url,activity);
        Log.i("MY", "custom webview custom loader url: " + link);
        try {
            Requester requester = new Requester(link, activity.getString(R.string.user_agent_string));
            Connection.Response response = requester.get(Session.getSessionFromPreference(activity), null);
            Document doc = response.parse();
            String html = doc.html();
            Log.d("MY", "downloaded html length: " + html.length());
            pageLink = link;
            result = html;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
