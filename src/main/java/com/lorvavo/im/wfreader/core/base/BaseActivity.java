package com.lorvavo.im.wfreader.core.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorvavo.im.wfreader.AboutActivity;
import com.lorvavo.im.wfreader.LoginActivity;
import com.lorvavo.im.wfreader.SettingsActivity;
import com.lorvavo.im.wfreader.util.TitleBar;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

/**
 * Base of the front page, subforum and topic screens: the forum layout with its title bar, the
 * options menu and the page being shown.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * The page the current screen shows, shared by all screens.
	 */
	public static String pageUrl;

	/**
	 * Pages count from 1.
	 */
	public int pageNumber = 1;

	/**
	 * 0 front page, 1 subforum, 2 topic.
	 */
	public int pageCategory = 0;

	/**
	 * Loads pageUrl into the list.
	 */
	public abstract void download();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up again on each resume, so a login or logout made elsewhere shows.
		TitleBar.init(this, pageCategory);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_share) {
			shareThisApp(this);
		} else if (id == R.id.menu_view_browser) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
		} else if (id == R.id.menu_register) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(Util.addForumFullUrlStartIfNeeded(getString(R.string.register_page), this))));
		} else if (id == R.id.menu_login) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (id == R.id.menu_about) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public static void shareThisApp(Activity activity) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.name));
		share.putExtra(Intent.EXTRA_TEXT, "Read " + activity.getString(R.string.name) + " on your phone: market://details?id="
				+ activity.getPackageName());
		activity.startActivity(Intent.createChooser(share, "Share " + activity.getString(R.string.name)));
	}
}
