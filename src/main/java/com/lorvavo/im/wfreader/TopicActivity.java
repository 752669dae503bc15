/*
 * Shows the posts of one topic with pageCategory 2. The "url" extra sets the shared
 * BaseActivity.pageUrl. An optional "data" extra holds page source that is parsed with Jsoup and
 * handed to TopicAsync in place of a plain fetch. A retained task is reattached after a
 * configuration change, its page number is restored, and loaded posts are bound again.
 */
package com.lorvavo.im.wfreader;

import android.os.Bundle;
import android.util.Log;

import com.lorvavo.im.wfreader.core.TopicAsync;
import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.util.Util;

import org.jsoup.Jsoup;

public class TopicActivity extends BaseActivity {

	private static TopicAsync task = null;

	/**
	 * An empty string means no preloaded source was supplied.
	 */
	private String sourceCodeOfAddedTopic = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		pageCategory = 2;

		if (getIntent().getExtras() != null) {
			Bundle b = getIntent().getExtras();

			if (b.getString("url") != null) {
				BaseActivity.pageUrl = Util.addForumFullUrlStartIfNeeded(b.getString("url").trim(), this);
			}

			if (b.getString("data") != null) {
				sourceCodeOfAddedTopic = getIntent().getExtras().getString("data");
			}

			download();
		}
	}

	@Override
	public void download() {
		task = (TopicAsync) getLastNonConfigurationInstance();
		if (task == null) {
			// The plain constructor is used when no source was passed. Otherwise the parsed
			// document goes to TopicAsync, and execute still receives pageUrl.
			if (sourceCodeOfAddedTopic.equals("")) {
				task = new TopicAsync(this);
			} else {
				task = new TopicAsync(this, Jsoup.parse(sourceCodeOfAddedTopic));
			}
			task.execute(pageUrl);
		} else {
			task.attach(this);
			Log.d("MY", "onrotatepagenumber" + task.pageNumber);
			pageNumber = task.pageNumber;
			// Posts are rebound only when the retained task has already loaded some.
			if (task.loadedPosts != null && task.loadedPosts.size() != 0) {
				task.bind();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (task != null) {
			task.cancel(true);
			task = null;
			Log.w("MY", "Async task canceled by the user back key press");
		}
		super.onBackPressed();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (task != null) {
			task.detach();
		}
		return task;
	}
}
