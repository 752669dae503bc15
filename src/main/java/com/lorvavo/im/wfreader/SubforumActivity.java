/*
 * Lists the topics of one subforum with pageCategory 1. The "url" extra is completed by
 * Util.addForumFullUrlStartIfNeeded and stored in the shared BaseActivity.pageUrl. download loads
 * it through a SubForumAsync kept in a static field. After a configuration change, the retained
 * task is reattached, the page number is restored, and loaded topics are bound again.
 */
package com.lorvavo.im.wfreader;

import android.os.Bundle;
import android.util.Log;

import com.lorvavo.im.wfreader.core.SubForumAsync;
import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.util.Util;

public class SubforumActivity extends BaseActivity {

	/**
	 * The field is static, so it is shared by every instance. It is cleared to null when back is
	 * pressed.
	 */
	private static SubForumAsync task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageCategory = 1;

		// Without extras, nothing is downloaded.
		if (getIntent().getExtras() != null) {
			Bundle b = getIntent().getExtras();

			if (b.getString("url") != null) {
				BaseActivity.pageUrl = Util.addForumFullUrlStartIfNeeded(b.getString("url").trim(), this);
			}
			download();
		}
	}

	@Override
	protected void onResume() {
		if (getIntent() != null) {
			Bundle b = getIntent().getExtras();
			// pageUrl is shared with other screens, so it is re-derived from this intent whenever
			// the activity resumes.
			if (getIntent().getExtras() != null && b.getString("url") != null) {
				Log.i("MY", "subforum on resume, super url: " + Util.addForumFullUrlStartIfNeeded(b.getString("url").trim(), this));
				BaseActivity.pageUrl = Util.addForumFullUrlStartIfNeeded(b.getString("url").trim(), this);
			}
			super.onResume();
		}
	}

	@Override
	public void onBackPressed() {
		if (task != null) {
			task.cancel(true);
			task = null;
			Log.w("MY", "Async task canceled and nulled by the user back key press");
		}
		super.onBackPressed();
	}

	@Override
	public void download() {
		task = (SubForumAsync) getLastNonConfigurationInstance();
		Log.i("MY", "subforum download, url: "+pageUrl);
		if (task == null) {
			task = new SubForumAsync(this);
			task.execute(pageUrl);
		} else {
			task.attach(this);
			// The page number is copied from the retained task before its topics are rebound.
			pageNumber = task.pageNumber;
			if (task.loadedTopics != null && task.loadedTopics.size() != 0) {
				task.bind();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (task != null) {
			task.detach();
		}
		return task;
	}
}
