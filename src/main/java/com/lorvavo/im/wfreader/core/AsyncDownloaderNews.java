/*
 * Fetches a page on a background thread and shows its body as formatted text in a TextView.
 * onPreExecute runs on the UI thread, shows the progress bar and reads the user agent string from
 * resources. doInBackground requests the URL passed as the first execute argument and returns the
 * body's HTML. onPostExecute hides the bar and shows either that HTML or a fallback message.
 */
package com.lorvavo.im.wfreader.core;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribelia.forum.forummiatanetvb.R;

import org.jsoup.Connection;

/**
 * Downloads the news page into the text view and hides the progress bar.
 */
public class AsyncDownloaderNews extends AsyncTask<String, String, String> {
	private ProgressBar progressBar;
	private TextView textView;
	private String ua;

	public AsyncDownloaderNews(ProgressBar progressBar, TextView textView) {
		this.progressBar = progressBar;
		this.textView = textView;
	}

	@Override
	protected void onPreExecute() {
		progressBar.setVisibility(View.VISIBLE);
		ua = textView.getContext().getString(R.string.user_agent_string);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			Connection.Response res = new Requester(params[0], ua).get(null, null);
			if (res != null) {
				return res.parse().body().html();
			}
		} catch (Exception e) {
			Log.e("MY", e.toString());
		}
		// A null result, whether from a caught exception or a null response, makes onPostExecute
		// show the download_response_null string instead.
		return null;
	}

	@Override
	protected void onPostExecute(String news) {
		progressBar.setVisibility(View.GONE);
		if (news != null) {
			textView.setText(Html.fromHtml(news));
		} else {
			textView.setText(textView.getContext().getString(R.string.download_response_null));
		}
	}
}
