/*
 * Covers the front page: the forum list below the title row, the SQLite cache that a later start
 * shows before downloading, and the title bar's login and logout button. FORUMS holds the text
 * that ForumTestBase.rows builds from the two seeded forums. It has one line per row, with each
 * cell followed by a bar.
 */
package com.lorvavo.im.wfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.im.wfreader.core.adapters.DbAdapter;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FrontPageTest extends ForumTestBase {

	static final String FORUMS = "General Discussion | Talk about anything with the community | \n"
			+ "Announcements | News from the forum team | \n";

	@Test
	public void listsForumsWithDescriptionsUnderTitleRow() {
		MainActivity main = open(MainActivity.class, null);
		await(() -> !rows(main).isEmpty());
		assertEquals(FORUMS, rows(main));
		assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void nextStartShowsCacheAndRefreshDownloadsAgain() {
		MainActivity first = open(MainActivity.class, null);
		await(() -> !rows(first).isEmpty());
		DbAdapter db = new DbAdapter(first);
		// The first start has downloaded both forums and cached them.
		assertEquals(2, db.loadFrontPageCache().size());
		// marks the cache, so that a start showing it shows no download
		ArrayList<Link> marked = new ArrayList<Link>();
		marked.add(new Link("Cached forum", "forumdisplay.php?f=1", "from the cache"));
		db.trunkTables();
		db.insertFrontPage(marked);

		MainActivity second = open(MainActivity.class, null);
		// A start with a non-empty cache binds it at once, so the marked row is checked without
		// waiting for a download.
		assertEquals("Cached forum | from the cache | \n", rows(second));
		second.findViewById(R.id.titleBarBtn1).performClick();
		// The refresh button downloads again and replaces the marked cache with the two real
		// forums, which the count check below confirms.
		await(() -> rows(second).equals(FORUMS));
		assertEquals(2, db.loadFrontPageCache().size());
	}

	@Test
	public void loginShowsUserAndLogoutReturnsToGuest() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView user = main.findViewById(R.id.titleBarUsername);
		// No session is stored yet, so the title bar names the guest.
		assertEquals("guest", user.getText().toString());
		main.findViewById(R.id.titleBarBtn2).performClick();
		LoginActivity login = follow(main, LoginActivity.class);
		((TextView) login.findViewById(R.id.editText1)).setText("demo");
		((TextView) login.findViewById(R.id.editText2)).setText("wrong");
		login.findViewById(R.id.button1).performClick();
		await(() -> "Login failed, please try again later".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login leaves no session in the preferences.
		assertNull(Session.getSessionFromPreference(login));

		((TextView) login.findViewById(R.id.editText2)).setText("demo123");
		login.findViewById(R.id.button1).performClick();
		await(login::isFinishing);
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		// The title bar is set up again only in onResume, so pausing and resuming is what makes
		// the new user name show.
		controller.pause().resume();
		assertEquals("demo", user.getText().toString());

		// With a session stored, the same button logs out. It clears the session and puts the
		// guest name back at once.
		main.findViewById(R.id.titleBarBtn2).performClick();
		assertEquals("You logged out", ShadowToast.getTextOfLatestToast());
		assertEquals("guest", user.getText().toString());
		assertNull(Session.getSessionFromPreference(main));
	}
}
