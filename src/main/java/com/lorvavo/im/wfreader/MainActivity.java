/*
 * Shows the forum front page. It points the shared BaseActivity.pageUrl at the forum root and sets
 * pageCategory to 0. If the local database has rows, cached front-page links are bound directly;
 * otherwise download fetches the page. download clears the tables, then either starts a new
 * MainPageAsync or reattaches the task handed over through onRetainNonConfigurationInstance, which
 * detaches it first. A rate-us dialog appears when the launch counter returns exactly 10 and a
 * market app is installed.
 */
package com.lorvavo.im.wfreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorvavo.im.wfreader.core.MainPageAsync;
import com.lorvavo.im.wfreader.core.adapters.DbAdapter;
import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.util.Counter;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

	private Dialog rateUsDialog;

	private MainPageAsync task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// pageUrl is static and shared with other screens. It is set here and again in onResume so
		// the front page uses the root URL after returning from them.
		BaseActivity.pageUrl = getString(R.string.forum_url_http_full);
		pageCategory = 0;

		if (Counter.runCount(this, "appStart2") == 10) {
			if (Util.isMarketInstalled(this)) {
				displayRateUsAlert();
			}
		}

		DbAdapter db = new DbAdapter(getBaseContext());
		if (db.hasRows()) {
			ArrayList<Link> frontPageCache = db.loadFrontPageCache();
			// Cached links are bound only when the list is non-null and non-empty.
			if (frontPageCache != null && frontPageCache.size() != 0) {
				Log.i("MY", "load front page from cache, entity count: " + frontPageCache.size());
				MainPageAsync.bind(this, frontPageCache);
			}
		} else {
			download();
		}
	}

	@Override
	public void onBackPressed() {
		// cancel(true) lets the running task be interrupted before the activity closes.
		if (task != null) {
			task.cancel(true);
			Log.w("MY", "Async task canceled by the user back key press");
		}
		super.onBackPressed();
	}

	@Override
	public void download() {

		// The tables are cleared before the fetch starts, so old cached rows never mix with the
		// new result.
		new DbAdapter(MainActivity.this).trunkTables();

		// getLastNonConfigurationInstance returns the task kept across a configuration change.
		// Only when there is none is a new download started.
		task = (MainPageAsync) getLastNonConfigurationInstance();
		if (task == null) {
			task = new MainPageAsync(this);
			task.execute(pageUrl);
		} else {
			task.attach(this);
		}
	}

	@Override
	protected void onResume() {
		Log.d("MY", "onresume triggered");
		BaseActivity.pageUrl = getString(R.string.forum_url_http_full);
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is detached from the outgoing instance and attached again in download on the
		// new one. The dialog is dismissed because it belongs to the old window.
		if (task != null) {
			task.detach();
		}
		if (rateUsDialog != null) {
			rateUsDialog.dismiss();
		}
		return task;
	}

	private void displayRateUsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = "Would you like to support " + getString(R.string.name) + " and rate us on the Google Play? Thank you!";
		// Because the dialog is not cancelable, it closes only through Yes or No.
		builder.setMessage(msg).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				// The details URI uses this app's own package name.
				goToMarket.setData(Uri.parse("market://details?id=" + MainActivity.this.getBaseContext().getPackageName()));
				startActivity(goToMarket);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		rateUsDialog = builder.create();
		rateUsDialog.show();
	}
}
